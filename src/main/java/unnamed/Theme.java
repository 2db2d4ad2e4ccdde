package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Color themes
 *
 */
public final class Theme implements SelectListener {

    private static OptionList menu = null;
    private static Theme instance = null;

    private static Image background = null;
    private static Image highlight = null;
    private static Image corner = null;

    /**
     * Each entry is 0xRRGGBB. Theme files start from a copy of this array, so unlisted indices
     * keep these values.
     */
    private static int[] defaultPalette = {
    0xFADFAD, 0x664400, 0xF57C03, 0x000000,
    0xC46405, 0xFF0000, 0x664400, 0x808080,
    0x664400, 0x775500, 0x666666, 0x808080,
    0x865C03, 0x000000, 0xE0E0E0, 0xD33D09,
    0xCCCC00, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
    0x000000, 0xFFFFFF, 0x000000, 0xC00000,
    0xFF0000, 0xFF0000, 0xC00000, 0x664400,
    0x721F02, 0xFADFAD, 0x000000, 0x000000,
    0xF57C03, 0x865C03, 0x000000, 0x721F02,
    0xC0C0C0, 0xA96605, 0xFFFF00, 0x000000,
    };  // index 39 holds the contrast color derived from index 2
    /**
     * Filled by copying, so the array returned by getPalette stays the same object across theme
     * changes.
     */
    private static int[] currentPalette =
            new int[defaultPalette.length];

    private static int[][] themes;
    private static String[] themeNames;
    static {
        Vector /*<String>*/ names = new Vector();
        Vector /*<int[]>*/ palettes = new Vector();

        // Add built-in theme
        names.addElement("wJimm (default)");
        // Set before any theme file is parsed, because parsed palettes start as copies of this
        // array and inherit index 39.
        defaultPalette[39] =
                computeContrast(defaultPalette[2]);
        palettes.addElement(defaultPalette);

        // Add themes from file
        try {
            String defaults = StringUtil.readResource("/th.txt");
            // The trailing newline gives a final hex value a terminating character; without it the
            // last color line would never be recorded.
            defaults = defaults.trim() + '\n';
            parseThemes(StringUtil.decodeUtf8(defaults), names, palettes);
        } catch (Exception e) {}

        themes = new int[palettes.size()][];
        palettes.copyInto(themes);

        themeNames = new String[names.size()];
        names.copyInto(themeNames);

        // The stored index is applied and written back; an out-of-range value becomes 0.
        applyTheme(ConfigStore.getInt(73),
                   true);
    }

    private Theme() {}

    /**
     * Show theme list
     */
    public static void showMenu(OptionList parentMenu) {

        // Single listener to handle changing themes
        if (instance == null) {
            instance = new Theme();
        }

        // Show current list so user can choose next one
        (menu = new OptionList(41)).beginUpdate();

        try {
            menu.clear();

            // List is only for multiple themes
            if (themeNames.length > 1) {

                for (int i = 0; i < themeNames.length; i++) {
                    menu.appendItem(themeNames[i],
                        null, i);
                }
                menu.select(ConfigStore.getInt(73));
                menu.active = true;
                menu.setListener(instance);
            }
        } finally {
            menu.endUpdate();
        }
        menu.display();
    }

