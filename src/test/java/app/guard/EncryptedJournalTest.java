/*
 * Checks EncryptedJournal end to end on Robolectric. Entries must survive into a new instance over
 * the same file, and only the newest 100 of 102 appended are kept. Flipping a single bit in the
 * file must make reading fail.
 */
package app.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.jalnobex.app.MainActivity;

/** The encrypted summary journal: round trip, 100-entry cap, and a tampered file is refused. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedJournalTest {
    @Test
    public void roundTripCapAndTamper() throws Exception {
        testsupport.KeyStoreStandIn.install();
        EncryptedJournal journal = new EncryptedJournal(RuntimeEnvironment.getApplication());
        assertEquals(0, journal.readEntries().length());
        // Entries are made with 0 to 101. The cap drops those made with 0 and 1.
        for (int i = 0; i < 102; i++) journal.appendEntry(MainActivity.createEventJson("revision", i, null));
        EncryptedJournal again = new EncryptedJournal(RuntimeEnvironment.getApplication());
        assertEquals(100, again.readEntries().length());
        JSONObject oldest = again.readEntries().getJSONObject(0);
        // The oldest kept entry is the one made with 2, read back under senales.
        assertEquals(2, oldest.getInt("senales"));
        assertEquals(false, oldest.has("iban_coinciden"));

        // This flips the low bit of byte 20 in place. Reading must then throw rather than return
        // altered entries.
        try (RandomAccessFile raw = new RandomAccessFile(journal.file, "rw")) {
            raw.seek(20);
            int b = raw.read();
            raw.seek(20);
            raw.write(b ^ 1);
        }
        assertThrows(Exception.class, journal::readEntries);
    }
}
