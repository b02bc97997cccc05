/*
 * Persists the mini-game state as a single record in the "ObrSWGame" record store. save serialises
 * it through saveState and writes record 1. load reads record 1 back and feeds it to loadState.
 * Every failure is silently ignored, so a missing record leaves the state untouched.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

final class Settings
{

    public static boolean hasSavedGame = false;
    public boolean soundDisabled;

    private static void writeRecord(String name, byte[] data)
    {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            // In an empty store the first added record gets ID 1; after that, record 1 is
            // overwritten.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e) {
            try { store.closeRecordStore(); }
            catch (Exception ignored) {}
        }
    }

    private static byte[] readRecord(String name)
    {
        byte[] data = null;
        RecordStore store = null;

        try {
            // Opening with create true means a first run makes an empty store and returns null.
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            try { if (store != null) store.closeRecordStore();
            } catch (Exception ignored) {}
        }
        return data;
    }

    Settings() {
    }
    public final void save() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            
            ObrSW.instance.gameState.saveState(dos);

            Settings.writeRecord("ObrSWGame", out.toByteArray());
            out.close(); dos.close();
        }
        catch (Exception ignored) {}
    }

    public final void load() {
        try {
            byte[] state = Settings.readRecord("ObrSWGame");

            // On a first run the null array makes the stream constructor throw, and the catch
            // absorbs it before loadState is reached.
            ObrSW.instance.gameState.loadState(new DataInputStream(new ByteArrayInputStream(state)));
        }
        catch (Exception ignored) {}
    }
}
