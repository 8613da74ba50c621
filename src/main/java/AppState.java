import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Options, navigation and storage shared by the screens.
public class AppState
{
    // highlighted row of the open list
    public static int selectedRow;
    // true while GameMIDlet.paint draws the game's backdrop under the menu screens
    public static boolean drawBackdrop;

    private static int mode;
    private static int screen;
    private static int[] options = new int[16];

    // the store open for a read, or the name and buffer of a pending write
    private static RecordStore store;
    private static String writeName;
    private static ByteArrayOutputStream written;

    // mode picked in the menu: 10 reset progress, 13 career, 15 free ride, 16 ranking
    public static int mode()
    {
        return mode;
    }

    public static void setMode(int newMode)
    {
        mode = newMode;
    }

    // option ids: 3 sound (0 on), 4 text direction (1 right to left), 11 free-ride car (3..5)
    public static int option(int id)
    {
        return id >= 0 && id < options.length ? options[id] : 0;
    }

    public static void setOption(int id, int value)
    {
        if (id >= 0 && id < options.length) {
            options[id] = value;
        }
    }

    // starting value of an option
    public static void initOption(int id, int value)
    {
        setOption(id, value);
    }

    // screen shown: 0 menu, 1 game, 2 high scores, 4 exit, 3 and 6 keep the current one
    public static int screen()
    {
        return screen;
    }

    public static void showScreen(int newScreen)
    {
        screen = newScreen;
    }

    // Stream over the first record of store name; throws when the store or the record is missing.
    public static DataInputStream readRecord(String name) throws Exception
    {
        closeRecord();
        store = RecordStore.openRecordStore(name, false);
        try {
            byte[] data = store.getRecord(firstRecord());
            return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
        } catch (Exception error) {
            closeRecord();
            throw error;
        }
    }

    // Stream whose bytes become the single record of store name at closeRecord().
    public static DataOutputStream writeRecord(String name)
    {
        closeRecord();
        writeName = name;
        written = new ByteArrayOutputStream();
        return new DataOutputStream(written);
    }

    // Ends the open read or write; a write is stored now. Failures are dropped.
    public static void closeRecord()
    {
        try {
            if (written != null) {
                byte[] data = written.toByteArray();
                store = RecordStore.openRecordStore(writeName, true);
                if (store.getNumRecords() > 0) {
                    store.setRecord(firstRecord(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception ignored) {
        } finally {
            written = null;
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
                store = null;
            }
        }
    }

    private static int firstRecord() throws Exception
    {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            return records.nextRecordId();
        } finally {
            records.destroy();
        }
    }
}
