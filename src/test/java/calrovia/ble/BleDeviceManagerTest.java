/*
 * Records every DeviceManagerCallback call in got, every characteristic write the app makes in
 * writes and each link it opens in gatts, the test itself being the callback. device() gives a
 * shadowed BluetoothDevice whose connection interceptor builds each link's services and wraps the
 * app's GATT callback in Later, so callbacks reach the app only when the main looper is idled.
 * until() idles and polls; open() and finish() frame a session, send() plays one notification from
 * the device.
 */
package calrovia.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import calrovia.ble.bean.*;
import calrovia.ble.commom.*;

import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives calrovia.ble as Lexin does; the test plays the devices, GATT callbacks come later as on Android. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceManagerTest implements DeviceManagerCallback {
    /**
     * The device information characteristics in the order the pairing test compares them:
     * manufacturer name, model number, serial number, hardware, firmware and software revision;
     * each link gives them the value "v" plus the id.
     */
    static final String[] INFO = {"2a29", "2a24", "2a25", "2a27", "2a26", "2a28"};
    /**
     * One entry per callback, in arrival order; a pairing result adds two, the info then the
     * status.
     */
    final List<Object> got = new Vector<>();
    /**
     * Copies, so a later setValue on the same characteristic cannot change a recorded write.
     */
    final List<byte[]> writes = new Vector<>();
    /**
     * Index n is the app's nth connectGatt in this test, counting from 0.
     */
    final List<BluetoothGatt> gatts = new Vector<>();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BleDeviceManager m;
    /**
     * The 2902 descriptor of the last indicating characteristic; a value written to it by the app
     * is what open() waits for. Volatile because the interceptor writes it and the polling loop
     * reads it.
     */
    volatile BluetoothGattDescriptor lastIndicate;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        m = BleDeviceManager.getInstance();
        assertTrue(m.initialize(RuntimeEnvironment.getApplication(), this));
    }

    @Test
    public void scanReportsOnlyEnabledCodesWithAnAcceptedAction() {
        m.addScanDeviceType(DeviceType.WEIGHT_SCALE);
        m.setScanBroadCastType(BroadCastType.NORMAL);
        assertTrue(m.startScanning());
        BluetoothAdapter.LeScanCallback cb = shadowOf(adapter).getSingleLeScanCallback();
        // "0101A0" starts with '0', a normal broadcast of the enabled weight-scale code, so it
        // alone is reported; "1101A0" starts with '1', a pairing broadcast that NORMAL rejects;
        // "0406A0" has the accepted '0' but a code not enabled.
        cb.onLeScan(device("C0:00:00:00:00:01", "0101A0", null, 0), -50, new byte[0]);
        cb.onLeScan(device("C0:00:00:00:00:02", "1101A0", null, 0), -50, new byte[0]);
        cb.onLeScan(device("C0:00:00:00:00:03", "0406A0", null, 0), -50, new byte[0]);
        assertEquals(1, got.size());
        LSDeviceInfo info = (LSDeviceInfo) got.get(0);
        assertEquals(DeviceType.WEIGHT_SCALE, info.getDeviceType());
        assertEquals("C0:00:00:00:00:01", info.getDeviceAddress());
    }

    @Test
    public void pairingAnswersThePasswordWritesTheUserAndReportsTheDeviceInformation() throws Exception {
        WeightUserInfo user = new WeightUserInfo();
        user.setProductUserNumber((short) 3);
        user.setSex((byte) 2);
        user.setAge((byte) 30);
        user.setHeight(1.75f);
        user.setAthleteActivityLevel((short) 2);
        user.setGoalWeight(60.5f);
        user.setWaistline(75.5f);
        assertTrue(m.setUserInfo(user));
        LSDeviceInfo info = info("C0:00:00:00:00:04", "7802", 0);
        assertTrue(m.toPairDevice(info));
        BluetoothGatt g = open(0);
        // The password 01 02 03 04 comes after 0xA0 and the random 05 06 07 08 after 0xA1, both on
        // 8a82.
        send(g, "7802", "8a82", 0xA0, 1, 2, 3, 4);
        send(g, "7802", "8a82", 0xA1, 5, 6, 7, 8);
        finish(g, 2);
        assertEquals(0, got.get(1));
        assertSame(info, got.get(0));
        for (int i = 0; i < INFO.length; i++) assertEquals("v" + INFO[i], new String[] {info.getManufactureName(),
                info.getModelNumber(), info.getDeviceSn(), info.getHardwareVersion(), info.getFirmwareVersion(),
                info.getSoftwareVersion()}[i]);
        assertEquals("01020304", info.getPassword());
        assertEquals(0x21, writes.get(0)[0]);
        assertEquals(info.getBroadcastID(), String.format("%02X%02X%02X%02X",
                writes.get(0)[1], writes.get(0)[2], writes.get(0)[3], writes.get(0)[4]));
        // The answer XORs password and random byte by byte: 1^5=4, 2^6=4, 3^7=4, 4^8=12.
        assertArrayEquals(b(0x20, 1 ^ 5, 2 ^ 6, 3 ^ 7, 4 ^ 8), writes.get(1));
        assertUtcNow(writes.get(2));
        // The user record carries the set values in the packet encodings: height 1.75 as SFLOAT
        // 175e-2 (AF E0), goal weight 60.5 as FLOAT 605e-1 (5D 02 00 FF), waistline 75.5 as SFLOAT
        // 755e-1 (F3 F2).
        assertArrayEquals(b(0x51, 0xFF, 3, 2, 30, 0xAF, 0xE0, 2, 0, 0x5D, 2, 0, 0xFF, 0xF3, 0xF2), writes.get(3));
    }

    @Test
    public void pairingFailsWithoutTheTypeServiceOrWhenTheLinkDrops() throws Exception {
        // A null type gives a link with device information only; the pairing result is -1.
        assertTrue(m.toPairDevice(info("C0:00:00:00:00:05", null, 0)));
        shadowOf(gatts.get(0)).notifyConnection("C0:00:00:00:00:05");
        until(() -> got.size() == 2);
        assertEquals(-1, got.get(1));
        // a drop before discovery is retried on a new link; a drop after it fails the pairing
        assertTrue(m.toPairDevice(info("C0:00:00:00:00:06", "7802", 2)));
        shadowOf(gatts.get(1)).notifyConnection("C0:00:00:00:00:06");
        until(() -> true);
        gatts.get(1).disconnect();
        open(2).disconnect();
        until(() -> got.size() == 4);
        assertEquals(-1, got.get(3));
    }

    @Test
    public void uploadAnswersTheRandomAndReportsEachMeasurementOnce() throws Exception {
        LSDeviceInfo info = info("C0:00:00:00:00:07", "7802", 0);
        // Stands for the password kept from pairing; the upload answer below is it XORed with the
        // random.
        info.password = b(1, 2, 3, 4);
        assertTrue(m.getDeviceMeasurementData(info));
        BluetoothGatt g = open(0);
        send(g, "7802", "8a82", 0xA1, 5, 6, 7, 8);
        until(() -> writes.size() == 3);
        assertArrayEquals(b(0x20, 1 ^ 5, 2 ^ 6, 3 ^ 7, 4 ^ 8), writes.get(0));
        assertUtcNow(writes.get(1));
        assertArrayEquals(b(0x22), writes.get(2));
        // Flags 3: time stamp and user number, unit kg, no second packet. Weight 5D 02 00 FF is
        // 605e-1 = 60.5; year DF 07 is 2015, then June 1, 08:30:00, user 2. Sent twice, it is
        // reported once.
        byte[] one = b(3, 0x5D, 2, 0, 0xFF, 0xDF, 7, 6, 1, 8, 30, 0, 2);
        send(g, "7802", "8a21", one);
        send(g, "7802", "8a21", one);
        // Flags 0x14: bit 2 gives unit 1 (lb), bit 4 waits for a second packet; no time stamp or
        // user. Weight 39 1C 00 FE is 7225e-2 = 72.25.
        send(g, "7802", "8a21", 0x14, 0x39, 0x1C, 0, 0xFE);
        // The second packet: 05 00 00 02 is 5e2 = 500, C5 12 00 FF is 4805e-1 = 480.5, D5 F0 is
        // 213e-1 = 21.3; merged with the first, flag 0.
        send(g, "7802", "8a22", 0, 5, 0, 0, 2, 0xC5, 0x12, 0, 0xFF, 0xD5, 0xF0);
        finish(g, 3);
        WeightData w = (WeightData) got.get(0);
        assertEquals(60.5, w.getWeight(), 0);
        assertEquals("2015-06-01 08:30:00", w.getDate());
        assertEquals(2, w.getUserNo());
        w = (WeightData) got.get(1);
        assertEquals(0, w.getFlag());
        assertEquals(72.25, w.getWeight(), 0);
        assertEquals(WeightUserInfo.UNIT_LB, w.getDeviceSelectedUnit());
        assertEquals(500, w.getResistance_1(), 0);
        assertEquals(480.5, w.getResistance_2(), 0);
        assertEquals(21.3, w.getPbf(), 1e-9);
        assertEquals("finish 0", got.get(2));
    }

    @Test
    public void pedometerUploadReportsItsRecord() throws Exception {
        assertTrue(m.getDeviceMeasurementData(info("C0:00:00:00:00:08", "7801", 0)));
        BluetoothGatt g = open(0);
        send(g, "7801", "8a82", 0xA1, 5, 6, 7, 8);
        until(() -> writes.size() == 3);
        // Flags 0, so the date is the arrival time and the user 0. Walk D2 04 00 = 1234, run 38 00
        // 00 = 56, exercise amount 19 F0 = 2.5, calories 78 03 00 FF = 88.8, then 30 min, DC 05 =
        // 1500 m, battery 80, sleep 1, intensity 2.
        send(g, "7801", "8a82", 0, 0xD2, 4, 0, 56, 0, 0, 0x19, 0xF0, 0x78, 3, 0, 0xFF, 30, 0, 0xDC, 5, 80, 1, 2);
        finish(g, 2);
        PedometerData p = (PedometerData) got.get(0);
        assertEquals(1234, p.getWalkSteps());
        assertEquals(56, p.getRunSteps());
        assertEquals(2.5, p.getExamount(), 0);
        assertEquals(88.8, p.getCalories(), 1e-9);
        assertEquals(30, p.getExerciseTime());
        assertEquals(1500, p.getDistance());
        assertEquals(80, p.getBattery());
        assertEquals(1, p.getSleepStatus());
        assertEquals(2, p.getIntensityLevel());
        assertEquals("finish 0", got.get(1));
    }

    @Test
    public void userValuesRoundToTheFieldAndKeepTheirSignAndLoneSecondWeightPacketsMergeToNull() {
        WeightUserInfo user = new WeightUserInfo();
        // -0.5 is mantissa -5, exponent -1: the 12-bit 0xFFB under exponent 0xF gives FB FF.
        user.setHeight(-0.5f);
        // The float is 123456792; 24 bits allow 8388605, so it rounds to 12345679e1, then
        // 1234568e2 = 0x12D688, bytes 88 D6 12 02.
        user.setGoalWeight(123456789f);
        // 2046 exceeds the 12-bit limit 2045, so it becomes 205e1: CD 10.
        user.setWaistline(2046f);
        byte[] u = user.getBytes();
        assertArrayEquals(b(0xFB, 0xFF), new byte[] {u[5], u[6]});
        assertArrayEquals(b(0x88, 0xD6, 0x12, 2, 0xCD, 0x10), java.util.Arrays.copyOfRange(u, 9, 15));
        byte[] second = b(0, 5, 0, 0, 2, 5, 0, 0, 2, 0xD5, 0xF0);
        assertNull(ByteUtils.mergeWeight(null, second));
        // A first packet with flags 0 expects no second, so merging gives null, as with no first
        // packet.
        assertNull(ByteUtils.mergeWeight(ByteUtils.parseWeight(b(0, 0x5D, 2, 0, 0xFF)), second));
    }

    @Test
    public void controllerCallsBeforeDiscoveryFindNoCharacteristic() {
        BleController c = new BleController(RuntimeEnvironment.getApplication());
        // Nothing has been discovered yet, so the read finds no characteristic and returns false.
        assertTrue(c.connect("C0:00:00:00:00:09"));
        assertFalse(c.readCharacteristic(u("180a"), u("2a29")));
    }

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /** Command 02 followed by the test's clock in UTC seconds, low byte first, within a minute. */
    static void assertUtcNow(byte[] w) {
        assertEquals(5, w.length);
        assertEquals(2, w[0]);
        long t = java.nio.ByteBuffer.wrap(w, 1, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        assertEquals(System.currentTimeMillis() / 1000, t, 60);
    }

    static UUID u(String s) {
        // Expands a 16-bit id into the Bluetooth base UUID.
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    static void until(BooleanSupplier c) throws InterruptedException {
        // Each pass idles the main looper, running the callbacks Later posted, then checks; after
        // 20 s it fails. until(() -> true) runs what is pending once.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    LSDeviceInfo info(String addr, String type, int bare) {
        device(addr, "0101A0", type, bare);
        LSDeviceInfo info = new LSDeviceInfo();
        info.setDeviceAddress(addr);
        // Only "7801" gives a pedometer; any other type, null too, a weight scale.
        info.setDeviceType("7801".equals(type) ? DeviceType.PEDOMETER : DeviceType.WEIGHT_SCALE);
        return info;
    }

    /** A device whose links, but those numbered below {@code bare}, offer device information and the type's service. */
    BluetoothDevice device(String addr, String name, String type, int bare) {
        BluetoothDevice d = adapter.getRemoteDevice(addr);
        shadowOf(d).setName(name);
        // Runs for every connectGatt on this device, before the link is added to gatts, so
        // gatts.size() is this link's number.
        shadowOf(d).setGattConnectionInterceptor(g -> {
            shadowOf(g).setGattCallback(new Later(shadowOf(g).getGattCallback()));
            if (gatts.size() >= bare) {
                BluetoothGattService s = new BluetoothGattService(u("180a"), 0);
                for (String c : INFO) characteristic(s, c, 2).setValue("v" + c);
                characteristic(s, "2a2a", 0); // last, and not readable: the reads end before it
                shadowOf(g).addDiscoverableService(s);
                if (type != null) {
                    s = new BluetoothGattService(u(type), 0);
                    // Android's property bits: 8 write for the command channel, 0x20 indicate for
                    // the three with a 2902 descriptor, 2 read for the information.
                    characteristic(s, "8a81", 8);
                    for (String c : new String[] {"8a82", "8a21", "8a22"}) {
                        BluetoothGattDescriptor desc = new BluetoothGattDescriptor(u("2902"), 0);
                        characteristic(s, c, 0x20).addDescriptor(desc);
                        lastIndicate = desc;
                    }
                    shadowOf(g).addDiscoverableService(s);
                }
            }
            gatts.add(g);
        });
        return d;
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService s, String id, int props) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u(id), props, 0);
        s.addCharacteristic(c);
        return c;
    }

    /** Connects link n and waits until the app has read the device information and turned indications on. */
    BluetoothGatt open(int n) throws InterruptedException {
        until(() -> gatts.size() > n);
        BluetoothGatt g = gatts.get(n);
        shadowOf(g).notifyConnection(g.getDevice().getAddress());
        until(() -> lastIndicate.getValue() != null);
        Thread.sleep(400);
        return g;
    }

    void send(BluetoothGatt g, String svc, String ch, int... v) throws InterruptedException {
        send(g, svc, ch, b(v));
    }

    void send(BluetoothGatt g, String svc, String ch, byte[] v) throws InterruptedException {
        BluetoothGattCharacteristic c = g.getService(u(svc)).getCharacteristic(u(ch));
        c.setValue(v);
        // The shadow returns the Later wrapper, so the app handles the change on the main looper,
        // which the until below runs.
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, c);
        until(() -> true);
    }

    /** Waits for the app's disconnect command, drops the link and waits for n results. */
    void finish(BluetoothGatt g, int n) throws InterruptedException {
        until(() -> writes.size() > 0 && writes.get(writes.size() - 1)[0] == 0x22);
        Thread.sleep(100);
        g.disconnect();
        until(() -> got.size() == n);
        // The pause and idle let any extra callback arrive, so the final count catches a duplicate
        // report.
        Thread.sleep(100);
        until(() -> true);
        assertEquals(n, got.size());
    }

    /** Hands each GATT callback on to the app's later, on the main looper, as Android does. */
    class Later extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final Handler h = new Handler(Looper.getMainLooper());

        Later(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int s, int n) {
            h.post(() -> app.onConnectionStateChange(g, s, n));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int s) {
            h.post(() -> app.onServicesDiscovered(g, s));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            h.post(() -> app.onCharacteristicRead(g, c, s));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            // Recorded when the write completes, before the app's own callback runs.
            writes.add(c.getValue().clone());
            h.post(() -> app.onCharacteristicWrite(g, c, s));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            h.post(() -> app.onCharacteristicChanged(g, c));
        }
    }

    public void onDiscoverDevice(LSDeviceInfo i) { got.add(i); }
    /**
     * Two entries: the same info object, then the status, 0 on success and -1 on failure as the
     * tests expect.
     */
    public void onPairedResults(LSDeviceInfo i, int status) { got.add(i); got.add(status); }
    public void onReceivePedometerMeasurementData(PedometerData d) { got.add(d); }
    public void onReceiveWeightMeasurementData(WeightData d) { got.add(d); }
    public void onReceiveKitchenScaleMeasurementData(KitchenScaleData d) { got.add(d); }
    public void onReceiveHeightMeasurementData(HeightData d) { got.add(d); }
    public void onReceiveBloodPressureMeasurementData(BloodPressureData d) { got.add(d); }
    public void onReceiveDataFinish(int action) { got.add("finish " + action); }
}
