package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Themes, line styles, the options and the option list's digit shortcuts.
 */
public class ThemeTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.alert();
    }

    /**
     * Returns the first item with the id, or null when no item has it.
     */
    private static MenuItem item(OptionList list, int id) throws Exception {
        Vector items = (Vector) Emulator.field(list, "items");
        for (int i = 0; i < items.size(); i++) {
            if (((MenuItem) items.elementAt(i)).id == id) {
                return (MenuItem) items.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void themeFilePreviewCancelAndChoose() throws Exception {
        // The same array is read after every step, so the asserts see the palette change in place.
        int[] palette = Theme.getPalette();
        Emulator.mainMenu();
        Emulator.choose(4);
        OptionList themes = (OptionList) Emulator.top();
        assertEquals("Night", item(themes, 1).label);
        assertEquals(0xFADFAD, palette[0]);
        // Moving DOWN previews the second theme without storing it: key 73 stays 0 until FIRE.
        Emulator.press(Emulator.DOWN);
        assertEquals(0x202830, palette[0]);
        assertEquals(0x305080, palette[2]);
        // palette[39] is derived from palette[2] shaded by 50.
        assertEquals(Widget.shadeColor(0x305080, 50), palette[39]);
        assertEquals(0xFF0000, palette[5]);
        assertEquals(0, ConfigStore.getInt(73));
        // SOFT_RIGHT cancels the preview, restoring 0xFADFAD, and leaves the theme list.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0xFADFAD, palette[0]);
        assertNotSame(themes, Emulator.top());

        Emulator.choose(4);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, ConfigStore.getInt(73));
        assertEquals(0x202830, palette[0]);
        assertTrue(Emulator.top() instanceof OptionList);
        // Choosing id 0 in the theme list stores 0 under key 73 again.
        Emulator.choose(4);
        Emulator.choose(0);
        assertEquals(0, ConfigStore.getInt(73));

        // an active list tells its listener the id of the row moved to
        final int[] heard = new int[1];
        OptionList list = new OptionList();
        list.addItem("a", 5);
        list.addItem("b", 7);
        list.active = true;
        list.setListener(new SelectListener() {
            public void onMenuAction(OptionList optionList, int id) {
                heard[0] = id;
            }
        });
        // handleKey(0, 6, 1) moves the selection from row 5 to row 7, so the listener hears 7;
        // select(5) reports 5.
        list.handleKey(0, 6, 1);
        assertEquals(7, heard[0]);
        list.select(5);
        assertEquals(5, heard[0]);
    }

    @Test
    public void lineStyleIsStoredPreselectedAndShown() throws Exception {
        // Choosing style 4 stores 4 under key 93. After the idle, main-menu entry 5 shows the
        // current style icon, and reopening the list preselects 4.
        OptionList menu = Emulator.mainMenu();
        Emulator.choose(5);
        Emulator.choose(4);
        assertEquals(4, ConfigStore.getInt(93));
        Emulator.idle();
        assertSame(StyleMenu.getCurrentIcon(), item(menu, 5).icon);
        assertNotSame(StyleMenu.getCurrentIcon(), TileSet.fromResource("/ps.png").getFrame(0));
        Emulator.choose(5);
        assertEquals(4, ((OptionList) Emulator.top()).getSelectedId());
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void optionsSetDecorationHighlightAndShortcutsOff() throws Exception {
        DisplayAccess keys = MIDletBridge.getMIDletAccess(AppManager.getInstance()).getDisplayAccess();
        OptionList menu = Emulator.mainMenu();
        // a digit held on an entry assigns it, a press of that digit opens it
        menu.select(4);
        keys.keyPressed('5');
        Thread.sleep(1600);
        keys.keyReleased('5');
        Emulator.idle();
        assertEquals(4, RecordStore.load(40)[5]);
        assertEquals("5 Theme", item(menu, 4).getLabel());
        menu.select(1);
        Emulator.press('5');
        assertNotSame(menu, Emulator.top());
        Emulator.press(Emulator.SOFT_RIGHT);

        // Options 63 and 64 set the corner and highlight images; 65 sets bit 32 of key 220.
        Emulator.choose(6);
        Emulator.choose(63);
        Emulator.choose(6);
        Emulator.choose(64);
        assertNotNull(Theme.getCorner());
        assertNotNull(Theme.getHighlight());
        Emulator.choose(6);
        Emulator.choose(65);
        assertTrue(ConfigStore.hasFlag(220, 32L));
        // With that bit set, '5' no longer opens entry 4, and the menu stays on top.
        Emulator.press('5');
        assertSame(menu, Emulator.top());
    }
}
