package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;

/**
 * The digit-shortcut slots of each option list, by the list's store id, kept in the record store
 * "keys": one record per list, its id byte then the slots.
 */
public final class RecordStore {

    private static javax.microedition.rms.RecordStore store;
    /** Store id to record id. */
    private static Hashtable records;

    private RecordStore() {
    }

    /**
     * Opens the store and indexes its records, once.
     */
    public static void open() {
        if (records != null) {
            return;
        }
        records = new Hashtable();
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore("keys", true);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int recordId = e.nextRecordId();
                records.put(new Integer(store.getRecord(recordId)[0]), new Integer(recordId));
            }
        } catch (Exception e) {
        }
    }

    public static byte[] load(int id) {
        open();
        try {
            byte[] record = store.getRecord(((Integer) records.get(new Integer(id))).intValue());
            byte[] slots = new byte[record.length - 1];
            System.arraycopy(record, 1, slots, 0, slots.length);
            return slots;
        } catch (Exception e) {
            return null;
        }
    }

    public static void save(int id, byte[] slots) {
        open();
        byte[] record = new byte[slots.length + 1];
        record[0] = (byte) id;
        System.arraycopy(slots, 0, record, 1, slots.length);
        try {
            Integer recordId = (Integer) records.get(new Integer(id));
            if (recordId != null) {
                store.setRecord(recordId.intValue(), record, 0, record.length);
            } else {
                records.put(new Integer(id), new Integer(store.addRecord(record, 0, record.length)));
            }
        } catch (Exception e) {
        }
    }
}
