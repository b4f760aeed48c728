/*
 * Plays scale and pedometer devices against the Lexin plugin under Robolectric. Each fake device
 * builds its GATT services when the app connects, and a Link relays the device's callbacks to the
 * app's on the main looper while recording what the app writes. Helpers run the pairing and upload
 * handshakes by waiting on those records. The tests then compare the state codes, pair info, saved
 * preferences and measurement JSON that the plugin reports through the callbacks registered before
 * each test. Waiting is done by polling with a timeout, because the plugin finishes its work later
 * than the calls that start it.
 */
package com.belvivia.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import cn.truedata.light.Page;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import lexin.MathTools;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LexinTest {
    /**
     * GATT service ids of the two device types; device() and upload() use them as the type
     * service, and send() looks up characteristics under them.
     */
    static final int SCALE = 0x7802, PEDOMETER = 0x7801;
    final Context app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    Page page;
    /**
     * Callback ids returned by the four regist calls in start(), used to read each stream of
     * results.
     */
    String state, weight, steps, pairInfo;
    /**
     * Set in the connection interceptor when the app connects, and left null if it never does. It
     * is volatile because until() polls it.
     */
    volatile Link link;

    static UUID u(int id) {
        // Places a 16-bit id in the Bluetooth base UUID; for example, u(0x2902) gives
        // 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /** One GATT link the test plays: each callback reaches the app's later, on the main looper, as on Android. */
    class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        /**
         * The plugin's own callback, taken before device() installs this Link as the GATT
         * callback.
         */
        final BluetoothGattCallback app;
        /**
         * Copies of every value the app has written, in order. It is copy-on-write so that until()
         * can search it while callbacks append.
         */
        final List<byte[]> writes = new CopyOnWriteArrayList<byte[]>();
        volatile boolean subscribed;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            app = shadowOf(gatt).getGattCallback();
        }

        void later(Runnable r) {
            // The task waits in the main looper's queue until that looper runs it.
            new Handler(Looper.getMainLooper()).post(r);
        }

        @Override public void onConnectionStateChange(final BluetoothGatt g, final int s, final int n) {
            later(() -> app.onConnectionStateChange(g, s, n));
        }

        @Override public void onServicesDiscovered(final BluetoothGatt g, final int s) {
            later(() -> app.onServicesDiscovered(g, s));
        }

        @Override public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int s) {
            later(() -> app.onCharacteristicRead(g, c, s));
        }

        @Override public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int s) {
            // The value is cloned at once because the app writes later commands to the same
            // characteristic, which would overwrite it.
            writes.add(c.getValue().clone());
            later(() -> app.onCharacteristicWrite(g, c, s));
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            // Not passed on to the app; it only sets the flag the handshake helpers wait on, which
            // is true once indications are enabled.
            subscribed = Arrays.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, d.getValue());
        }

        /** The device sends a packet on one of its characteristics. */
        void send(int service, int chr, int... bytes) {
            final BluetoothGattCharacteristic c = gatt.getService(u(service)).getCharacteristic(u(chr));
            final byte[] v = new byte[bytes.length];
            for (int i = 0; i < v.length; i++) v[i] = (byte) bytes[i];
            // Setting the value inside the posted task keeps it from appearing before the app is
            // notified.
            later(() -> { c.setValue(v); app.onCharacteristicChanged(gatt, c); });
        }

        byte[] wrote(int command) {
            // Returns the first write whose command byte matches, or null if none does.
            for (byte[] w : writes) if (w[0] == (byte) command) return w;
            return null;
        }
    }

    /** A device in range: device information, and its type's service with the command and indication characteristics. */
    BluetoothDevice device(final String address, String name, final int type) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        // Runs when the app connects: it builds the services the app will discover, then installs
        // a Link and reports the connection.
        shadowOf(d).setGattConnectionInterceptor(g -> {
            BluetoothGattService info = new BluetoothGattService(u(0x180A), 0), s = new BluetoothGattService(u(type), 0);
            int[] ids = {0x2A29, 0x2A24, 0x2A25, 0x2A27, 0x2A26, 0x2A28};
            String[] values = {"Lexin", "LS202-B", "SN42", "HW1", "FW2", "SW3"};
            // The six device-information values come back in pair info in this order, as pair()
            // checks.
            for (int i = 0; i < ids.length; i++) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u(ids[i]), BluetoothGattCharacteristic.PROPERTY_READ, 0);
                c.setValue(values[i]);
                info.addCharacteristic(c);
            }
            // The command characteristic the app writes to, followed by the indication
            // characteristic whose 2902 descriptor the app writes to subscribe.
            s.addCharacteristic(new BluetoothGattCharacteristic(u(0x8A81), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            BluetoothGattCharacteristic ind = new BluetoothGattCharacteristic(u(0x8A82), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
            ind.addDescriptor(new BluetoothGattDescriptor(u(0x2902), 0));
            s.addCharacteristic(ind);
            // Data characteristics that carry uploaded packets; upload() sends the first packet on
            // 0x8A21 and the next on 0x8A22.
            s.addCharacteristic(new BluetoothGattCharacteristic(u(0x8A21), 0, 0));
            s.addCharacteristic(new BluetoothGattCharacteristic(u(0x8A22), 0, 0));
            shadowOf(g).addDiscoverableService(info);
            shadowOf(g).addDiscoverableService(s);
            // The Link replaces the plugin's callback before the connection is reported, so every
            // later event passes through it.
            link = new Link(g);
            shadowOf(g).setGattCallback(link);
            shadowOf(g).notifyConnection(address);
        });
        return d;
    }

    @Before
    public void start() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        page = new Page();
        // Each regist call returns an id whose results collect every later report of that kind for
        // the whole test.
        state = exec("registStateCallback", "[]");
        weight = exec("registWeightCallback", "[]");
        steps = exec("registPedometerCallback", "[]");
        pairInfo = exec("registPairInfoCallback", "[]");
    }

    String exec(String action, String args) {
        return page.exec("Lexin", action, args);
    }

    void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms, calling page.poll each round, and fails with "timed out" after 20 s.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            page.poll();
        }
    }

    void scan(BluetoothDevice d) {
        // Iterates over a copy, since a callback may stop the scan and change the live list while
        // it runs.
        for (BluetoothAdapter.LeScanCallback c : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
            c.onLeScan(d, -60, new byte[0]);
        }
    }

    /** The device ends the link (after the app's 22, once the app is ready for it). */
    void hangUp() throws InterruptedException {
        // Waits 100 ms after the 0x22 write has been seen, then disconnects.
        Thread.sleep(100);
        link.gatt.disconnect();
    }

    List<String> states(int count) throws InterruptedException {
        // Returns the whole list once at least count states have arrived, so callers compare the
        // full sequence.
        until(() -> page.results(state).size() >= count);
        return page.results(state);
    }

    List<String> ok(int... states) {
        List<String> l = new ArrayList<String>();
        for (int s : states) l.add("OK " + s);
        return l;
    }

    /** startPair [kind] with the device in range, through its whole handshake; returns the pair info. */
    JSONObject pair(int kind, BluetoothDevice d, int type) throws Exception {
        exec("startPair", "[" + kind + "]");
        scan(d);
        until(() -> link.subscribed);
        // The A0 packet carries the pairing password; its last four bytes come back as
        // LEXIN_BT_PAIR_PW, 0A0B0C0D.
        link.send(type, 0x8A82, 0xA0, 0x0A, 0x0B, 0x0C, 0x0D);
        // The app follows A0 with a 0x21 write and A1 with a 0x22 write; each wait makes sure one
        // step is done before the next packet is sent.
        until(() -> link.wrote(0x21) != null);
        link.send(type, 0x8A82, 0xA1, 1, 2, 3, 4);
        until(() -> link.wrote(0x22) != null);
        hangUp();
        until(() -> page.results(pairInfo).size() == 1);
        JSONObject info = new JSONObject(page.results(pairInfo).get(0).substring(3));
        byte[] id = link.wrote(0x21);
        // MUQ is bytes 1 to 4 of the app's 0x21 command in hex; for example, 01 02 03 04 gives
        // 01020304.
        assertEquals(String.format("%02X%02X%02X%02X", id[1], id[2], id[3], id[4]), info.getString("LEXIN_BT_PAIR_MUQ"));
        assertEquals(d.getAddress(), info.getString("LEXIN_BT_PAIR_SDI"));
        assertEquals("0A0B0C0D", info.getString("LEXIN_BT_PAIR_PW"));
        assertEquals(d.getName(), info.getString("LEXIN_BT_PAIR_SN"));
        assertEquals("Lexin LS202-B SN42 HW1 FW2 SW3", info.getString("LEXIN_BT_PAIR_MN") + " " + info.getString("LEXIN_BT_PAIR_SIGNATURE")
                + " " + info.getString("LEXIN_BT_PAIR_DSN") + " " + info.getString("LEXIN_BT_PAIR_HV") + " "
                + info.getString("LEXIN_BT_PAIR_FV") + " " + info.getString("LEXIN_BT_PAIR_SV"));
        return info;
    }

    /** startRequestAll with the paired device in range: the upload handshake, then the device's packets and its drop. */
    void upload(BluetoothDevice d, int type, int chr, int[]... packets) throws InterruptedException {
        exec("startRequestAll", "[]");
        scan(d);
        until(() -> link.subscribed);
        // Unlike pair(), only A1 is sent before waiting for the app's 0x22 write.
        link.send(type, 0x8A82, 0xA1, 5, 6, 7, 8);
        until(() -> link.wrote(0x22) != null);
        // chr++ sends each packet on the next characteristic, so two packets go to 0x8A21 and then
        // 0x8A22.
        for (int[] p : packets) link.send(type, chr++, p);
        hangUp();
    }

    String saved(String key) throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("lexin", Context.MODE_PRIVATE);
        // Each saved entry is JSON, and only its deviceAddress is compared; null means the key was
        // never written.
        return prefs.contains(key) ? new JSONObject(prefs.getString(key, null)).getString("deviceAddress") : null;
    }

    @Test
    public void aScaleIsPairedSavedAndReadWithBodyValuesFromMathTools() throws Exception {
        assertEquals(Arrays.asList("OK OK"), page.results(exec("initService", "[]")));
        // A day.month.year birthday is rejected with ERROR, while year/month/day is accepted.
        assertTrue(page.results(exec("setUserData", "[1.75, 0, 1, \"21.05.1990\"]")).get(0).startsWith("ERROR "));
        assertEquals(Arrays.asList("OK OK"), page.results(exec("setUserData", "[1.75, 0, 1, \"1990/05/21\"]")));
        BluetoothDevice scale = device("C0:11:22:33:44:55", "0101A0", SCALE);

        // Pair kind 1 yields type 101; kind 2 yields 102 in the pedometer test.
        assertEquals(101, pair(1, scale, SCALE).getInt("LEXIN_BT_PAIR_TYPE"));
        // The leading 0 follows initService, which no other test here calls.
        assertEquals(ok(0, 1, 2, 3, 5, 6), states(6));
        assertEquals("C0:11:22:33:44:55", saved("LEXIN_BT_PAIR_WEIGHT"));

        // 72.5 kg with a time stamp (2024-03-15 08:30:00) and user 1, then 512.3 and 520 ohm, 21.5 % fat
        upload(scale, SCALE, 0x8A21, new int[] {0x13, 0xD5, 0x02, 0x00, 0xFF, 0xE8, 0x07, 3, 15, 8, 30, 0, 1},
                new int[] {0x00, 0x03, 0x14, 0x00, 0xFF, 0x08, 0x02, 0x00, 0x00, 0xD7, 0xF0});
        // The upload adds 1, 2, 9, 10 and then 1 again, and scanning resumes after the drop.
        assertEquals(ok(0, 1, 2, 3, 5, 6, 1, 2, 9, 10, 1), states(11));
        assertFalse("scanning again", shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(1, page.results(weight).size());
        JSONObject w = new JSONObject(page.results(weight).get(0).substring(3));
        assertEquals("2024-03-15 08:30:00 1 72.5 512.3 520.0 21.5 0", w.getString("date") + " " + w.getInt("userNo") + " "
                + w.getDouble("weight") + " " + w.getDouble("resistance_1") + " " + w.getDouble("resistance_2") + " "
                + w.getDouble("pbf") + " " + w.getInt("deviceSelectedUnit"));
        // Body values are checked against MathTools with the height in centimetres (1.75 m gives
        // 175) and the first resistance.
        Date birthday = new SimpleDateFormat("yyyy/MM/dd").parse("1990/05/21");
        double fat = MathTools.computeFat(1, 72.5, 175, birthday, 512.3, false);
        assertTrue(fat > 0);
        assertEquals(fat, w.getDouble("fatRatio"), 1e-9);
        assertEquals(MathTools.computeTbw(1, 72.5, 175, birthday, 512.3, false), w.getDouble("waterContent"), 1e-9);
        assertEquals(MathTools.computeMus(1, 72.5, 175, birthday, 512.3, false), w.getDouble("mus"), 1e-9);
        assertEquals(MathTools.computeBone(1, 72.5, 175, birthday, 512.3, false), w.getDouble("boneQuality"), 1e-9);
        assertEquals(MathTools.computeKcal(1, 72.5, 175, birthday, 512.3, false), w.getDouble("metabolism"), 1e-9);
    }

    @Test
    public void aPedometerIsPairedSavedAndRead() throws Exception {
        BluetoothDevice pedometer = device("C0:11:22:33:44:66", "1406A0", PEDOMETER);
        assertEquals(102, pair(2, pedometer, PEDOMETER).getInt("LEXIN_BT_PAIR_TYPE"));
        assertEquals(ok(1, 2, 3, 5, 6), states(5));
        assertEquals("C0:11:22:33:44:66", saved("LEXIN_BT_PAIR_PEDOMETER"));
        // Pairing a pedometer leaves the scale's key unwritten.
        assertNull(saved("LEXIN_BT_PAIR_WEIGHT"));

        // 5000 walk and 1200 run steps, 3.5, 250.5 kcal, 45 min, 3800 m, battery 80, sleep 0, intensity 2, 2024-03-15 20:00:00
        upload(pedometer, PEDOMETER, 0x8A21, new int[] {0x01, 0x88, 0x13, 0, 0xB0, 0x04, 0, 0x23, 0xF0, 0xC9, 0x09, 0, 0xFF,
                45, 0, 0xD8, 0x0E, 80, 0, 2, 0xE8, 0x07, 3, 15, 20, 0, 0});
        // The pedometer upload ends in 11, where the scale's upload ended in 10.
        assertEquals(ok(1, 2, 3, 5, 6, 1, 2, 9, 11, 1), states(10));
        assertEquals(1, page.results(steps).size());
        JSONObject p = new JSONObject(page.results(steps).get(0).substring(3));
        // deviceId is removed before the comparison, so only the measured fields are checked.
        p.remove("deviceId");
        assertEquals("{\"date\":\"2024-03-15 20:00:00\",\"userNo\":0,\"walkSteps\":5000,\"runSteps\":1200,"
                + "\"examount\":3.5,\"calories\":250.5,\"exerciseTime\":45,\"distance\":3800,\"battery\":80,\"sleepStatus\":0,"
                + "\"intensityLevel\":2}", p.toString());
    }

    @Test
    public void aPedometerFoundForAScaleIs103AndADroppedLinkIs4() throws Exception {
        exec("startPair", "[1]");
        scan(device("C0:11:22:33:44:66", "1406A0", PEDOMETER));
        assertEquals(ok(1, 2, 103), states(3));
        // The scan has stopped after 103, so a new startPair is needed below.
        assertTrue("scan stopped", shadowOf(adapter).getLeScanCallbacks().isEmpty());

        exec("startPair", "[1]");
        scan(device("C0:11:22:33:44:55", "0101A0", SCALE));
        until(() -> link.subscribed);
        // Dropping the link right after subscription, before any handshake packet, gives 3 and
        // then 4, with no pair info and nothing saved.
        link.gatt.disconnect();
        assertEquals(ok(1, 2, 103, 1, 2, 3, 4), states(7));
        assertTrue(page.results(pairInfo).isEmpty());
        assertNull(saved("LEXIN_BT_PAIR_WEIGHT"));
    }

    @Test
    public void withNothingPairedAScaleIs7AndAPedometer8AndBluetoothOffIs40() throws Exception {
        exec("startRequestAll", "[]");
        scan(device("C0:11:22:33:44:55", "0101A0", SCALE));
        scan(device("C0:11:22:33:44:66", "0406A0", PEDOMETER));
        assertEquals(ok(1, 2, 7, 2, 8), states(5));
        // link is still null, so the app never connected to either device.
        assertNull(link);

        // With the adapter off, each of the two start calls reports 40 on its own.
        shadowOf(adapter).setEnabled(false);
        exec("startPair", "[1]");
        exec("startRequestAll", "[]");
        assertEquals(ok(1, 2, 7, 2, 8, 40, 40), states(7));
    }
}
