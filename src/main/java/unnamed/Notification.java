/*
 * Base for items the app lists. Each one records its id, title, text, kind code and creation time,
 * and may have an owning Observer that supplies the title when none was given. Subclasses provide
 * the body through getBody and may override hasDetails, getSubtitle and getIconFrame. A shared
 * tile set loaded from /m.png supplies icon frames by index.
 */
package unnamed;

public abstract class Notification {
    public static final String RING_TAG;
    protected static TileSet icon;
    private int kind;
    private long timestamp;
    private boolean read;
    private boolean pending;
    protected boolean flagged;
    public String text;
    private String title;
    protected Observer owner;
    private long id;

    public final long getTimestamp() {
        return this.timestamp;
    }

    public boolean hasDetails() {
        return false;
    }

    public final boolean isRead() {
        return this.read;
    }

    public final boolean isLocked() {
        return false;
    }

    public final void markRead(final boolean read) {
        this.read = true;
        if (this.read) {
            this.kind = 1;
            this.pending = false;
        }
    }

    protected Notification(final long id, final String title, final String text, final int kind) {
        super();
        this.timestamp = -1L;
        this.read = false;
        this.pending = false;
        this.id = id;
        this.title = title;
        this.text = text;
        this.kind = kind;
        this.timestamp = System.currentTimeMillis();
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Lookup order is the explicit title, then the owner's name, else null. A notification built
     * with a null title but with an owner therefore shows the owner's getName.
     */
    public final String getTitle() {
        if (this.title != null) {
            return this.title;
        }
        if (this.owner != null) {
            return this.owner.getName();
        }
        return null;
    }

    public final int getKind() {
        return this.kind;
    }

    public final Observer getOwner() {
        return this.owner;
    }

    public final boolean isFlagged() {
        return this.flagged;
    }

    public final long getId() {
        return this.id;
    }

    public abstract String getBody();

    public String getSubtitle() {
        return "";
    }

    public ImageFrame getIconFrame() {
        return null;
    }

    /**
     * Returns null for an index outside the tile set. That includes every index when /m.png failed
     * to load, because fromResource then keeps a set with no frames.
     */
    public static ImageFrame iconFor(final int index) {
        return Notification.icon.getFrame(index);
    }

    static {
        RING_TAG = "{ring}";
        // Loaded once for the class; fromResource swallows load errors, so a missing image cannot
        // make class initialisation fail.
        Notification.icon = TileSet.fromResource("/m.png");
    }
}