    /**
     * Load extra theme images
     */
    public static void loadImages() {

        // Corner and highlight images need the decoration flag; the highlight also needs option
        // 167.
        boolean decoration = ConfigStore.hasFlag(220,
                16384L);
        highlight = (ConfigStore.getBoolean(
                167) &&
                decoration) ?
                    TileSet.loadImage("/sb.png") :
                    null;

        corner = (decoration) ?
                    TileSet.loadImage("/c.png") :
                    null;

        switch (ConfigStore.getInt(
                123)) {
            case 0: { // Default background

                Theme.scaleToScreen(null);
            } break;
            case 1: {

                try { // Built-in wallpaper, used unscaled
                    // The built-in wallpaper is kept at its own size; only file backgrounds are
                    // scaled.
                    Theme.background =
                            TileSet.loadImage("/b.png");
                } catch (Exception ex) {
                    Theme.scaleToScreen(null);
                }
            } break;
            case 2: { // File background

                try {
                    String path = ConfigStore.getString(52);

                    if (path != null && path.length() > 0) {
                        FileAccess request = FileAccess.create();
                        request.open(path, 0);
                        InputStream in = request.openInputStream();
                        Theme.scaleToScreen(
                            Image.createImage(in));
                        in.close();
                        request.close();
                    } else {
                        // An empty path or a load failure falls back to no background.
                        Theme.scaleToScreen(null);
                    }
                } catch (Exception ex) {
                    Theme.scaleToScreen(null);
                }
            } break;
            // Other values leave the previous background in place.
            default:
                break;
        }
        System.gc();
    }

    public static Image getBackground() { return background; }
    public static Image getHighlight() { return highlight; }
    public static Image getCorner() { return corner; }

    private static void scaleToScreen(Image image) {

        if (image != null) {
            // Scaled to the current canvas size.
            image = StreamUtil.scaleImage(image,
                ScreenManager.getCanvas().getWidth(),
                ScreenManager.getCanvas().getHeight(),
                false);
        }
        Theme.background = image;
    }

    /**
     * Parse configuration file, extracting color themes (see /th.txt).
     * @param input input file content
     */
    private static void parseThemes(String input,
            Vector names, Vector palettes) {

        // Format: "[name]" starts a theme, '#' or ';' starts a comment to line end, and "index
        // 0xHEX" sets one color. For "2 0xF57C03", index 2 gets F57C03.
        int i = 0, mark = 0, n = 0,
                state = MODE_THEME_SEARCH;
        String theme = null;
        int[] palette = null;

        // Parse and load each color theme
        while (i < input.length()) {
            char ch = input.charAt(i);

            switch (state) {
                case MODE_THEME_SEARCH: { // Find start of new theme

                    if (ch == '[') { // Start of new theme
                        if (theme != null) { // Process previous theme
                            // A theme is committed only when the next '[' or the end of input is
                            // reached.
                            names.addElement(theme);
                            palettes.addElement(palette);
                        }

                        mark = i + 1;
                        state = MODE_THEME_NAME;
                        palette = new int[defaultPalette.length];
                        System.arraycopy(defaultPalette, 0, palette, 0,
                                palette.length);

                    // Comment => ignore content up until line end
                    } else if (ch == '#'
                        || ch == ';') {
                        state = MODE_THEME_SKIP;

                    // Color ID (int) => expecting color value (hex) next
                    } else if (ch >= '0'
                            && ch <= '9') {

                        mark = i;
                        state = MODE_COLOR_PART1;
                    }
                } break;
                case MODE_THEME_NAME: { // Reading new theme name

                    if (ch == ']') { // End of name

                        // Save name of new theme created next
                        if ((theme = input.substring(mark, i).trim())
                                .length() == 0) {
                            // A nameless theme is still parsed but never added.
                            theme = null; // Ignore invalid name
                        }

                        mark = i + 1;
                        state = MODE_THEME_SEARCH;
                    }
                } break;
                case MODE_COLOR_PART1: { // Reading color index

                    if (ch < '0' ||
                        ch > '9') {

                        // The index ends at the first non-digit.
                        n = Integer.parseInt(input.substring(mark, i).trim());
                        state = MODE_COLOR_PART2;
                    }
                } break;
                case MODE_COLOR_PART2: { // Expecting color value start

                    // Characters before the '0' of the value are ignored.
                    if (ch == '0') {
                        state = MODE_COLOR_PART3;
                    }
                } break;
                case MODE_COLOR_PART3: { // Expecting first hex digit

                    char upper = Character.toUpperCase(ch);
                    if ((upper >= '0' && upper <= '9')
                            || (upper >= 'A' && upper <= 'F')) {

                        mark = i;
                        state = MODE_COLOR_PART4;
                    }
                } break;
                case MODE_COLOR_PART4: { // Reading color hex value

                    char upper = Character.toUpperCase(ch);
                    if ((upper < '0' || upper > '9')
                            && (upper < 'A' || upper > 'F')) {

                        // Indices beyond the palette are read and dropped.
                        if (n < palette.length) { // Record index
                            palette[n] = Integer.parseInt(
                                input.substring(mark, i).trim(),
                                16);

                            // Compute contrasting shadow if needed
                            if (n == 2) {
                                palette[39] =
                                    computeContrast(palette[2]);
                            }
                        }
                        state = MODE_THEME_SEARCH;
                    }
                } break;
                case MODE_THEME_SKIP: { // Ignoring comment up until line end

                    if (ch == '\n') {
                        state = MODE_THEME_SEARCH;
                    }
                } break;
            }
            i++; // > next char
        }

        // Save last theme, if needed
        if (theme != null) {
            names.addElement(theme);
            palettes.addElement(palette);
        }
    }

