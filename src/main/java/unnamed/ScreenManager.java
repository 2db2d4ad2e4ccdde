package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas: paints the top widget, the soft key bar and an alert, and hands keys, pointer
 * events and timer ticks (every 100 ms) to the top widget. Soft keys arrive as 1048576 (left),
 * 1048577 (right), 1048578 (middle) and 1048579 (back); key types are 1 press, 2 repeat, 3 release.
 */
public final class ScreenManager extends Canvas implements Runnable {

    private static ScreenManager canvas;
    private static Widget top;
    private static String alert;
    private static final Font font = Font.getFont(0, 0, 8);
    private boolean moved;

    private ScreenManager() {
        setFullScreenMode(true);
        new Timer().schedule(new TimerTask() {
            public void run() {
                try {
                    Display.getDisplay(AppManager.getInstance()).callSerially(ScreenManager.this);
                } catch (Exception e) {
                    cancel();
                }
            }
        }, 100, 100);
    }

    public static ScreenManager getCanvas() {
        if (canvas == null) {
            canvas = new ScreenManager();
        }
        return canvas;
    }

    public static int getBarHeight() {
        return font.getHeight() + 2;
    }

    /**
     * Puts widget on top: a widget already in the stack drops the ones above it, a new one goes
     * over the current top. The canvas becomes the current displayable.
     */
    static void push(Widget widget) {
        Widget w = top;
        while (w != null && w != widget) {
            w = w.next;
        }
        if (w == null) {
            widget.next = top;
        }
        top = widget;
        Display display = Display.getDisplay(AppManager.getInstance());
        if (display.getCurrent() != getCanvas()) {
            display.setCurrent(getCanvas());
        }
    }

    static void setTop(Widget widget) {
        top = widget;
    }

    public static Widget getTop() {
        return top;
    }

    public static boolean isShown(Widget widget) {
        for (Widget w = top; w != null; w = w.next) {
            if (w == widget) {
                return true;
            }
        }
        return false;
    }

    public static void setSoftKeys(String left, String middle, String right) {
        if (top != null) {
            top.softKeys = new String[] { left, middle, right };
        }
        getCanvas().repaint();
    }

    /**
     * Shows text in a box over the screen until the next key press or tap.
     */
    public static void showAlert(String text) {
        alert = text;
        getCanvas().repaint();
    }

    public static String getAlert() {
        return alert;
    }

    /**
     * A timer tick, on the event thread.
     */
    public void run() {
        if (top != null) {
            top.tick();
        }
    }

    protected void paint(Graphics g) {
        Widget widget = top;
        int width = getWidth();
        int bar = getHeight() - getBarHeight();
        if (widget != null) {
            widget.paint(g);
        }
        g.setClip(0, 0, width, getHeight());
        Widget.fillRect(g, Widget.colorOf((byte) 12), 0, bar, width, getBarHeight());
        Widget.setColor(g, (byte) 17);
        g.setFont(font);
        String[] keys = (widget != null) ? widget.softKeys : new String[3];
        int[] anchors = { Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT };
        for (int i = 0; i < 3; i++) {
            if (keys[i] != null) {
                g.drawString(TextUtil.text(keys[i]), 2 + i * (width - 4) / 2, bar + 1, Graphics.TOP | anchors[i]);
            }
        }
        if (alert != null) {
            int height = font.getHeight() + 8;
            int y = (bar - height) / 2;
            Widget.drawFrame(g, 4, y, width - 8, height, (byte) 29, (byte) 30, (byte) 28);
            Widget.setColor(g, (byte) 31);
            g.drawString(alert, width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        key(keyCode, 1);
    }

    protected void keyRepeated(int keyCode) {
        key(keyCode, 2);
    }

    protected void keyReleased(int keyCode) {
        key(keyCode, 3);
    }

    private void key(int keyCode, int type) {
        if (alert != null) {
            if (type == 1) {
                alert = null;
                repaint();
            }
            return;
        }
        int action = 0;
        if (keyCode == -6) {
            keyCode = 1048576;
        } else if (keyCode == -7) {
            keyCode = 1048577;
        } else if (keyCode == -8) {
            keyCode = 1048579;
        } else {
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
            }
        }
        if (top != null) {
            top.handleKey(keyCode, action, type);
        }
    }

    protected void pointerPressed(int x, int y) {
        moved = false;
        if (top != null && alert == null && y < getHeight() - getBarHeight()) {
            top.pointerPressed(0, x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        moved = true;
        if (top != null && alert == null && y < getHeight() - getBarHeight()) {
            top.pointerDragged(0, 2, x, y);
        }
    }

    /**
     * A tap on the soft key bar presses the left, middle or right soft key by its third.
     */
    protected void pointerReleased(int x, int y) {
        if (alert != null) {
            key(0, 1);
        } else if (y >= getHeight() - getBarHeight()) {
            int third = x * 3 / getWidth();
            int keyCode = (third == 0) ? 1048576 : (third == 1) ? 1048578 : 1048577;
            if (top != null) {
                top.handleKey(keyCode, 0, 1);
            }
        } else if (top != null) {
            top.pointerReleased(x, y, moved);
        }
    }

    protected void sizeChanged(int width, int height) {
        if (top != null) {
            top.onSizeChanged();
        }
    }
}
