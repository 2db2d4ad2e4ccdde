/*
 * Notification that keeps a path and a name and shows them as subtitle and body, with frame 0 of
 * the inherited icon as its image.
 */
package unnamed;

/**
 * Event entry with a path and a name
 */
public final class FileEntry extends Notification {

    private String path;
    private String name;

    public FileEntry(String text, String title,
            long id, String path, String name) {
        // The caller gives text before title, but the superclass receives title before text.
        super(id, title, text, 0);

        this.path = path;
        this.name = name;
    }

    public final String getSubtitle() {
        return path;
    }

    public final String getBody() {
        return name;
    }

    public final ImageFrame getIconFrame() {
        return icon.getFrame(0);
    }
}
