package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start: the main menu over the home screen, its entries and exit.
 */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
    }

    @Test
    public void startShowsMainMenuTitledWithServersUserId() throws Exception {
        OptionList menu = Emulator.mainMenu();
        // next is the Screen that becomes top when the menu is cancelled.
        assertTrue(menu.next instanceof Screen);
        assertEquals(1, menu.getSelectedId());
        assertNull(ScreenManager.getAlert());
        assertEquals("100001", Settings.getInstance().getUserId());
        // cancel reveals the home screen, any key there brings the menu back
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(menu.next, Emulator.top());
        Emulator.press(Emulator.FIRE);
        assertSame(menu, Emulator.top());
    }

    @Test
    public void entriesOpenThemeStyleAndFiles() throws Exception {
        Emulator.mainMenu();
        Emulator.choose(4);
        assertTrue(Emulator.top() instanceof OptionList);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.choose(5);
        assertTrue(Emulator.top() instanceof StyleMenu);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.choose(7);
        assertTrue(Emulator.top() instanceof FileBrowser);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.top() instanceof OptionList);
    }
}
