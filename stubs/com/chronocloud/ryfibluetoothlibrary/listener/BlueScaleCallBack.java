/* Replacement for the com.chronocloud ryfi Bluetooth body-scale library, which no registry serves:
 * hears each LE scan result of BluetoothDeviceOpration.startScan. */
package com.chronocloud.ryfibluetoothlibrary.listener;

import android.bluetooth.BluetoothDevice;

public interface BlueScaleCallBack {
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
