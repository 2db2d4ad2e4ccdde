/*
 * Collects lines of icon and text and paints them under the title bar. The up and down keys scroll
 * them, and each line is either wrapped character by character to the width or cut to one row.
 * When a menu is set, the soft keys and fire map to menu ids; otherwise keys fall through to the
 * Screen behaviour.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of lines, each an optional icon or picture and a text, wrapped to the width or cut
 * there. An option menu opens on the left soft key; the right and back soft keys choose its cancel
 * id, fire its fire id (-1 for none).
 */
public final class ProgressDialog extends Screen {

    public OptionList menu;
    private int cancelId;
    private int fireId;
    private Vector lines = new Vector();
    private boolean wrap = true;
    private int scroll;

    public ProgressDialog(String title) {
        super(title);
    }

    public void setMenu(OptionList menu, int cancelId, int fireId) {
        this.menu = menu;
        this.cancelId = cancelId;
        this.fireId = fireId;
    }

    public void clear() {
        lines.removeAllElements();
        scroll = 0;
        repaint();
    }

    public void addLine(String label, ImageFrame icon, String note, String text, boolean bold) {
        // Each line is a two-element array, icon then text, which paint reads back by index; a
        // null label leaves the text as it is.
        lines.addElement(new Object[] { icon, (label == null) ? text : label + text });
        repaint();
    }

    public void addText(String label, String text) {
        addLine(label, null, null, text, false);
    }

    public void addImage(String label, ImageFrame image) {
        // The label becomes the text; when it is empty or null, paint centres the image as a
        // picture.
        addLine(null, image, null, label, false);
    }

    /**
     * The fields of a found user.
     */
    public void setItem(Record record) {
        addText(TextUtil.text("l7") + ": ", record.id);
        addText(TextUtil.text("H5") + ": ", record.nick);
        addText(TextUtil.text("D4") + ": ", record.firstName);
        addText(TextUtil.text("d5") + ": ", record.lastName);
        addText(TextUtil.text("j4") + ": ", record.email);
        addText(TextUtil.text("I4") + ": ", String.valueOf(record.gender));
        addText(TextUtil.text("Y2") + ": ", String.valueOf(record.age));
        addText(TextUtil.text("O5") + ": ", record.status);
        addText("Authorisation: ", "1".equals(record.needsAuth) ? "needed" : "not needed");
    }

    public void showAlert(String text, byte type, int timeout, int id) {
        ScreenManager.showAlert(text);
    }

    public void setWrapMode(boolean wrap) {
        this.wrap = wrap;
        repaint();
    }

    protected void onShow() {
        // The left soft key is labelled only when a menu exists, matching onKey, which opens the
        // menu only then.
        ScreenManager.setSoftKeys((menu != null) ? "r5" : null, null, "B3");
    }

    public void onKey(int keyCode, int action, int type) {
        // Releases are ignored, so presses and repeats each scroll or act once.
        if (type == 3) {
            return;
        }
        if (action == Canvas.UP || action == Canvas.DOWN) {
            // Each step moves one font height, clamped at 0 so the first line cannot sink below
            // the top.
            scroll = Math.max(0, scroll + (action == Canvas.UP ? -1 : 1) * font.getHeight());
            repaint();
        } else if (type != 1 || menu == null) {
            super.onKey(keyCode, action, type);
        } else if (keyCode == 1048576) {
            menu.display();
        } else if (keyCode == 1048577 || keyCode == 1048579) {
            menu.activate(cancelId);
        } else if (action == Canvas.FIRE && fireId != -1) {
            menu.activate(fireId);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        int width = getWidth();
        // Clips to the area between the title bar and the soft key bar; drawing starts 2 pixels
        // below the title, shifted up by the scroll.
        g.setClip(0, getTop(), width, getAvailableHeight() - getTop());
        int y = getTop() + 2 - scroll;
        setColor(g, (byte) 1);
        for (int i = 0; i < lines.size(); i++) {
            Object[] line = (Object[]) lines.elementAt(i);
            ImageFrame icon = (ImageFrame) line[0];
            int x = 2;
            int height = font.getHeight();
            if (icon != null) {
                height = Math.max(height, icon.getHeight());
                // A line with empty text counts as a picture and is centred on the width;
                // otherwise the icon sits at the left and the text starts 2 pixels after it.
                boolean picture = line[1] == null || ((String) line[1]).length() == 0;
                icon.draw(g, picture ? width / 2 : x + icon.getWidth() / 2, y + height / 2);
                x += picture ? 0 : icon.getWidth() + 2;
            }
            String text = (line[1] == null) ? "" : (String) line[1];
            do {
                int n = text.length();
                // Shortens the piece one character at a time until it fits in width-x-2; with
                // width 100 and x 2 it must measure at most 96 pixels. n stops at 1, so each pass
                // draws at least one character and the loop ends.
                while (wrap && n > 1 && font.substringWidth(text, 0, n) > width - x - 2) {
                    n--;
                }
                g.drawString(text.substring(0, n), x, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                // Without wrap the whole text is drawn once and cut by the clip at the edge.
                text = wrap ? text.substring(n) : "";
                y += height;
                // Only the first row of a line takes the icon's height; the rows after it use the
                // font height.
                height = font.getHeight();
            } while (text.length() > 0);
        }
    }
}
