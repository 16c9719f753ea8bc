/*
 * Runs a series of adds, a rename and a delete on Receivers against the Robolectric application.
 * It then compares the in-memory list with what a fresh instance loads through getAllReceivers.
 * Rename and delete take positions in the current list.
 */
package com.alnenix.hpchydraulics.receivers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theXmlFileKeepsAddsRenamesAndDeletesInOrderForTheNextStart() {
        Receivers receivers = new Receivers();
        // The stored list starts empty in this test's application.
        assertEquals("", stored(app));
        receivers.addReceiver("Camper", "AA:BB:CC:DD:EE:01", app);
        receivers.addReceiver("Trailer", "AA:BB:CC:DD:EE:02", app);
        receivers.addReceiver("Boat", "AA:BB:CC:DD:EE:03", app);
        receivers.updateReceiverName("Van", 1, app);
        // Trace: after the adds the list is [Camper, Trailer, Boat]. Renaming index 1 turns
        // Trailer into Van and keeps its address, and deleting index 0 drops Camper. Horsebox is
        // then appended after Boat.
        receivers.deleteReceiver(0, app);
        receivers.addReceiver("Horsebox", "AA:BB:CC:DD:EE:04", app);

        String expected = "Van AA:BB:CC:DD:EE:02, Boat AA:BB:CC:DD:EE:03, Horsebox AA:BB:CC:DD:EE:04";
        assertEquals(expected, describe(receivers));
        assertEquals(expected, stored(app));
    }

    /** What a freshly started app reads from the file: "name address, ..." in order. */
    public static String stored(Context context) {
        // A new instance holds only what it loads, so this shows what was written rather than what
        // the first instance keeps in memory.
        Receivers restarted = new Receivers();
        restarted.getAllReceivers(context);
        return describe(restarted);
    }

    /**
     * Format: "name address" per receiver, joined by ", "; an empty list gives "".
     */
    private static String describe(Receivers receivers) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < receivers.getReceiverCount(); i++) {
            b.append(i > 0 ? ", " : "").append(receivers.getReceiver(i).getDeviceName()).append(' ')
                    .append(receivers.getReceiver(i).getDeviceAddress());
        }
        return b.toString();
    }
}
