import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved state, the resources and images. `data` (GameEngine.bufferSize bytes) is kept as the one
 * record of the record store "state": load() reads it while `autoLoad` is set, save() writes it
 * while `dirty` is set and then clears `dirty`.
 */
public final class Storage {
    static byte[] data;
    static boolean dirty;
    static boolean autoLoad;
    static ResourceReader resources;

    static {
        data = new byte[GameEngine.bufferSize];
        resources = new ResourceReader();
    }

    /**
     * Copies the saved record into `data`. Without a record (first start) `data` stays as it is.
     */
    static void load() {
        if (!autoLoad) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("state", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                System.arraycopy(record, 0, data, 0, Math.min(record.length, data.length));
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {}
    }

    static void save() {
        if (!dirty) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("state", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            dirty = false;
        } catch (RecordStoreException e) {}
    }

    /**
     * The image named with or without the leading '/'; null when there is no such resource.
     */
    static Image loadImage(String name) {
        byte[] bytes = resources.readBytes(name, -1);
        if (bytes == null) {
            return null;
        }
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * The numbers as they stand, their decimal digits joined: {1684368640} gives "1684368640". The
     * text the numbers hide is not recovered; resources and properties looked up through this key
     * ship under it.
     */
    static String decode(int[] codes) {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < codes.length; i++) {
            key.append(codes[i]);
        }
        return key.toString();
    }
}