    /**
     * @return current color theme
     */
    public static int[] getPalette() { return currentPalette; }

    /**
     * @return number of color themes available for viewing
     */
    public static int getThemeCount() { return themeNames.length; }

    /**
     * Color lighter or darker than bg
     */
    private static int computeContrast(int bg) {
        int shadow, mean = (bg & 0xFF) + (bg >> 8 & 0xFF) + (bg >> 16 & 0xFF);
        // The channel mean picks the shade amount. Below 60 it is 60 minus the mean; above 195 it
        // is 195 minus the mean; otherwise +50 under 128 and -50 from there up. 0xF57C03 has mean
        // (3+124+245)/3 = 124, giving +50.
        shadow = ((mean /= 3) < 60 ? 60 - mean : (mean > 195) ? -(mean - 195)
                : ((mean < 128) ? 50 : -50));
        return Widget.shadeColor(bg, shadow);
    }

    /**
     * Load the specified color theme
     * @param theme the theme to load
     * @param updateConfig true to save to config
     */
    private static void applyTheme(
            int theme, boolean updateConfig) {

        // Load requested theme, if it exists
        if (theme >= themeNames.length) {
            theme = 0;
        }

        if (updateConfig) {
            ConfigStore.setInt(73, theme);
        }
        // Copied into the shared array instead of replacing it, so existing references see the new
        // colors.
        System.arraycopy(themes[theme], 0, currentPalette, 0,
                currentPalette.length);
    }

    /**
     * Apply selected theme; while the list stays open the choice is only previewed
     * @param optionList the menu selecting which theme to use
     * @param action command event ID
     */
    public final void onMenuAction(OptionList optionList, int action) {


        if (action == -999) {
            // Action -999 re-applies the saved theme index.
            applyTheme(ConfigStore.getInt(
                    73),
                    true);
        } else {
            // While the list is quiet the choice is applied but not written to config.
            applyTheme(optionList.getSelectedId(),
                !optionList.quiet);
        }

        if (!optionList.quiet) {
            // Config is saved and the list closed only for a final, non-quiet choice.
            ConfigStore.save(); // Write changes
            optionList.close();
            menu = null;
        }
    }

    // Parser states
    private static final int MODE_THEME_SEARCH = 0;  // Searching for start of new theme name
    private static final int MODE_THEME_NAME = 1;  // Within theme name 
    private static final int MODE_COLOR_PART1 = 2;  // Reading color index
    private static final int MODE_COLOR_PART2 = 3;  // Expecting color value start 
    private static final int MODE_COLOR_PART3 = 4;  // Expecting first hex digit 
    private static final int MODE_COLOR_PART4 = 5;  // Reading color hex value 
    private static final int MODE_THEME_SKIP = 6;  // Skipping comment
}
