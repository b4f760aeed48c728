/* Replacement for the com.chronocloud ryfi Bluetooth body-scale library, which no registry serves:
 * finds scales with an LE scan and hands every result on. */
package com.chronocloud.ryfibluetoothlibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.chronocloud.ryfibluetoothlibrary.listener.BlueScaleCallBack;

public class BluetoothDeviceOpration {
    private final BluetoothAdapter adapter;
    private BlueScaleCallBack callBack;
    private final BluetoothAdapter.LeScanCallback scan = (device, rssi, record) -> callBack.onLeScan(device, rssi, record);

    public BluetoothDeviceOpration(Activity activity) {
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void startScan(BlueScaleCallBack callBack) {
        this.callBack = callBack;
        adapter.startLeScan(scan);
    }

    public void stopScan() {
        adapter.stopLeScan(scan);
    }
}
