/*
 * Pins down how VpnLine identifies and orders lines. The first test shows equality and hashCode
 * ignore the client-set speed, signal, favorite and order fields but change with host or port, so
 * a line read back from JSON still finds its copy in a list. The second test shows the natural
 * ordering puts favorites first and then follows defaultOrder. A shared Gson builds every line
 * from JSON text.
 */
package cc.dorledex.major.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class VpnLineTest {

    private final Gson gson = new Gson();

    private VpnLine line(String json) {
        return gson.fromJson(json, VpnLine.class);
    }

    /** The selected line comes back from its JSON preference; the list's copy has been pinged and pinned since. */
    @Test
    public void savedSelectionEqualsTheSameServerInTheList() {
        VpnLine inList = line("{\"host\":\"a.example\",\"port\":443,\"mode\":1,\"abroad\":1}");
        // A toJson/fromJson round trip gives a separate object, as a selection restored from a
        // preference would be, taken before the list copy's client fields change.
        VpnLine selected = line(gson.toJson(inList));
        inList.setClientTestSpeed("80P");
        inList.setClientSignal(2);
        inList.setFavorite(1);
        inList.setDefaultOrder(3);

        assertTrue(selected.equals(inList));
        assertEquals(selected.hashCode(), inList.hashCode());
        List<VpnLine> lines = new ArrayList<>();
        lines.add(inList);
        // List.contains goes through equals, which is how a restored selection is found again in a
        // list.
        assertTrue(lines.contains(selected));

        // A different port alone breaks equality; the next assertion shows the same for a
        // different host.
        assertFalse(selected.equals(line("{\"host\":\"a.example\",\"port\":8443}")));
        assertFalse(selected.equals(line("{\"host\":\"b.example\",\"port\":443}")));
    }

    /** Sticking a line moves it to the top; unsticking puts it back at its server order. */
    @Test
    public void stuckLinesSortFirstThenServerOrder() {
        List<VpnLine> lines = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            VpnLine l = line("{\"host\":\"h" + i + "\",\"port\":1}");
            l.setDefaultOrder(i);
            lines.add(l);
        }
        VpnLine third = lines.get(2);
        third.setFavorite(1);
        // Example: orders 1, 2 and 3 with h3 marked favorite sort as h3, h1, h2.
        Collections.sort(lines);
        assertEquals("h3", lines.get(0).getHost());
        assertEquals("h1", lines.get(1).getHost());

        third.setFavorite(0);
        Collections.sort(lines);
        // With the favorite flag cleared, h3's defaultOrder of 3 puts it last again.
        assertEquals("h3", lines.get(2).getHost());
    }
}
