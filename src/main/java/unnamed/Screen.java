/*
 * Paints the shared frame of a full screen: the background colour, the centred theme image and a
 * title bar with a shadowed title, all sized from the shared font. Keys go to the listener first,
 * and go to onKey, which subclasses override, only when the listener does not consume them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full screen with a title bar over the theme background. Its listener sees each key first;
 * the right and back soft keys close it.
 */
public class Screen extends Widget {

    protected static final Font font = Font.getFont(0, 0, 8);
    private String title;
    private ScreenListener listener;

    public Screen(String title) {
        this.title = title;
    }

    public static int getWidth() {
        return ScreenManager.getCanvas().getWidth();
    }

    public static int getAvailableHeight() {
        // The canvas height less the soft key bar that ScreenManager paints at the bottom.
        return ScreenManager.getCanvas().getHeight() - ScreenManager.getBarHeight();
    }

    /**
     * The y where the content below the title bar starts.
     */
    protected static int getTop() {
        // The title bar is the font height plus 4 pixels, with the title drawn 2 pixels down.
        return font.getHeight() + 4;
    }

    public final void setTitle(String title) {
        this.title = title;
        repaint();
    }

    public final void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void paint(Graphics g) {
        int width = getWidth();
        int height = getAvailableHeight();
        g.setClip(0, 0, width, height);
        fillRect(g, colorOf((byte) 0), 0, 0, width, height);
        Image background = Theme.getBackground();
        if (background != null) {
            g.drawImage(background, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        fillRect(g, colorOf((byte) 2), 0, 0, width, getTop());
        g.setFont(font);
        if (title != null) {
            // The title is drawn twice, first one pixel right and down in a second colour, so it
            // shows as a shadow under the main text.
            setColor(g, (byte) 39);
            g.drawString(title, width / 2 + 1, 3, Graphics.TOP | Graphics.HCENTER);
            setColor(g, (byte) 17);
            g.drawString(title, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void handleKey(int keyCode, int action, int type) {
        if (listener == null || !listener.handleEvent(this, keyCode, action, type)) {
            onKey(keyCode, action, type);
        }
    }

    public void onKey(int keyCode, int action, int type) {
        // Only presses count; 1048577 and 1048579 are the right and back soft keys as
        // ScreenManager maps them.
        if (type == 1 && (keyCode == 1048577 || keyCode == 1048579)) {
            close();
        }
    }
}
