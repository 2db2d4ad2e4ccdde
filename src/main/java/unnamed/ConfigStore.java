/*
 * Options live in a static Hashtable that the first accessor fills from record 1 of "config".
 * Every getter and setter calls update first. Setters change only memory until save writes the
 * whole table back. The record holds a count, then an int id and a UTF string for each option.
 * Load and save failures are swallowed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Options by id, kept in the record store "config": ints, booleans (0/1), strings and long flag
 * words, all stored as text.
 */
public final class ConfigStore {

    /**
     * Null until the first update. After that it is never reloaded.
     */
    private static Hashtable options;

    private ConfigStore() {
    }

    /**
     * Loads the options unless they are loaded already.
     */
    public static void update() {
        if (options != null) {
            return;
        }
        // The table exists before the read, so a failed read keeps what was parsed so far and is
        // never retried.
        options = new Hashtable();
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("config", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = StreamUtil.toDataInput(store.getRecord(1), 0);
                // The count comes first, then the id and value pairs.
                for (int n = in.readInt(); n > 0; n--) {
                    options.put(new Integer(in.readInt()), in.readUTF());
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void save() {
        update();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Key order does not matter, because loading rebuilds the table by id.
            out.writeInt(options.size());
            for (Enumeration e = options.keys(); e.hasMoreElements();) {
                Integer id = (Integer) e.nextElement();
                out.writeInt(id.intValue());
                out.writeUTF((String) options.get(id));
            }
            byte[] data = bytes.toByteArray();
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("config", true);
            // An empty store gets the record through addRecord, which receives id 1 in a fresh RMS
            // store. After that, record 1 is overwritten.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static String getString(int id) {
        update();
        return (String) options.get(new Integer(id));
    }

    public static void setString(int id, String value) {
        update();
        options.put(new Integer(id), value);
    }

    private static long getLong(int id) {
        try {
            // A missing or non-numeric value, including null, gives 0.
            return Long.parseLong(getString(id));
        } catch (Exception e) {
            return 0L;
        }
    }

    public static int getInt(int id) {
        // Values outside the int range are truncated by the cast.
        return (int) getLong(id);
    }

    public static void setInt(int id, int value) {
        setString(id, String.valueOf(value));
    }

    public static boolean getBoolean(int id) {
        return getLong(id) != 0L;
    }

    public static void setBoolean(int id, boolean value) {
        setInt(id, value ? 1 : 0);
    }

    public static boolean hasFlag(int id, long flag) {
        return (getLong(id) & flag) != 0L;
    }

    public static void setFlag(int id, long flag, boolean on) {
        long flags = getLong(id);
        // For example, flags "32" with bit 16384 set become "16416", and clearing bit 32 then
        // leaves "16384".
        setString(id, String.valueOf(on ? flags | flag : flags & ~flag));
    }
}
