/*
 * Keeps the items in model.items as FileNode objects, since paint and sortKey cast them. selected
 * is the cursor index and first is the top row shown. rowHeight is taken from the font and the
 * icons. setHeight or setIcons must run before setSelectedIndex or updateView, which divide by
 * rowHeight. Key handling moves the cursor with wrap-around and calls onShow, and paint draws the
 * rows from first down to the bottom.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen listing file nodes, each with its icon and name, folders first. The subclass hooks:
 * onStart when it is displayed, onShow whenever it is on top again or the selection moves, onExit
 * when it closes, onItemSelected on fire or the middle soft key.
 */
public class ListScreen extends Screen {

    /**
     * The listed items.
     */
    public static final class Model {
        /**
         * Replaced wholesale by setItems, so callers may hold a stale reference.
         */
        public Vector items = new Vector();

        public void setItems(Vector items) {
            this.items = items;
        }
    }

    protected Model model = new Model();
    /**
     * The cursor index, kept within the list by setSelectedIndex.
     */
    private int selected;
    /**
     * The index of the top visible row.
     */
    private int first;
    private int rowHeight;
    private int iconPadding;
    private boolean markable;

    public ListScreen(String title) {
        super(title);
    }

    protected final void setHeight() {
        // Leaves two pixels around the text line.
        rowHeight = font.getHeight() + 2;
    }

    protected final void setIconPadding(int padding) {
        iconPadding = padding;
    }

    protected final void setIcons(ImageFrame[] icons) {
        // Only the first icon's height plus padding is used, and the row height never shrinks
        // here.
        rowHeight = Math.max(rowHeight, icons[0].getHeight() + iconPadding);
    }

    protected final void setMarkable(boolean markable) {
        this.markable = markable;
    }

    protected final void clearItems() {
        model.items.removeAllElements();
        selected = 0;
    }

    protected final void resetView() {
        selected = 0;
        first = 0;
    }

    /**
     * Folders before files, each by name.
     */
    protected final void sortItems() {
        Vector items = model.items;
        // An insertion sort, so items with equal keys keep their order.
        for (int i = 1; i < items.size(); i++) {
            Object item = items.elementAt(i);
            int j = i;
            while (j > 0 && sortKey(items.elementAt(j - 1)).compareTo(sortKey(item)) > 0) {
                items.setElementAt(items.elementAt(j - 1), j);
                j--;
            }
            items.setElementAt(item, j);
        }
    }

    private static String sortKey(Object item) {
        FileNode node = (FileNode) item;
        // "0" or "1" puts folders first. For example, "docs/" gives "0docs/" and "A.txt" gives
        // "1a.txt". '.' sorts before letters and digits, so "../" leads the folders.
        return (node.isDirectory() ? "0" : "1") + node.getName(false).toLowerCase();
    }

    protected final void updateView() {
        setSelectedIndex(selected);
    }

    protected final void invalidate() {
        repaint();
    }

    public final int getSelectedIndex() {
        return selected;
    }

    /**
     * Clamps the index into the list and scrolls it into view.
     */
    public final void setSelectedIndex(int index) {
        // An empty list gives min(index, -1) = -1, so selected becomes 0.
        selected = Math.max(0, Math.min(index, model.items.size() - 1));
        // The number of visible rows, at least 1.
        int rows = Math.max(1, (getAvailableHeight() - getTop()) / rowHeight);
        // Scrolls just enough to keep selected inside the window. For example, with 5 rows, first
        // 0 and selected 7, first becomes 3.
        first = Math.max(Math.min(first, selected), selected - rows + 1);
        repaint();
    }

    public final Object getSelectedItem() {
        return (selected < model.items.size()) ? model.items.elementAt(selected) : null;
    }

    protected void onStart() {
    }

    protected void onExit() {
    }

    protected void onItemSelected() {
    }

    public void display() {
        ScreenManager.push(this);
        onStart();
        // onShow runs only if onStart did not push another screen on top.
        if (ScreenManager.getTop() == this) {
            onShow();
            repaint();
        }
    }

    public void close() {
        super.close();
        onExit();
    }

    public void onKey(int keyCode, int action, int type) {
        // Type 3 events are dropped before any other handling.
        if (type == 3) {
            return;
        }
        if (action == Canvas.UP || action == Canvas.DOWN) {
            int size = model.items.size();
            if (size > 0) {
                // Up adds size - 1, so the cursor wraps. For example, size 4 from 0 goes to 3.
                setSelectedIndex((selected + (action == Canvas.UP ? size - 1 : 1)) % size);
                onShow();
            }
        } else if (type == 1 && (action == Canvas.FIRE || keyCode == 1048578)) {
            onItemSelected();
        } else {
            super.onKey(keyCode, action, type);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        int y = getTop();
        int width = getWidth();
        Image highlight = Theme.getHighlight();
        // Stops at the first row that would cross the available height.
        for (int i = first; i < model.items.size() && y + rowHeight <= getAvailableHeight(); i++) {
            FileNode node = (FileNode) model.items.elementAt(i);
            if (i == selected) {
                if (highlight != null) {
                    g.drawImage(highlight, 0, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Without a highlight image, the row is filled with colour 32.
                    fillRect(g, colorOf((byte) 32), 0, y, width, rowHeight);
                }
            }
            ImageFrame icon = node.getIcons()[0];
            int iconWidth = 0;
            if (icon != null) {
                iconWidth = icon.getWidth();
                icon.draw(g, 2 + iconWidth / 2, y + rowHeight / 2);
            }
            setColor(g, (i == selected) ? (byte) 34 : (byte) 1);
            g.drawString(node.getName(true), 4 + iconWidth, y + (rowHeight - font.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
            y += rowHeight;
        }
    }
}
