package unnamed;

/**
 * One entry of an option list; slot is the digit of its shortcut, or -1.
 */
public final class MenuItem {
    public String label;
    public ImageFrame icon;
    public int id;
    public byte slot;

    public MenuItem(String label, ImageFrame icon, int id) {
        this.label = label;
        this.icon = icon;
        this.id = id;
        this.slot = -1;
    }

    public String getLabel() {
        return (slot >= 0) ? slot + " " + label : label;
    }
}
