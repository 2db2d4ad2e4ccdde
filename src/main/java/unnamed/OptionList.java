/*
 * A pop-up menu widget. Items are added as a label, an optional icon and an integer id. On show
 * they are laid out into a centred box, painted with a scroll bar when they exceed the available
 * height, and driven by keys, pointer events and a tick that scrolls long selected labels. Choices
 * reach a SelectListener as item ids, with -999 meaning cancel and -998 marking separator rows
 * that cannot be selected. With a store id, digit-key shortcut slots are loaded from and saved to
 * RecordStore. layout must run, through onShow or onSizeChanged, before painting or pointer use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OptionList extends Widget {
    private static Font font;
    private Vector items;
    private int top;
    private int selected;
    private int rowHeight;
    private int listWidth;
    private int labelWidth;
    private int iconWidth;
    /**
     * Horizontal pixel offset of the selected label, advanced by tick while the label is wider
     * than labelWidth.
     */
    private int labelScroll;
    private int scrollTick;
    public int cursorX;
    public int cursorY;
    private int originX;
    private int originY;
    private int screenWidth;
    private int availHeight;
    /**
     * -1 means no shortcut slots; any other value keys the RecordStore record that holds them.
     */
    private int storeId;
    /**
     * Index is the digit 0-9 and the value is the item id bound to it, with Byte.MAX_VALUE meaning
     * empty. Ids are kept as bytes, so only ids in -128..127 bind correctly.
     */
    private byte[] slots;
    private int savedTop;
    private int savedSelected;
    private int visibleRows;
    private int viewWidth;
    private int viewHeight;
    private SelectListener listener;
    /**
     * Static, so the timing of a digit press is shared across every OptionList instance.
     */
    private static long lastKeyTime;
    private static int pendingKey;
    /**
     * Set by notifyListener just before the listener call: true only for a quiet notification
     * while active.
     */
    public boolean quiet;
    public boolean active;

    private MenuItem itemAt(final int index) {
        if (index >= 0 && index < this.items.size()) {
            return (MenuItem)this.items.elementAt(index);
        }
        return null;
    }

    /**
     * Walks down from top, subtracting rowHeight until y falls inside a row. For example,
     * rowHeight 14, top 2 and y 30 give row 4. Separator rows and points below the last item yield
     * -1.
     */
    private int rowAt(int x, int y) {
        if (x < this.listWidth) {
            int row = this.top;
            while (row < this.items.size()) {
                if (y < this.rowHeight) {
                    if (this.itemAt(row).label.compareTo("-") == 0) {
                        row = -1;
                    }
                    return row;
                }
                y -= this.rowHeight;
                ++row;
            }
        }
        return -1;
    }

    private boolean inBounds(final int x, final int y) {
        return x >= 0 && x < this.viewWidth && y >= 0 && y < this.viewHeight;
    }

    /**
     * A drag is handled as a fresh press, so the highlight follows the pointer.
     */
    protected final void pointerDragged(final int pointerId, final int phase, final int x, final int y) {
        this.pointerPressed(pointerId, x, y);
    }

    /**
     * Coordinates are shifted by the origin plus the one-pixel frame. Presses in the scroll-bar
     * column map proportionally as size * localY / (visibleRows * rowHeight); for example, 30
     * items, 10 rows of 14 px and localY 70 select item 15.
     */
    protected final void pointerPressed(final int pointerId, final int x, final int y) {
        final int localX = x - this.originX - 1;
        final int localY = y - this.originY - 1;
        if (this.inBounds(localX, localY)) {
            if (localX < this.listWidth) {
                final int row;
                if ((row = this.rowAt(localX, localY)) != -1) {
                    this.select(this.itemAt(row).id);
                    this.repaint();
                }
            }
            else {
                this.select(this.itemAt(this.items.size() * localY / (this.visibleRows * this.rowHeight)).id);
                this.repaint();
            }
        }
    }

    /**
     * A release on a list row both selects it and reports it, not quietly. A release on the scroll
     * bar only selects. A release outside the box reports cancel (-999, quiet) and closes the
     * menu.
     */
    protected final void pointerReleased(final int x, final int y, final boolean moved) {
        final int localX = x - this.originX - 1;
        final int localY = y - this.originY - 1;
        if (this.inBounds(localX, localY)) {
            if (localX < this.listWidth) {
                final int row;
                if ((row = this.rowAt(localX, localY)) != -1) {
                    this.select(this.itemAt(row).id);
                    this.notifyListener(this.itemAt(row).id, false);
                }
            }
            else {
                this.select(this.itemAt(this.items.size() * localY / (this.visibleRows * this.rowHeight)).id);
            }
        }
        else {
            this.notifyListener(-999, true);
            this.close();
        }
    }

    public OptionList() {
        this(-1);
    }

    public OptionList(final int storeId) {
        this.items = new Vector();
        this.top = 0;
        this.selected = 0;
        this.listWidth = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        this.storeId = -1;
        this.savedTop = 0;
        this.savedSelected = 0;
        this.quiet = false;
        this.active = false;
        this.storeId = storeId;
        this.active = false;
        this.originX = 0;
        this.originY = 0;
        // Slots are loaded here because they depend on the storeId just assigned.
        this.loadSlots();
    }

    /**
     * A missing record gives ten empty slots. A present record is used as loaded, whatever its
     * length.
     */
    private void loadSlots() {
        if (this.storeId != -1) {
            this.slots = RecordStore.load(this.storeId);
            if (this.slots == null) {
                this.slots = new byte[10];
                for (int i = 0; i < this.slots.length; ++i) {
                    this.slots[i] = Byte.MAX_VALUE;
                }
            }
        }
    }

    public final void saveState() {
        this.savedTop = this.top;
        this.savedSelected = this.selected;
        this.updateCursor();
    }

    /**
     * Packs top into the low byte and selected into the next byte; for example, top 3 and selected
     * 5 give 0x0503, which is 1283. Values above 255 are cut to their low byte, and setState
     * reverses the packing.
     */
    public final int getState() {
        return (this.top & 0xFF) | ((this.selected & 0xFF) << 8);
    }

    public final void setState(final int state) {
        this.setPosition(state & 0xFF, (state >> 8 & 0xFF));
    }

    public final void restoreState() {
        this.setPosition(this.savedTop, this.savedSelected);
    }

    /**
     * Both indexes are clamped to 0..size-1. If the chosen row is a separator, savedSelected minus
     * one and then savedSelected plus two are tried, each clamped. This needs at least one item,
     * because itemAt returns null on an empty list.
     */
    private void setPosition(final int newTop, final int newSelected) {
        this.top = Math.max(Math.min(newTop, this.items.size() - 1), 0);
        this.selected = Math.max(Math.min(newSelected, this.items.size() - 1), 0);
        if (this.itemAt(this.selected).id == -998) {
            this.selected = Math.max(Math.min(this.savedSelected - 1, this.items.size() - 1), 0);
        }
        if (this.itemAt(this.selected).id == -998) {
            this.selected = Math.max(Math.min(this.savedSelected + 2, this.items.size() - 1), 0);
        }
    }

    /**
     * Walks the chain of OptionLists linked through next, cutting each link as it goes. Only the
     * last list in the chain is closed.
     */
    public final void dismiss() {
        Object current = this;
        while (current instanceof OptionList && ((OptionList)current).next instanceof OptionList) {
            final Widget previous = (OptionList)current;
            current = ((OptionList)current).next;
            previous.next = null;
        }
        ((OptionList)current).close();
    }

    public final void clear() {
        this.items.removeAllElements();
        this.rowHeight = 0;
        this.top = 0;
        this.selected = 0;
    }

    /**
     * Row height is the font height plus one, raised to the tallest icon. List width is the widest
     * label plus the widest icon plus 6, capped by the screen. For example, availHeight 200 after
     * the 5 px margin and rowHeight 15 give 13 fitting rows, so 20 items show 13 rows with a
     * scroll bar.
     */
    private void layout() {
        this.originX = 0;
        this.originY = 0;
        this.screenWidth = Screen.getWidth();
        this.availHeight = Screen.getAvailableHeight();
        this.availHeight -= 5;
        this.rowHeight = OptionList.font.getHeight() + 1;
        this.iconWidth = 0;
        this.labelWidth = 0;
        final byte noSlot = -1;
        for (int i = 0; i < this.items.size(); ++i) {
            final MenuItem menuItem;
            final int id = (menuItem = this.itemAt(i)).id;
            byte slot;
            // Each item's shortcut digit is found by a linear search of slots for its id; it is -1
            // when there is no match or no store.
            if (this.storeId != -1) {
                byte slotIndex = 0;
                while (true) {
                    slot = noSlot;
                    if (slotIndex >= this.slots.length) {
                        break;
                    }
                    if (this.slots[slotIndex] == id) {
                        slot = slotIndex;
                        break;
                    }
                    ++slotIndex;
                }
            }
            else {
                slot = noSlot;
            }
            menuItem.slot = slot;
            this.labelWidth = Math.max(this.labelWidth, OptionList.font.stringWidth(menuItem.getLabel()));
            if (menuItem.icon != null) {
                this.rowHeight = Math.max(this.rowHeight, menuItem.icon.getHeight());
                this.iconWidth = Math.max(this.iconWidth, menuItem.icon.getWidth());
            }
        }
        final int fittingRows = this.availHeight / this.rowHeight;
        this.visibleRows = Math.min(fittingRows, this.items.size());
        this.hasScrollBar = (this.items.size() > fittingRows);
        this.labelScroll = 0;
        this.scrollTick = 0;
        this.listWidth = this.labelWidth + this.iconWidth + 2 + 4;
        // originX was reset to 0 above, so the cap is screenWidth - 9 - scrollBarWidth. labelWidth
        // is then recomputed from the capped width, so labels too long for it are clipped and
        // scrolled by tick.
        this.listWidth = Math.min(this.listWidth, this.screenWidth - 6 - this.originX - Widget.scrollBarWidth - 3);
        this.labelWidth = this.listWidth - (this.iconWidth + 2 + 4);
        // Centres the box; for example, screen width 240 and listWidth 100 give (240 - 104) / 2 -
        // 1 = 67.
        this.originX = Math.max(this.screenWidth - (this.listWidth + 4), 0) / 2 - 1;
        // Places the box a third of the way down the spare height; for example, availHeight 200
        // with 5 rows of 15 gives (200 - 77) / 3 = 41.
        this.originY = Math.max(this.availHeight - (this.rowHeight * this.visibleRows + 2), 0) / 3;
        this.viewWidth = this.listWidth + 2;
        this.viewHeight = this.rowHeight * this.visibleRows;
        if (this.hasScrollBar) {
            this.viewWidth += Widget.scrollBarWidth;
        }
        this.laidOut = true;
    }

    /**
     * A separator has label "-" and id -998, which select, indexOfId, rowAt and the up/down keys
     * skip.
     */
    public final void addSeparator() {
        this.items.addElement(new MenuItem("-", null, -998));
    }

    public final void addItem(final String label, final int id) {
        this.addItemWithIcon(label, null, id);
    }

    public final void addItemWithIcon(final String label, final ImageFrame icon, final int id) {
        this.addWrappedItem(label, 0, icon, id);
    }

    public final void addWrappedItem(final String text, final int wrapMode, final ImageFrame icon, final int id) {
        this.appendItem(TextUtil.wrap(text, wrapMode), icon, id);
    }

    public final void addWrappedText(final String text, final int mode, final int id) {
        this.appendItem(TextUtil.wrap(text, mode), null, id);
    }

    public final void appendItem(final String label, final ImageFrame icon, final int id) {
        this.items.addElement(new MenuItem(label, icon, id));
    }

    /**
     * Needs a non-empty list, since itemAt returns null for a missing row.
     */
    public final int getSelectedId() {
        if (this.selected != -999) {
            return this.itemAt(this.selected).id;
        }
        return -999;
    }

    /**
     * -998 is never found, so a separator cannot be targeted by id. With duplicate ids the first
     * match wins.
     */
    private int indexOfId(final int id) {
        if (id == -998) {
            return -1;
        }
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.itemAt(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Layout comes before updateCursor because the cursor is computed from originX, originY and
     * rowHeight.
     */
    protected final void onShow() {
        ScreenManager.setSoftKeys("r6", null, "B3");
        this.layout();
        this.updateCursor();
    }

    protected final void onSizeChanged() {
        this.layout();
        this.updateCursor();
    }

    /**
     * Returns 2 for a point on the list box, 3 for one on the scroll bar to its right, and -1
     * elsewhere. The right and bottom edges count as inside.
     */
    protected final byte zoneAt(final int x, final int y) {
        final int boxWidth = 2 + this.listWidth;
        final int boxHeight = this.viewHeight + 2;
        if (x <= this.originX + boxWidth + (this.hasScrollBar ? Widget.scrollBarWidth : 0) && x >= this.originX && y <= this.originY + boxHeight && y >= this.originY) {
            if (x >= this.originX && x < this.originX + boxWidth) {
                return 2;
            }
            if (this.hasScrollBar && x >= this.originX + boxWidth) {
                return 3;
            }
        }
        return -1;
    }

    /**
     * top is held no lower than selected - visibleRows + 1, so the selection stays in view; select
     * and setSelected keep it no higher than selected. Without a scroll bar everything fits and
     * top is 0.
     */
    public final void paint(final Graphics graphics) {
        if (this.hasScrollBar) {
            this.top = Math.max(this.top, this.clampIndex(1 - this.visibleRows));
        }
        else {
            this.top = 0;
        }
        int frameY = this.originY;
        final int innerX = this.originX + 1;
        // Whatever lies beneath is drawn first, so the menu box sits over it.
        this.paintBehind(graphics, this.next);
        graphics.setStrokeStyle(0);
        drawFrame(graphics, innerX - 1, frameY, this.viewWidth, this.viewHeight + 1 + 1, (byte)29, (byte)30, (byte)28);
        final int listX = innerX;
        final int listY = frameY + 1;
        if (this.hasScrollBar) {
            drawScrollBar(graphics, listX + 1 + this.listWidth, listY, Widget.scrollBarWidth, this.viewHeight + 1, this.top, this.visibleRows, this.items.size());
        }
        int rowsLeft = this.visibleRows;
        int rowY = listY;
        int rowX = listX;
        final int iconX = rowX + 2 + this.iconWidth / 2;
        int iconY = rowY + 1 + (this.rowHeight - 1) / 2;
        final int textX = rowX + 2 + this.iconWidth + 2;
        int textY = rowY + 1 + (this.rowHeight - 1) / 2 - OptionList.font.getHeight() / 2;
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        int i = this.top;
        while (rowsLeft > 0) {
            final MenuItem menuItem = this.itemAt(i);
            if (this.selected == i) {
                Widget.setColor(graphics, (byte)32);
                Widget.fillRect(graphics, Widget.colorOf((byte)32), rowX, rowY, this.listWidth, this.rowHeight);
                Widget.setColor(graphics, (byte)33);
                graphics.drawRect(rowX, rowY, this.listWidth, this.rowHeight);
            }
            if (menuItem.icon != null) {
                menuItem.icon.draw(graphics, iconX, iconY);
            }
            graphics.setFont(OptionList.font);
            // Each label is clipped to its text column so a wide or scrolled label cannot overrun
            // the icon or border. The caller's clip is restored at the end of each row.
            graphics.setClip(textX, rowY + 1 - 1, this.labelWidth, this.rowHeight - 1 + 2);
            if (menuItem.id == -998) {
                final int separatorY = rowY + this.rowHeight / 2;
                Widget.setColor(graphics, (byte)28);
                graphics.drawLine(rowX + this.listWidth - 5, separatorY, rowX + this.listWidth - 3, separatorY + 1);
                graphics.drawLine(rowX + 3, separatorY + 1, rowX + this.listWidth - 3, separatorY + 1);
                Widget.setColor(graphics, (byte)30);
                graphics.drawLine(rowX + 2, separatorY, rowX + this.listWidth - 4, separatorY);
            }
            else if (this.selected == i) {
                Widget.setColor(graphics, (byte)34);
                graphics.drawString(menuItem.getLabel(), textX - this.labelScroll, textY, 20);
            }
            else {
                Widget.setColor(graphics, (byte)31);
                graphics.drawString(menuItem.getLabel(), textX, textY, 20);
            }
            rowY += this.rowHeight;
            iconY += this.rowHeight;
            textY += this.rowHeight;
            graphics.setClip(0, 0, clipWidth, clipHeight);
            --rowsLeft;
            ++i;
        }
    }

    private int clampIndex(final int offset) {
        return Math.max(Math.min(this.selected + offset, this.items.size() - 1), 0);
    }

    /**
     * An unknown id selects row 0. top is lowered to the selection if needed, and paint raises it
     * when the selection falls below the view. While active, the listener hears the new id
     * quietly.
     */
    public final void select(final int id) {
        if (id == -998) {
            return;
        }
        final int index;
        this.selected = (((index = this.indexOfId(id)) < 0) ? 0 : index);
        this.top = Math.min(this.top, this.selected);
        this.updateCursor();
        this.labelScroll = 0;
        this.scrollTick = 0;
        this.repaint();
        if (this.active) {
            this.notifyListener(this.itemAt(this.selected).id, true);
        }
    }

    /**
     * cursorX sits at least 14 px in from the box's left edge, and cursorY is the bottom of the
     * selected row. For example, originY 41, rowHeight 15, selected 3 and top 1 give 41 + 30 + 15
     * = 86.
     */
    private void updateCursor() {
        this.cursorX = this.originX + Math.max(14, this.iconWidth);
        this.cursorY = this.originY + this.rowHeight * (this.selected - this.top) + this.rowHeight;
    }

    /**
     * top is clamped from both sides so the new selection lies within the visible rows;
     * labelScroll restarts at 0.
     */
    private void setSelected(final int selected) {
        this.selected = selected;
        this.labelScroll = 0;
        this.top = Math.min(Math.max(this.top, this.clampIndex(1 - this.visibleRows)), this.selected);
        this.updateCursor();
        this.repaint();
        if (this.active) {
            this.notifyListener(this.itemAt(this.selected).id, true);
        }
    }

    public final void setListener(final SelectListener listener) {
        this.listener = listener;
    }

    /**
     * Handled in order: up/down actions (1 and 6) on any event but a release (type 3); then
     * follow-up events for a held shortcut digit; then presses only (type 1). Each stage returns
     * when it has handled the key.
     */
    public final void handleKey(final int keyCode, final int action, final int type) {
        if (type != 3) {
            switch (action) {
                case 1:
                case 6:
                    final boolean down = action == 6;
                    final int size;
                    // Movement wraps, skipping one separator per step. For example, with 5 items,
                    // up from 0 gives (5 + 0 - 1) % 5 = 4, and down from 4 gives 0.
                    final int previousSum = (size = this.items.size()) + this.selected - 1;
                    final int nextSum = this.selected + 1;
                    int previous = previousSum % size;
                    int next = nextSum % size;
                    if (down) {
                        if (this.itemAt(next).id == -998) {
                            next = (next + 1) % size;
                        }
                    }
                    else if (this.itemAt(previous).id == -998) {
                        previous = (previous + size - 1) % size;
                    }
                    this.setSelected(down ? next : previous);
                    return;
            }
        }
        // Follow-up events for the digit last pressed. Once 1.5 s have passed since the press, a
        // non-press event toggles that digit's binding; otherwise a release fires the bound item.
        if (this.storeId != -1 && type != 1 && OptionList.pendingKey == keyCode) {
            switch (keyCode) {
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    // A digit held long enough assigns or clears its shortcut for the selected item
                    if (System.currentTimeMillis() > OptionList.lastKeyTime + 1500L) {
                        OptionList.pendingKey = 0;
                        OptionList.lastKeyTime = 0L;
                        final int selectedId = this.getSelectedId();
                        // If the digit already holds the selected id, the binding is cleared.
                        // Otherwise the item's previous digit is freed and this digit takes it;
                        // for example, item 7 bound to 2 and held on 5 moves to 5.
                        final boolean alreadyAssigned = this.slots[keyCode - 48] == selectedId;
                        for (int slot = 0; slot < this.slots.length; ++slot) {
                            if (this.slots[slot] == selectedId) {
                                this.slots[slot] = Byte.MAX_VALUE;
                                break;
                            }
                        }
                        this.slots[keyCode - 48] = (alreadyAssigned ? Byte.MAX_VALUE : (byte)selectedId);
                        if (this.storeId != -1) {
                            RecordStore.save(this.storeId, this.slots);
                        }
                        // Layout is re-run so every item's slot field matches the changed slots.
                        this.layout();
                        this.repaint();
                        return;
                    }
                    if (type == 3 && OptionList.pendingKey == keyCode) {
                        final byte shortcutId;
                        if ((shortcutId = this.slots[keyCode - 48]) != Byte.MAX_VALUE && this.indexOfId(shortcutId) != -1) {
                            this.notifyListener(shortcutId, false);
                        }
                        return;
                    }
                    break;
            }
        }
        if (type != 1) {
            return;
        }
        switch (keyCode) {
            // '#' (35) jumps to the last item and '*' (42) to the first.
            case 35:
                this.setSelected(this.items.size() - 1);
                return;
            case 42:
                this.setSelected(0);
                return;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // With shortcuts on (a store set and ConfigStore.hasFlag(220, 32) false), a press
                // records the key and time for the hold check, and selects the bound item if the
                // list contains it.
                if (this.storeId != -1 && !ConfigStore.hasFlag(220, 32L)) {
                    OptionList.pendingKey = keyCode;
                    OptionList.lastKeyTime = System.currentTimeMillis();
                    final byte shortcutId;
                    if ((shortcutId = this.slots[keyCode - 48]) != Byte.MAX_VALUE && this.indexOfId(shortcutId) != -1) {
                        this.select(shortcutId);
                    }
                    return;
                }
                // Otherwise any pending digit is forgotten and the key falls through to the action
                // switch.
                OptionList.pendingKey = 0;
                break;
            // 1048576 reports the selected id; 1048577 to 1048579 report cancel and close.
            case 1048576:
                this.notifyListener(this.itemAt(this.selected).id, false);
                return;
            case 1048577:
            case 1048578:
            case 1048579:
                this.notifyListener(-999, true);
                this.close();
                return;
            default:
                break;
        }
        switch (action) {
            // Action 2 cancels and closes; actions 5 and 8 report the selection.
            case 2:
                this.notifyListener(-999, true);
                this.close();
                break;
            case 5:
            case 8:
                this.notifyListener(this.itemAt(this.selected).id, false);
                return;
            default:
                break;
        }
    }

    /**
     * Scrolling starts after 8 ticks, then moves 3 px per tick until the label's end is in view.
     * It pauses 4 ticks there and snaps back to 0. For example, a 100 px label in a 60 px column
     * scrolls 0, 3, …, 42, pauses, then restarts.
     */
    public final void tick() {
        ++this.scrollTick;
        if (this.labelScroll == 0 && this.scrollTick < 8) {
            return;
        }
        final int stringWidth;
        if ((stringWidth = OptionList.font.stringWidth(this.itemAt(this.selected).getLabel())) <= this.labelWidth) {
            this.labelScroll = 0;
            return;
        }
        if (this.labelScroll + this.labelWidth > stringWidth) {
            if (this.scrollTick < 4) {
                return;
            }
            this.labelScroll = 0;
        }
        else {
            this.labelScroll += 3;
        }
        this.scrollTick = 0;
        this.repaint();
    }

    /**
     * Only ids present in the list are reported, plus cancel (-999) when both active and quiet.
     * Any exception from the listener is swallowed, so with no listener set nothing happens.
     */
    private void notifyListener(final int id, final boolean quiet) {
        if (this.indexOfId(id) >= 0 || (id == -999 && this.active && quiet)) {
            boolean quietFlag = false;
            if (quiet && this.active) {
                quietFlag = true;
            }
            this.quiet = quietFlag;
            try {
                this.listener.onMenuAction(this, id);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Reports the id as a non-quiet choice, the same as pressing it.
     */
    public final void activate(final int id) {
        this.notifyListener(id, false);
    }

    public final boolean isFocusable() {
        return true;
    }

    static {
        // System face, plain style, small size; shared by all lists for measuring and drawing.
        OptionList.font = Font.getFont(0, 0, 8);
        OptionList.lastKeyTime = 0L;
        OptionList.pendingKey = 0;
    }
}
