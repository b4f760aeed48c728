/* Replacement for the com.chronocloud ryfi Bluetooth body-scale library, which no registry serves:
 * the GATT link to a scale. Its protocol (this replacement's own):
 *   service          0000fff0-0000-1000-8000-00805f9b34fb
 *   notify (scale->) 0000fff1-0000-1000-8000-00805f9b34fb, turned on by setCharacteristicNotification and
 *                    writing 01 00 to its CCC descriptor 00002902-0000-1000-8000-00805f9b34fb
 *   write  (->scale) 0000fff2-0000-1000-8000-00805f9b34fb
 * Multi-byte values are unsigned big-endian; "/10" means tenths.
 *   weight notification: A1 status w(2, kg/10)                               -> onWeight(status, kg)
 *   selectUserScale write: B1 number height(cm) age sex                      (one byte each)
 *   answer notification: B2 weight(2, kg/10) bf(2, %/10) water(2, %/10) muscle(2, %/10) bone(2, kg/10)
 *                        bmr(2, kcal) sfat(2, %/10) infat(1) bodyage(1)      -> onTestDataInfo
 * Events: connected after the CCC write -> onConnectSuccess; link dropped or disconnect() -> onDisconnected. */
package com.chronocloud.ryfibluetoothlibrary;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.chronocloud.ryfibluetoothlibrary.entity.TestDataInfo;
import com.chronocloud.ryfibluetoothlibrary.listener.BluetoothOprationCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothOpration {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Application app;
    private final List<BluetoothOprationCallback> callbacks = new ArrayList<>();
    private Link link;

    public BluetoothOpration(Application app) {
        this.app = app;
    }

    public void addBluetoothOprationCallback(BluetoothOprationCallback callback) {
        callbacks.add(callback);
    }

    public void connect(BluetoothDevice device) {
        Link l = new Link();
        link = l;
        // Callbacks may come inside connectGatt (and each gatt call): they use the gatt they are given.
        l.gatt = device.connectGatt(app, false, l);
    }

    public void disconnect() {
        if (link != null) {
            link.drop();
            link = null;
        }
    }

    public void selectUserScale(String number, String height, String age, String sex) {
        Link l = link;
        if (l == null || l.write == null) return;
        l.write.setValue(new byte[] {(byte) 0xB1, (byte) Integer.parseInt(number), (byte) Integer.parseInt(height),
                (byte) Integer.parseInt(age), (byte) Integer.parseInt(sex)});
        l.gatt.writeCharacteristic(l.write);
    }

    private Intent event(String action, BluetoothGatt gatt) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
    }

    /** One GATT link; once dropped it ignores its gatt's late callbacks. */
    private class Link extends BluetoothGattCallback {
        BluetoothGatt gatt;
        BluetoothGattCharacteristic write;
        boolean dropped;

        void drop() {
            if (dropped) return;
            dropped = true;
            gatt.disconnect();
            gatt.close();
            for (BluetoothOprationCallback c : callbacks) c.onDisconnected(app, event(BluetoothDevice.ACTION_ACL_DISCONNECTED, gatt));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (dropped) return;
            gatt = g;
            if (newState == BluetoothProfile.STATE_CONNECTED) g.discoverServices();
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) drop();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (dropped) return;
            BluetoothGattService s = g.getService(SERVICE);
            if (s == null) {
                drop();
                return;
            }
            write = s.getCharacteristic(WRITE);
            BluetoothGattCharacteristic n = s.getCharacteristic(NOTIFY);
            g.setCharacteristicNotification(n, true);
            BluetoothGattDescriptor d = n.getDescriptor(CCC);
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(d);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (dropped) return;
            for (BluetoothOprationCallback c : callbacks) c.onConnectSuccess(app, event(BluetoothDevice.ACTION_ACL_CONNECTED, g));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            byte[] v = ch.getValue();
            if (dropped || v == null || v.length == 0) return;
            ByteBuffer b = ByteBuffer.wrap(v, 1, v.length - 1);
            if (v[0] == (byte) 0xA1 && v.length >= 4) {
                int status = b.get() & 0xFF;
                double kg = (b.getShort() & 0xFFFF) / 10.0;
                for (BluetoothOprationCallback c : callbacks) c.onWeight(status, kg);
            } else if (v[0] == (byte) 0xB2 && v.length >= 17) {
                TestDataInfo info = new TestDataInfo(System.currentTimeMillis(), tenths(b), tenths(b), tenths(b),
                        tenths(b), tenths(b), b.getShort() & 0xFFFF, tenths(b), b.get() & 0xFF, b.get() & 0xFF);
                for (BluetoothOprationCallback c : callbacks) c.onTestDataInfo(info);
            }
        }
    }

    private static double tenths(ByteBuffer b) {
        return (b.getShort() & 0xFFFF) / 10.0;
    }
}
