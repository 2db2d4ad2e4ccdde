package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Searching the user directory of the server stand-in from the search forms.
 */
public class SearchTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
    }

    @Test
    public void citySearchPagesThroughBothUsersAndBackReturns() throws Exception {
        // City Riga matches two users, 100002 and 100003; needsAuth is kept as the string "0" or
        // "1".
        ProgressDialog results = Emulator.search(1, new String[] { "", "", "", "", "", "Riga" }, 0, 0, false);
        State state = Settings.getInstance().state;
        assertEquals(2, state.records.size());
        assertEquals("100002", state.getRecord(0).id);
        assertEquals("anna", state.getRecord(0).nick);
        assertEquals("0", state.getRecord(0).needsAuth);
        assertEquals("100003", state.getRecord(1).id);
        assertEquals("1", state.getRecord(1).needsAuth);
        assertEquals(35, state.getRecord(1).age);
        assertEquals("m6 1/2", Emulator.field(results, "title"));
        // The titles go 1/2, 2/2, 1/2, 2/2: RIGHT wraps from the last page to the first, and LEFT
        // from the first to the last.
        Emulator.press(Emulator.RIGHT);
        assertEquals("m6 2/2", Emulator.field(results, "title"));
        Emulator.press(Emulator.RIGHT);
        assertEquals("m6 1/2", Emulator.field(results, "title"));
        Emulator.press(Emulator.LEFT);
        assertEquals("m6 2/2", Emulator.field(results, "title"));
        // the menu's previous entry, then back to the form and back again to the main menu
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(1);
        assertEquals("m6 1/2", Emulator.field(results, "title"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Menu form = (Menu) Emulator.current(Menu.class);
        Emulator.command(form.backCommand);
        assertTrue(Emulator.top() instanceof OptionList);
        assertSame(ScreenManager.getCanvas(), Emulator.current());
    }

    @Test
    public void ageGenderAndOnlineNarrowTheSearch() throws Exception {
        Emulator.search(1, new String[] { "", "", "", "", "", "riga" }, 4, 0, false);
        assertEquals(1, Settings.getInstance().state.records.size());
        assertEquals("100003", Settings.getInstance().state.getRecord(0).id);
        Emulator.search(1, new String[] { "", "", "", "", "", "RIGA" }, 0, 2, false);
        assertEquals("100002", Settings.getInstance().state.getRecord(0).id);
        assertEquals(1, Settings.getInstance().state.records.size());
        // With every field empty and the flag set, four users match.
        Emulator.search(1, new String[] { "", "", "", "", "", "" }, 0, 0, true);
        assertEquals(4, Settings.getInstance().state.records.size());
    }

    @Test
    public void idSearchShowsThatUser() throws Exception {
        ProgressDialog results = Emulator.search(2, new String[] { "100004" }, 0, 0, false);
        assertEquals(1, Settings.getInstance().state.records.size());
        assertEquals("mike", Settings.getInstance().state.getRecord(0).nick);
        assertEquals("m6 1/1", Emulator.field(results, "title"));
    }

    @Test
    public void noMatchShowsNoneAndTheAlert() throws Exception {
        // No match gives the title m6 0/0 and the alert J5. RIGHT on an empty result must not
        // fail, and SOFT_RIGHT leaves a Menu as the current screen.
        ProgressDialog results = Emulator.search(1, new String[] { "", "nobody" }, 0, 0, false);
        assertEquals("m6 0/0", Emulator.field(results, "title"));
        assertEquals("J5", Emulator.alert());
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.current(Menu.class) instanceof Menu);
    }

    @Test
    public void packetsKeepHandleTypeAndSequenceAndParseBack() throws Exception {
        // parse must read back the handle, sequence, type and payload that toBytes wrote; the
        // five-argument constructor keeps the handle too.
        Packet sent = new Packet(7L, 3, "1", 2010, new byte[] { 1, 2, 3, 4 }, new byte[] { 9 });
        Packet back = (Packet) Packet.parse(sent.toBytes(), 0, 0);
        assertEquals(7L, Emulator.field(back, "handle"));
        assertEquals(2010, back.getType());
        assertEquals(3, Emulator.field(back, "sequence"));
        assertEquals(9, back.getPayload()[0]);
        assertEquals(5L, Emulator.field(new Packet(5L, "1", 2000, new byte[0], new byte[0]), "handle"));
    }

    @Test
    public void shortOrMalformedRepliesFailTheSearch() throws Exception {
        // Running the task sends its request without timing out; the test then expects
        // handleMessage to mark it timed out when given this malformed 2010 reply.
        RequestTask task = new RequestTask(new State(), new String[10]);
        task.setOwner(Settings.getInstance());
        task.run();
        assertFalse(task.isTimedOut());
        task.handleMessage(new Packet(0L, "1", 2010, new byte[0], new byte[] { (byte) 0xAE, 1, 10, 0, 0, 0, 0, 0 }));
        assertTrue(task.isTimedOut());
    }

    @Test
    public void nonNumericAccountIdIsShownAsAnError() throws Exception {
        Settings settings = Settings.getInstance();
        // The id "abc" must make AuthRequest fail with Error 192.1. The id is then set back, since
        // the other tests share the Settings instance.
        settings.setUserId("abc");
        settings.run(new AuthRequest());
        assertEquals("Error 192.1", Emulator.alert());
        settings.setUserId("100001");
    }
}
