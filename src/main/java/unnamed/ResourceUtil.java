package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;

/**
 * Replacement resources copied in from files, kept in the record store "res" (name, then the
 * bytes). A stored resource is used before the bundled one of the same file name.
 */
public final class ResourceUtil {

    private static ResourceUtil instance;
    private javax.microedition.rms.RecordStore store;

    private ResourceUtil() throws Exception {
        store = javax.microedition.rms.RecordStore.openRecordStore("res", true);
    }

    public static ResourceUtil getInstance() {
        if (instance == null) {
            try {
                instance = new ResourceUtil();
            } catch (Exception e) {
            }
        }
        return instance;
    }

    public static boolean isAvailable() {
        return getInstance() != null;
    }

    /**
     * Free space of the store in KB.
     */
    public static int getFreeSpace() {
        try {
            return getInstance().store.getSizeAvailable() / 1024;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * With a name, adds that record's bytes to found and returns its record id (-1 when missing);
     * with null, adds a built-in file node for every record.
     */
    private int find(String name, Vector found) throws Exception {
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            int recordId = e.nextRecordId();
            DataInputStream in = StreamUtil.toDataInput(store.getRecord(recordId), 0);
            String recordName = in.readUTF();
            byte[] data = new byte[in.available()];
            in.readFully(data);
            if (name == null) {
                found.addElement(new FileNode(recordName, "/BUILT/" + recordName, data.length, 0L, true));
            } else if (name.equals(recordName)) {
                found.addElement(data);
                return recordId;
            }
        }
        return -1;
    }

    public void store(String name, InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        out.write(StringUtil.readAll(in));
        byte[] record = bytes.toByteArray();
        store.addRecord(record, 0, record.length);
    }

    public void delete(String name) throws Exception {
        int recordId = find(name, new Vector());
        if (recordId != -1) {
            store.deleteRecord(recordId);
        }
    }

    /**
     * The stored resources as built-in file nodes.
     */
    public Vector list() throws Exception {
        Vector nodes = new Vector();
        find(null, nodes);
        return nodes;
    }

    /**
     * The stored bytes named like the path's file name, or null.
     */
    public static byte[] read(String path) {
        Vector found = new Vector();
        try {
            getInstance().find(path.substring(path.lastIndexOf('/') + 1), found);
        } catch (Exception e) {
        }
        return found.isEmpty() ? null : (byte[]) found.elementAt(0);
    }

    /**
     * The stored image named like the path's file name, else the bundled one; null if neither
     * loads.
     */
    public static Image resolve(String path) {
        try {
            byte[] data = read(path);
            return (data != null) ? Image.createImage(data, 0, data.length) : Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
