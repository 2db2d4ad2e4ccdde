package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One entry of a file listing; folder names end in '/', the parent entry is "../".
 */
public final class FileNode {

    private static final TileSet icons = TileSet.fromResource("/fs.png");
    private static final String IMAGES = "|.png|.jpg|.jpeg|.gif|.bmp|";

    /** A stored resource of the BUILT folder. */
    public boolean builtIn;
    private String name;
    private String path;
    private long size;
    private long date;
    private Image image;

    public FileNode(String name, String path, long size, long date, boolean builtIn) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.date = date;
        this.builtIn = builtIn;
    }

    /**
     * Frames of /fs.png: 0 file, 1 folder, 2 parent.
     */
    public static ImageFrame getIcon(int kind) {
        return icons.getFrame(kind);
    }

    public ImageFrame[] getIcons() {
        return new ImageFrame[] { getIcon(isParent() ? 2 : isDirectory() ? 1 : 0) };
    }

    public boolean isParent() {
        return "../".equals(name);
    }

    public boolean isDirectory() {
        return name.endsWith("/");
    }

    public boolean isFile() {
        return !isDirectory();
    }

    /**
     * The name; trimmed drops a folder's trailing '/'.
     */
    public String getName(boolean trimmed) {
        return (trimmed && isDirectory()) ? name.substring(0, name.length() - 1) : name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getDate() {
        return date;
    }

    /**
     * The picture of an image file, loaded once; null for other files or when it does not load.
     */
    public Image getImage() {
        int dot = name.lastIndexOf('.');
        if (image == null && !builtIn && dot >= 0 && IMAGES.indexOf("|" + name.substring(dot).toLowerCase() + "|") >= 0) {
            try {
                FileAccess file = FileAccess.create();
                file.open(path, 0);
                image = Image.createImage(file.openInputStream());
                file.close();
            } catch (Exception e) {
            }
        }
        return image;
    }
}
