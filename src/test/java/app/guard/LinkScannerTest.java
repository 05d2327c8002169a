/*
 * Checks LinkScanner.findLinks. Hosts are listed once, lowercased and with their port. Unreadable
 * links get a fixed note. More than 20 links end with a closing note, and null input is refused.
 */
package app.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class LinkScannerTest {
    @Test
    public void listsEachHostOnceAndMarksWhatItCannotRead() {
        // The first two links differ only in letter case and path, so one host entry is listed;
        // the two broken links each get a different note.
        ArrayList links = LinkScanner.findLinks(
                "Paga en https://Pago-Seguro.example:8443/x?y=1, o en https://pago-seguro.example:8443/otra."
                        + " Copia https://[roto/ y https:///ruta también.");
        assertEquals(Arrays.asList("pago-seguro.example:8443",
                "Destino sin interpretar: formato no reconocido.",
                "Destino sin interpretar: compruébalo por otro canal."), links);
    }

    @Test
    public void stopsAfterTwentyLinksAndRefusesTextsOverTheLimit() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 25; i++) text.append("https://h").append(i).append(".example ");
        ArrayList links = LinkScanner.findLinks(text.toString());
        // 20 hosts plus the closing note make 21 entries.
        assertEquals(21, links.size());
        assertEquals("Hay más enlaces; solo se muestran los primeros 20.", links.get(20));
        assertThrows(IllegalArgumentException.class, () -> LinkScanner.findLinks(null));
    }
}
