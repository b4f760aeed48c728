/*
 * Exercises the Yunyue scale actions against Robolectric's shadow Bluetooth adapter and device.
 * After a request, found() answers the LE scan with the scale's address. link() then gives the
 * newest GATT connection the scale's service, with one notify and one write characteristic, and
 * reports the link as up. send() plays a notification from the scale, and assertWritten() checks
 * the bytes last written back. Three callbacks collect the state, weight and all-data results, and
 * each list grows over a test.
 */
package com.belvivia.phonegap;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static com.chronocloud.ryfibluetoothlibrary.BluetoothOpration.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;

import cn.truedata.light.Page;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YunyueTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice dev = adapter.getRemoteDevice("C0:11:22:33:44:55");
    private Page page;
    /**
     * Callback ids, one for each result stream, read back with page.results.
     */
    private String state, weight, all;

    private String exec(String action, String args) {
        return page.exec("Yunyue", action, args);
    }

    @Before
    public void start() {
        page = new Page();
        state = exec("registStateCallback", "[]");
        weight = exec("registWeightCallback", "[]");
        all = exec("registAllDataCallback", "[]");
    }

    private void request() {
        assertEquals(asList("OK OK"), page.results(exec("startRequestWeight", "[]")));
    }

    private void found() {
        // Hands the scan callback the device at signal -60 with an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(dev, -60, new byte[0]);
    }

    /** The scale answers the latest connectGatt: its service, then the link. */
    private BluetoothGatt link() {
        List<BluetoothGatt> gatts = shadowOf(dev).getBluetoothGatts();
        // The newest gatt is used because a repeated request opens another connection to the same
        // device, as the second test counts.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService svc = new BluetoothGattService(SERVICE, 0);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY, PROPERTY_NOTIFY, 0);
        n.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(n);
        svc.addCharacteristic(new BluetoothGattCharacteristic(WRITE, PROPERTY_WRITE, PERMISSION_WRITE));
        // The service and notification permission are set up before the connection is reported, so
        // they are already in place when the link comes up.
        shadowOf(gatt).allowCharacteristicNotification(n);
        shadowOf(gatt).addDiscoverableService(svc);
        shadowOf(gatt).notifyConnection(dev.getAddress());
        return gatt;
    }

    private void send(BluetoothGatt gatt, int... bytes) {
        byte[] v = new byte[bytes.length];
        // Each int is cut to its low byte, so values above 127 such as 0xC1 can be passed without
        // casts.
        for (int i = 0; i < v.length; i++) v[i] = (byte) bytes[i];
        BluetoothGattCharacteristic ch = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        ch.setValue(v);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
    }

    private void assertWritten(BluetoothGatt gatt, int... bytes) {
        byte[] v = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(bytes.length, v.length);
        // Masking with 0xFF turns the signed bytes back into 0 to 255 so they compare equal to the
        // ints given.
        for (int i = 0; i < v.length; i++) assertEquals(bytes[i], v[i] & 0xFF);
    }

    @Test
    public void aRequestFindsTheScaleWeighsAndSendsTheUserDataAndItsAnswer() throws Exception {
        assertEquals(asList("OK OK"), page.results(exec("initService", "[]")));
        assertEquals(asList("OK OK"), page.results(exec("setUserDataP9", "[\"175\",\"28\",\"1\"]")));
        request();
        found();
        // Finding the scale leaves no scan running.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothGatt gatt = link();
        assertEquals(asList("OK 0", "OK 1", "OK 2", "OK 3", "OK 4"), page.results(state));

        send(gatt, 0xA1, 1, 0x02, 0xC1);
        assertEquals(asList("OK {\"weight\":70.5}"), page.results(weight));
        // The bytes written after the weight carry the user data set above, 175, 28 and 1, after
        // 0xB1 and 9.
        assertWritten(gatt, 0xB1, 9, 175, 28, 1);

        send(gatt, 0xB2, 2, 0xC1, 0, 0xDF, 2, 0x0D, 1, 0x5F, 0, 0x1D, 6, 0x0E, 0, 0xB8, 7, 30);
        assertEquals(asList("OK 4", "OK 5"), page.results(state).subList(5, 7));
        String data = page.results(all).get(0);
        // "tmie" must lie within a minute of now; it is then cut out so the rest can be compared
        // exactly.
        assertTrue(Math.abs(new JSONObject(data.substring(3)).getLong("tmie") - System.currentTimeMillis()) < 60000);
        assertEquals("OK {\"weight\":70.5,\"bf\":22.3,\"water\":52.5,\"muscle\":35.1,\"bone\":2.9,\"bmr\":1550,"
                + "\"sfat\":18.4,\"infat\":7,\"bodyage\":30}", data.replaceFirst("\"tmie\":\\d+,", ""));
    }

    @Test
    public void aSecondRequestReconnectsWithoutScanningAndConnectStopClosesTheLink() {
        request();
        found();
        link();
        request();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        List<BluetoothGatt> gatts = shadowOf(dev).getBluetoothGatts();
        // The second request reconnects to the known device without scanning and closes the first
        // gatt.
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        link();
        assertEquals(asList("OK OK"), page.results(exec("connectStop", "[]")));
        assertTrue(shadowOf(gatts.get(1)).isClosed());
        // The state list covers both links and the stop, in the order they happened.
        assertEquals(asList("OK 1", "OK 2", "OK 3", "OK 4", "OK 1", "OK 6", "OK 3", "OK 4", "OK 6"), page.results(state));
    }

    @Test
    public void bluetoothOffAtTheRequestReports40() {
        // Bluetooth is off before the request, so no scan starts and 40 is the only state sent.
        shadowOf(adapter).setEnabled(false);
        request();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(asList("OK 40"), page.results(state));
    }

    @Test
    public void withoutUserDataTheScaleGetsTheDefaults() {
        request();
        found();
        BluetoothGatt gatt = link();
        send(gatt, 0xA1, 0, 0x02, 0x58);
        assertEquals(asList("OK {\"weight\":60}"), page.results(weight));
        // Without setUserDataP9, the written bytes carry 160, 30 and 1 where the first test's
        // carried 175, 28 and 1.
        assertWritten(gatt, 0xB1, 9, 160, 30, 1);
    }

    @Test
    public void aLinkTheScaleDropsReports6Or40WithBluetoothOff() {
        request();
        found();
        shadowOf(link()).notifyDisconnection(dev.getAddress());
        // A link the scale drops has its gatt closed.
        assertTrue(shadowOf(shadowOf(dev).getBluetoothGatts().get(0)).isClosed());
        request();
        BluetoothGatt gatt = link();
        shadowOf(adapter).setEnabled(false);
        shadowOf(gatt).notifyDisconnection(dev.getAddress());
        assertTrue(shadowOf(gatt).isClosed());
        // subList(4, 9) skips the four states from the first link's setup.
        assertEquals(asList("OK 6", "OK 1", "OK 3", "OK 4", "OK 40"), page.results(state).subList(4, 9));
    }
}
