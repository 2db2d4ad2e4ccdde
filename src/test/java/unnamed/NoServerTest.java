package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Without a server: the failed connection is shown, the rest runs, a list change times out, and
 * exit ends the program.
 */
public class NoServerTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
    }

    @Test
    public void withoutServerTheErrorShowsAndTheMenuWorksThenExitEnds() throws Exception {
        assertEquals("Error 190.1", ScreenManager.getAlert());
        OptionList menu = Emulator.mainMenu();
        Emulator.choose(5);
        assertTrue(Emulator.top() instanceof StyleMenu);
        Emulator.press(Emulator.SOFT_RIGHT);

        // a rename that no server answers fails after 15 seconds
        Settings.getInstance().run(new AuthFlow(new Directory(7, "g"), 3));
        Thread.sleep(14000);
        assertNull(ScreenManager.getAlert());
        Emulator.idle();
        assertEquals("Error 154.3", Emulator.alert());

        Emulator.mainMenu();
        Emulator.choose(8);
        Thread.sleep(500);
        assertNotSame(AppManager.getInstance(), MIDletBridge.getCurrentMIDlet());
    }
}
