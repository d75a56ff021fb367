import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The high-score store on RMS. open(name) opens the store, creating it, and close() closes it;
 * add(value) appends one record and readAll() returns all records as Strings in the order written.
 */
public class GameData {

    private RecordStore store = null;

    /**
     * Must run before add or readAll, because both use the store it opens.
     */
    public void open(String name) throws RecordStoreException {
        store = RecordStore.openRecordStore(name, true);
    }

    public void close() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            // Cleared so that a second close does nothing.
            store = null;
        }
    }

    public void add(String value) throws RecordStoreException {
        // getBytes and the new String in readAll both use the default encoding, so each value
        // reads back as written.
        byte[] data = value.getBytes();
        store.addRecord(data, 0, data.length);
    }

    public Vector readAll() throws RecordStoreException {
        Vector values = new Vector();
        // Record ids count up from 1 in the order the records were added.
        for (int id = 1; id < store.getNextRecordID(); ++id) {
            values.addElement(new String(store.getRecord(id)));
        }
        return values;
    }
}
