/*
 * Each instance wraps one FileConnection, opened by open and released by close. sendFile and
 * FileNode use it to read a file's size and stream. The static list call builds FileNode vectors
 * for a browser. It uses the one shared filter, so a setFilter call affects every later listing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Files through JSR-75. Paths start and, for folders, end with '/'; "/" holds the roots and
 * "/BUILT/" the stored resources. An extension filter ('|'-separated, lower case, with the dot)
 * hides the files it does not name.
 */
public final class FileAccess {

    /**
     * Shared by all listings and stored in lower case.
     */
    private static String filter;
    private FileConnection connection;

    public static FileAccess create() {
        return new FileAccess();
    }

    public void open(String path, int mode) throws IOException {
        connection = (FileConnection) Connector.open("file://" + path, (mode == 0) ? Connector.READ : Connector.READ_WRITE);
    }

    public InputStream openInputStream() throws IOException {
        return connection.openInputStream();
    }

    public long getSize() throws IOException {
        return connection.fileSize();
    }

    public void close() {
        try {
            // Does nothing when open was never called or failed.
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    public static void setFilter(String extensions) {
        filter = (extensions == null) ? null : extensions.toLowerCase();
    }

    public static String getFilter() {
        return filter;
    }

    public static boolean isInFilter(String extension) {
        // A null or empty filter passes everything. For example, filter ".jpg|.png" is wrapped as
        // "|.jpg|.png|", and ".PNG" matches through "|.png|". A name without a dot passes only if
        // the filter holds an empty element.
        return filter == null || filter.length() == 0
                || ("|" + filter + "|").indexOf("|" + extension.toLowerCase() + "|") >= 0;
    }

    /**
     * The roots (with BUILT/ when showHidden) for "/"; for other folders the parent entry, then
     * the folders and the files the filter lets through (none when foldersOnly); showHidden also
     * lists hidden files.
     */
    public static Vector list(String path, boolean foldersOnly, boolean showHidden) throws ServiceException {
        Vector nodes = new Vector();
        try {
            // Root names come from FileSystemRegistry and, as JSR-75 returns them, end with '/',
            // so each one reads as a folder.
            if ("/".equals(path)) {
                for (Enumeration roots = FileSystemRegistry.listRoots(); roots.hasMoreElements();) {
                    String root = (String) roots.nextElement();
                    nodes.addElement(new FileNode(root, "/" + root, 0L, 0L, false));
                }
                if (showHidden && ResourceUtil.isAvailable()) {
                    nodes.addElement(new FileNode("BUILT/", "/BUILT/", 0L, 0L, false));
                }
                return nodes;
            }
            // The parent entry carries the current folder's path, not the parent's.
            nodes.addElement(new FileNode("../", path, 0L, 0L, false));
            if ("/BUILT/".equals(path)) {
                // Stored resources are added as listed, unfiltered.
                Vector stored = ResourceUtil.getInstance().list();
                for (int i = 0; i < stored.size(); i++) {
                    nodes.addElement(stored.elementAt(i));
                }
                return nodes;
            }
            FileConnection folder = (FileConnection) Connector.open("file://" + path, Connector.READ);
            for (Enumeration names = folder.list("*", showHidden); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                int dot = name.lastIndexOf('.');
                if (name.endsWith("/")) {
                    nodes.addElement(new FileNode(name, path + name, 0L, 0L, false));
                } else if (!foldersOnly && isInFilter((dot >= 0) ? name.substring(dot) : "")) {
                    // Each shown file is opened briefly to read its size and modification date.
                    FileConnection file = (FileConnection) Connector.open("file://" + path + name, Connector.READ);
                    nodes.addElement(new FileNode(name, path + name, file.fileSize(), file.lastModified(), false));
                    file.close();
                }
            }
            folder.close();
        } catch (Exception e) {
            // Any failure, from the registry or a connection, becomes error 191, 1.
            throw new ServiceException(191, 1, true);
        }
        return nodes;
    }
}
