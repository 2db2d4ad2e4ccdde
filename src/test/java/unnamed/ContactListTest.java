package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The contact list kept on the server stand-in, changed from the program's screens; the tests
 * build on each other in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {

    private static Settings settings;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
        settings = Settings.getInstance();
    }

    private static String list() {
        return Emulator.server.list("100001");
    }

    private static Vector shown() throws Exception {
        return (Vector) Emulator.field(AppManager.getInstance(), "shown");
    }

    /**
     * Chooses an action in the menu of a group or contact of the main menu.
     */
    private static void entryAction(Object entry, int action) throws Exception {
        Emulator.mainMenu();
        Emulator.choose(1000 + shown().indexOf(entry));
        Emulator.choose(action);
    }

    private static void enterName(String name) throws Exception {
        Menu form = (Menu) Emulator.current(Menu.class);
        ((TextField) form.getItem(1)).setString(name);
        Emulator.command(form.okCommand);
        Emulator.idle();
    }

    @Test
    public void a_addingFoundUserOffersGroupFirstThenAddsIntoIt() throws Exception {
        Emulator.search(1, new String[] { "", "", "", "", "", "riga" }, 0, 0, false);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.current(Alert.class) instanceof Alert);
        Emulator.command("Yes");
        enterName("friends");
        Directory friends = (Directory) settings.getEntries().elementAt(0);
        assertTrue(list().indexOf("group " + friends.getId() + " \"friends\"") >= 0);

        Emulator.press(Emulator.FIRE);
        Emulator.choose(friends.getId());
        Emulator.idle();
        Observer anna = settings.find("100002");
        assertTrue(list().indexOf("contact " + anna.getId() + " in " + friends.getId() + " 100002 \"anna\"") >= 0);
        assertFalse(anna.hasFlag(8));
        assertEquals(2, shown().size());
        assertSame(anna, shown().elementAt(1));
    }

    @Test
    public void b_userNeedingAuthorisationIsAddedAwaitingThenDeleted() throws Exception {
        Emulator.search(1, new String[] { "", "", "", "", "", "riga" }, 0, 0, false);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.choose(((Directory) settings.getEntries().elementAt(0)).getId());
        Emulator.idle();
        Observer janis = settings.find("100003");
        assertTrue(janis.hasFlag(2));
        assertTrue(list().indexOf("100003 \"janis\" awaiting") >= 0);

        entryAction(janis, 24);
        Emulator.idle();
        assertNull(settings.find("100003"));
        assertTrue(list().indexOf("100003") < 0);
        assertEquals(2, shown().size());
    }

    @Test
    public void c_refusedForAuthorisationIsRetriedAwaiting() throws Exception {
        Observer janis = settings.create("100003");
        janis.setValue(65, ((Directory) settings.getEntries().elementAt(0)).getId());
        janis.init();
        settings.save(janis);
        Emulator.idle();
        assertTrue(janis.hasFlag(2));
        assertTrue(list().indexOf("100003 \"\" awaiting") >= 0);
    }

    @Test
    public void d_renameContactAndGroup() throws Exception {
        Observer anna = settings.find("100002");
        entryAction(anna, 22);
        enterName("annie");
        assertEquals("annie", anna.getName());
        assertTrue(list().indexOf("100002 \"annie\"") >= 0);
        Directory friends = anna.getGroup();
        entryAction(friends, 22);
        enterName("pals");
        assertTrue(list().indexOf("group " + friends.getId() + " \"pals\"") >= 0);
    }

    @Test
    public void e_moveContactToAnotherGroup() throws Exception {
        Emulator.mainMenu();
        Emulator.choose(3);
        enterName("work");
        Directory work = (Directory) settings.getEntries().elementAt(1);
        Observer anna = settings.find("100002");
        entryAction(anna, 23);
        Emulator.choose(2001);
        Emulator.idle();
        assertSame(work, anna.getGroup());
        assertTrue(list().indexOf("contact " + anna.getId() + " in " + work.getId() + " 100002") >= 0);
        assertSame(work, shown().elementAt(shown().indexOf(anna) - 1));
    }

    @Test
    public void f_dropMeReachesThatUsersList() throws Exception {
        MessageHandler other = new MessageHandler("socket://127.0.0.1:" + Emulator.server.getPort());
        other.dispatch(new Packet(0L, "100002", 2000, new byte[0], new byte[] { (byte) 0xBA, 4, 2, 0, 0, 0 }));
        ByteArrayOutputStream item = new ByteArrayOutputStream();
        StreamUtil.writeVar(item, "100001", true);
        StreamUtil.writeVar(item, 0, true);
        StreamUtil.writeVar(item, 77, true);
        StreamUtil.writeVar(item, 0, true);
        StreamUtil.writeVar(item, 0, true);
        other.dispatch(new PayloadSource(19, 8, 1L, item.toByteArray()));
        Thread.sleep(300);
        assertTrue(Emulator.server.list("100002").indexOf("100001") >= 0);
        entryAction(settings.find("100002"), 25);
        Emulator.idle();
        assertTrue(Emulator.server.list("100002").indexOf("100001") < 0);
        other.close();
    }

    @Test
    public void g_deletingWhatTheServerLacksShowsTheError() throws Exception {
        // viewing a found user's events puts it in the list without adding it on the server
        Emulator.search(2, new String[] { "100004" }, 0, 0, false);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(3);
        Emulator.idle();
        Observer mike = settings.find("100004");
        assertEquals(0, shown().indexOf(mike));
        entryAction(mike, 24);
        Emulator.idle();
        assertEquals("Error 154.0", Emulator.alert());
    }

    @Test
    public void h_deleteGroup() throws Exception {
        Directory work = (Directory) settings.getEntries().elementAt(1);
        entryAction(work, 24);
        Emulator.idle();
        assertTrue(list().indexOf("group " + work.getId()) < 0);
        assertFalse(settings.getEntries().contains(work));
    }
}
