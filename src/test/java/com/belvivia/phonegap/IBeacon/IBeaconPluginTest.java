/*
 * Tests the IBeacon plugin against a shadow Bluetooth adapter by feeding hand-built advertisements
 * to the scan callback and advancing the main looper one second per period. After each period,
 * ranging reports the registered beacons heard in it. Monitoring reports an entry and, after ten
 * periods with no beacon heard, an exit. Each report arrives as a result of the exec call that
 * started it.
 */
package com.belvivia.phonegap.IBeacon;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import cn.truedata.light.Page;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IBeaconPluginTest {
    private static final String U1 = "e2c56db5-dffb-48d2-b060-d0f5a71096e0", U2 = "B9407F30-F5F8-466E-AFF9-25556B57FE6D",
            OTHER = "11111111-2222-3333-4444-555555555555";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private Page page;

    @Before
    public void start() {
        shadowOf(adapter).setEnabled(true);
        page = new Page();
    }

    private String exec(String action, String args) {
        return page.exec("IBeacon", action, args);
    }

    /** An iBeacon advertisement, measured power -59 dBm. */
    private static byte[] beacon(String uuid, int major, int minor) {
        UUID u = UUID.fromString(uuid);
        // Lays out 30 bytes: flags, then a manufacturer block with the UUID's two halves, then
        // major and minor as two-byte values, then the measured-power byte. ByteBuffer writes
        // big-endian by default, so major 65535 becomes FF FF.
        return ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) 0xC5).array();
    }

    /** The records are heard at -79 dBm, then a scan period ends. */
    private void period(byte[]... records) {
        for (byte[] r : records) {
            // Every record comes from one address at one signal strength, which is why both
            // beacons in the first period are expected with the same Accuracy.
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("C0:11:22:33:44:55"), -79, r);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private boolean scanning() {
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void callsBeforeTheServiceConnectsRunOnceItDoesAndRangingReportsRegisteredBeaconsOnly() {
        String data = exec("setData", "[\"" + U1 + "\",\"" + U2 + "\"]");
        String range = exec("startRangingIbeaconsInRegion", "[]");
        // Right after both calls nothing is scanning yet; by the time the setData result has been
        // read, scanning has begun.
        assertFalse(scanning());
        assertEquals(asList("OK OK"), page.results(data));
        assertTrue(scanning());

        period(beacon(U1, 1, 2), beacon(OTHER, 3, 4), beacon(U2, 65535, 7));
        // UUIDs come back upper-cased, as U1 shows. OTHER was never registered, so it is absent
        // from the report.
        String u1 = "{\"UUID\":\"" + U1.toUpperCase() + "\",\"Major\":1,\"Minor\":2,\"Accuracy\":10}";
        assertEquals(asList("OK [" + u1 + ",{\"UUID\":\"" + U2 + "\",\"Major\":65535,\"Minor\":7,\"Accuracy\":10}]"),
                page.results(range));

        byte[] notApple = beacon(U1, 1, 2);
        // Changing byte 5, inside the manufacturer identifier, makes the record go unrecognised,
        // so this period and the empty one after it add no result.
        notApple[5] = 0x4D;
        period(beacon(OTHER, 3, 4), notApple);
        period();
        assertEquals(1, page.results(range).size());

        assertEquals(asList("OK OK"), page.results(exec("setData", "[\"" + OTHER + "\"]")));
        // U1's earlier registration still holds after OTHER is set, and U1 heard twice in one
        // period appears only once.
        period(beacon(U1, 1, 2), beacon(U1, 1, 2), beacon(OTHER, 3, 4));
        assertEquals("OK [" + u1 + ",{\"UUID\":\"" + OTHER + "\",\"Major\":3,\"Minor\":4,\"Accuracy\":10}]",
                page.results(range).get(1));

        assertEquals(asList("OK OK"), page.results(exec("stopRangingIbeaconsInRegion", "[]")));
        assertFalse(scanning());
        // After stopping, five more seconds of looper time bring no further results.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(2, page.results(range).size());
    }

    @Test
    public void monitoringReportsTheEntryAndTheExitAfterTenPeriodsWithoutABeacon() {
        String monitor = exec("startMonitoringForRegion", "[]");
        page.poll();
        period();
        assertEquals(0, page.results(monitor).size());
        // Monitoring reacts to OTHER even though no UUIDs were set in this test; after two periods
        // with it, the entry has been reported once.
        period(beacon(OTHER, 1, 1));
        period(beacon(OTHER, 1, 1));
        assertEquals(asList("OK OK"), page.results(monitor));
        for (int i = 0; i < 9; i++) period();
        assertEquals(1, page.results(monitor).size());
        // The tenth period with no beacon heard brings the exit, a second OK.
        period();
        assertEquals(asList("OK OK", "OK OK"), page.results(monitor));

        assertEquals(asList("OK OK"), page.results(exec("stopMonitoringForRegion", "[]")));
        assertFalse(scanning());
    }

    @Test
    public void anUnknownActionIsInvalid() {
        assertEquals(asList("INVALID_ACTION Invalid action"), page.results(exec("startAdvertising", "[]")));
        assertEquals(asList("INVALID_ACTION Invalid action"), page.results(exec("startAdvertising", "[]")));
    }
}
