package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event queue, a contact's events and sending a file to the server stand-in.
 */
public class EventTest {

    /**
     * Set once in start() and shared by every test to create, update and release contacts.
     */
    private static Settings settings;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
        settings = Settings.getInstance();
    }

    /**
     * Finds the contact's index in the app manager's shown vector and returns the main-menu item
     * label at that same index, so it assumes shown and the menu items line up one to one; null
     * means the contact is not shown.
     */
    private static String label(Observer contact) throws Exception {
        Vector shown = (Vector) Emulator.field(AppManager.getInstance(), "shown");
        Vector items = (Vector) Emulator.field(Emulator.mainMenu(), "items");
        return shown.contains(contact) ? ((MenuItem) items.elementAt(shown.indexOf(contact))).label : null;
    }

    /**
     * Three calls are posted with no idle between them, and one idle applies them all; the final
     * release and idle take the contact off the menu, so its label becomes null.
     */
    @Test
    public void queuedCallsReachTheMainMenuInOrder() throws Exception {
        Observer olga = settings.create("100005");
        olga.setNick("olga");
        settings.update(olga, 0);
        EventDispatcher.postEnable(olga, false);
        EventDispatcher.postFlag(olga, true);
        EventDispatcher.postItem(olga, new FileEntry("5 B", "Sent", 1L, "/c/", "f"));
        Emulator.idle();
        assertEquals("  olga (1) - *", label(olga));
        EventDispatcher.postEnable(olga, true);
        EventDispatcher.postFlag(olga, false);
        Emulator.idle();
        // Reversing both calls drops the " - *" suffix, while the count stays (1) because no item
        // was added or read.
        assertEquals("  olga (1)", label(olga));
        settings.release(olga);
        Emulator.idle();
        assertNull(label(olga));
    }

    /**
     * At 2048 data bytes per chunk, 5000 bytes split into 2048, 2048 and 904, each behind one tag
     * byte 6, which gives lengths 2049, 2049 and 905. Byte 1 of chunk i is data[i * 2048].
     */
    @Test
    public void chunksCarryTheTagAndAtMost2048Bytes() throws Exception {
        byte[] data = new byte[5000];
        new Random(1).nextBytes(data);
        AttachmentNotification transfer = new AttachmentNotification("f", null, "1", "f", new ByteArrayInputStream(data), data.length);
        int[] sizes = { 2049, 2049, 905 };
        for (int i = 0; i < 3; i++) {
            byte[] chunk = transfer.readChunk(i);
            assertEquals(sizes[i], chunk.length);
            assertEquals(6, chunk[0]);
            assertEquals(data[i * 2048], chunk[1]);
        }
        // a stream may give fewer bytes than asked for in one read
        transfer = new AttachmentNotification("f", null, "1", "f", new ByteArrayInputStream(data) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        }, data.length);
        // With every read capped at 100 bytes, the test expects readChunk to fill all 2048 data
        // bytes, so index 2048 of chunk 0 is data byte 2047.
        assertEquals(data[2047], transfer.readChunk(0)[2048]);
    }

    @Test
    public void fileSentToContactArrivesWholeAndShowsInItsEvents() throws Exception {
        // The emulator's c/ root lives under this home folder, so data.bin shows in the app as
        // /c/f/data.bin.
        File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/f");
        folder.mkdirs();
        byte[] data = new byte[5000];
        new Random(2).nextBytes(data);
        FileOutputStream out = new FileOutputStream(new File(folder, "data.bin"));
        out.write(data);
        out.close();
        Observer anna = settings.create("100002");
        settings.update(anna, 0);
        Emulator.idle();

        // The contact's menu id is taken as 1000 plus its index in shown. The presses after action
        // 26 follow the order of entries on the screen it opens, so a change to that order breaks
        // the path to data.bin.
        Emulator.choose(1000 + ((Vector) Emulator.field(AppManager.getInstance(), "shown")).indexOf(anna));
        Emulator.choose(26);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.idle();
        Thread.sleep(300);
        File received = new File("target/received/100002-data.bin");
        byte[] copy = new byte[(int) received.length()];
        FileInputStream in = new FileInputStream(received);
        in.read(copy);
        in.close();
        assertArrayEquals(data, copy);
        // The count (2) matches the two events checked below: the notification for the sent file
        // and the FileEntry.
        assertEquals("  100002 (2)", label(anna));
        Vector events = (Vector) Emulator.field(anna, "events");
        assertEquals("data.bin", ((AttachmentNotification) events.elementAt(0)).getText());
        FileEntry sent = (FileEntry) events.elementAt(1);
        assertEquals("/c/f/", sent.getSubtitle());
        assertEquals("data.bin", sent.getBody());

        // Reopening the contact and choosing 21 shows its events on a screen of 8 lines, and after
        // the idle the unread count is 0.
        Emulator.choose(1000 + ((Vector) Emulator.field(AppManager.getInstance(), "shown")).indexOf(anna));
        Emulator.choose(21);
        assertEquals(8, ((Vector) Emulator.field(Emulator.top(), "lines")).size());
        Emulator.idle();
        assertEquals(0, anna.getUnread());
    }

    /**
     * Opening an already listed contact from id-search results must show its events (4 lines) and
     * must not add a second entry to shown. After viewing, the label carries no count.
     */
    @Test
    public void foundUsersEventsAreThoseOfTheListedContact() throws Exception {
        Observer pierre = settings.create("100006");
        pierre.setNick("pete");
        settings.update(pierre, 0);
        EventDispatcher.postItem(pierre, new FileEntry("5 B", "Sent", 1L, "/c/", "f"));
        Emulator.idle();
        Vector shown = (Vector) Emulator.field(AppManager.getInstance(), "shown");
        int entries = shown.size();
        Emulator.search(2, new String[] { "100006" }, 0, 0, false);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(3);
        assertEquals(4, ((Vector) Emulator.field(Emulator.top(), "lines")).size());
        Emulator.idle();
        assertEquals("  pete", label(pierre));
        assertEquals(entries, shown.size());
        settings.release(pierre);
    }
}
