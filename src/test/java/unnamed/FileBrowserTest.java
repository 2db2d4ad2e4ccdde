/*
 * Builds a fixed tree under the emulator's filesystem folder before the app starts: c/t with
 * a.txt, b.bin and a 30×20 pic.png, c/t/sub with c.txt, and an empty e/. One long test then walks
 * the browser opened from main-menu entry 7. Helpers read the browser's model items and its
 * selected node by name, and the asserted listings put ../ first, then folders, then files. Steps
 * depend on each other: the filter, the copy into BUILT and the deletion each change what later
 * names() calls return, and ConfigStore key 123 is written and read across sections.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file browser on a folder of the emulator's c/ root.
 */
public class FileBrowserTest {

    /**
     * The files must exist before Emulator.start so the first listing sees them; Emulator.alert()
     * then reads off the alert raised at start.
     */
    @BeforeClass
    public static void start() throws Exception {
        File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/t/sub");
        folder.mkdirs();
        new File(System.getProperty("user.home"), ".microemulator/filesystem/e").mkdirs();
        write(new File(folder.getParentFile(), "a.txt"), "text");
        write(new File(folder.getParentFile(), "b.bin"), "bytes");
        write(new File(folder, "c.txt"), "more");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getParentFile(), "pic.png"));
        Emulator.start(false);
        Emulator.alert();
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
    }

    private static FileBrowser browser() {
        return (FileBrowser) Emulator.top();
    }

    /**
     * Joins getName(false) of every model item with single spaces, giving strings such as "../
     * sub/ a.txt"; folder names carry a trailing slash.
     */
    private static String names() throws Exception {
        Vector items = ((ListScreen.Model) Emulator.field(browser(), "model")).items;
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            names.append(((FileNode) items.elementAt(i)).getName(false)).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * Presses DOWN at most 10 times until the selected node has the given name, so a name not
     * reached within 10 presses fails the assert.
     */
    private static void select(String name) throws Exception {
        for (int i = 0; i < 10 && !((FileNode) browser().getSelectedItem()).getName(false).equals(name); i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(name, ((FileNode) browser().getSelectedItem()).getName(false));
    }

    /**
     * FIRE on a folder enters it; on a file, what happens depends on the screen that opened the
     * browser, as the last section shows.
     */
    private static void open(String name) throws Exception {
        select(name);
        Emulator.press(Emulator.FIRE);
    }

    /**
     * Chooses an action of the browser's option menu.
     */
    private static void action(int action) throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(action);
    }

    @Test
    public void browseFilterCopyAndUseAsBackgrounds() throws Exception {
        Emulator.mainMenu();
        Emulator.choose(7);
        // BUILT/ is listed ahead of the roots c/ and e/.
        assertEquals("BUILT/ c/ e/", names());
        open("c/");
        open("t/");
        assertEquals("../ sub/ a.txt b.bin pic.png", names());
        open("sub/");
        assertEquals("../ c.txt", names());
        // one extension is no choice: no filter form
        select("c.txt");
        // With only c.txt present, action 4 returns straight to the canvas instead of showing a
        // form.
        action(4);
        assertSame(ScreenManager.getCanvas(), Emulator.current());
        open("../");
        assertEquals("../ sub/ a.txt b.bin pic.png", names());

        // details: name, size, date and the picture; wrap off
        select("pic.png");
        action(3);
        // Each entry of the dialog's lines is an Object[] pair: index 1 holds text and index 0 an
        // ImageFrame, here the 30-pixel-wide picture on the fourth line.
        ProgressDialog details = (ProgressDialog) Emulator.top();
        Vector lines = (Vector) Emulator.field(details, "lines");
        assertEquals(" pic.png", ((Object[]) lines.elementAt(0))[1]);
        assertTrue(((String) ((Object[]) lines.elementAt(1))[1]).startsWith("Size: "));
        assertTrue(((String) ((Object[]) lines.elementAt(2))[1]).startsWith("Date: "));
        assertEquals(30, ((ImageFrame) ((Object[]) lines.elementAt(3))[0]).getWidth());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(21);
        assertEquals(Boolean.FALSE, Emulator.field(details, "wrap"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(browser(), Emulator.top());

        // the filter offers the three extensions found; keeping .png hides the others
        action(4);
        // The form's second item is the ChoiceGroup of extensions, and every entry but .png is
        // deselected before OK.
        ChoiceGroup extensions = (ChoiceGroup) ((Menu) Emulator.current(Menu.class)).getItem(1);
        assertEquals(3, extensions.size());
        for (int i = 0; i < 3; i++) {
            extensions.setSelectedIndex(i, extensions.getString(i).equals(".png"));
        }
        Emulator.command(((Menu) Emulator.current()).okCommand);
        assertEquals("../ sub/ pic.png", names());
        // Action 5 clears the filter, and every entry comes back.
        action(5);
        assertEquals("../ sub/ a.txt b.bin pic.png", names());

        // copy into BUILT, rebuild as b: b.png keeps the extension and becomes the wallpaper
        select("pic.png");
        // Action 7 switches to BUILT, which holds only ../ before the copy; 81 and then 84 produce
        // b.png there.
        action(7);
        assertEquals("../", names());
        action(81);
        Emulator.choose(84);
        assertEquals("../ b.png", names());
        // With key 123 set to 1, reloading takes the background from b.png, which is 30 wide.
        ConfigStore.setInt(123, 1);
        Theme.loadImages();
        assertEquals(30, Theme.getBackground().getWidth());
        // a rebuild whose source is gone shows the error and keeps b.png
        open("../");
        open("c/");
        open("t/");
        select("pic.png");
        action(7);
        // pic.png is moved aside between the copy (7) and the rebuild (81, 84), so its source is
        // missing at rebuild time. It is renamed back before the assert so the last section can
        // still open it.
        File pic = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/t/pic.png");
        File kept = new File(pic.getPath() + "~");
        pic.renameTo(kept);
        action(81);
        Emulator.choose(84);
        kept.renameTo(pic);
        assertEquals("Error 191.2", Emulator.alert());
        assertEquals("../ b.png", names());
        select("b.png");
        action(9);
        assertEquals("../", names());
        Theme.loadImages();
        // After action 9 deletes b.png, the reloaded background is 176 wide, so the 30-wide copy
        // is no longer used.
        assertEquals(176, Theme.getBackground().getWidth());

        // the background from a file is scaled to the screen
        Emulator.mainMenu();
        // Entries 6 and 62 open the browser for choosing a background. Opening pic.png stores 2
        // under key 123, scales the image to the canvas width and returns to an OptionList.
        Emulator.choose(6);
        Emulator.choose(62);
        open("../");
        open("c/");
        open("t/");
        open("pic.png");
        assertEquals(2, ConfigStore.getInt(123));
        assertEquals(ScreenManager.getCanvas().getWidth(), Theme.getBackground().getWidth());
        assertTrue(Emulator.top() instanceof OptionList);
    }
}
