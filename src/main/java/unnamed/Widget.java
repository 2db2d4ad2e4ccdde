package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Something drawn on the one canvas. Widgets stack through next: display puts one on top, close
 * reveals the one below. The paint helpers take their colors from the current theme palette.
 */
public abstract class Widget {

    public static int scrollBarWidth = 4;

    public Widget next;
    protected boolean hasScrollBar;
    protected boolean laidOut;
    /** Left, middle and right soft key labels. */
    String[] softKeys = new String[3];
    private int updating;

    public void display() {
        ScreenManager.push(this);
        onShow();
        repaint();
    }

    public void close() {
        ScreenManager.setTop(next);
        if (next != null) {
            next.onShow();
        }
        repaint();
    }

    protected void onShow() {
    }

    protected void onSizeChanged() {
    }

    public final void beginUpdate() {
        updating++;
    }

    public final void endUpdate() {
        updating--;
        repaint();
    }

    public final void repaint() {
        if (updating == 0) {
            ScreenManager.getCanvas().repaint();
        }
    }

    protected final void paintBehind(Graphics g, Widget widget) {
        if (widget != null) {
            widget.paint(g);
        } else {
            fillRect(g, colorOf((byte) 0), 0, 0, Screen.getWidth(), Screen.getAvailableHeight());
        }
    }

    public abstract void paint(Graphics g);

    public void handleKey(int keyCode, int action, int type) {
    }

    public void tick() {
    }

    protected void pointerPressed(int pointerId, int x, int y) {
    }

    protected void pointerDragged(int pointerId, int phase, int x, int y) {
    }

    protected void pointerReleased(int x, int y, boolean moved) {
    }

    public static int colorOf(byte index) {
        return Theme.getPalette()[index];
    }

    public static void setColor(Graphics g, byte index) {
        g.setColor(colorOf(index));
    }

    public static void fillRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * A filled box with a light top-left edge and a dark bottom-right edge; the theme's corner
     * image, when set, marks the four corners.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, byte fill, byte light, byte dark) {
        fillRect(g, colorOf(fill), x, y, width, height);
        setColor(g, light);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        setColor(g, dark);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        Image corner = Theme.getCorner();
        if (corner != null) {
            g.drawImage(corner, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(corner, x + width, y, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(corner, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(corner, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * A track with a thumb as long as the visible share of total, placed by top.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int width, int height, int top, int visible, int total) {
        fillRect(g, colorOf((byte) 36), x, y, width, height);
        int thumb = Math.max(3, height * visible / Math.max(total, 1));
        int pos = y + (height - thumb) * top / Math.max(total - visible, 1);
        fillRect(g, colorOf((byte) 37), x, Math.min(pos, y + height - thumb), width, thumb);
    }

    /**
     * Adds delta to each channel of an 0xRRGGBB color, clamped to 0..255.
     */
    public static int shadeColor(int color, int delta) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = Math.max(0, Math.min(255, (color >> shift & 0xFF) + delta));
            result |= channel << shift;
        }
        return result;
    }
}
