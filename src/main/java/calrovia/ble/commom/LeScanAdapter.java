/*
 * Forwards each LE scan result to the controller's listener as a device name and address, dropping
 * the RSSI and the scan record.
 */
package calrovia.ble.commom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * 系统扫描回调适配器
 */

class LeScanAdapter implements BluetoothAdapter.LeScanCallback {
	final  BleController controller;
	
	LeScanAdapter(BleController controller)
    {
		this.controller = controller;
    }
	
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		
		// Called for each received advertisement, so the same device can be reported many times.
		// getName may return null.
		controller.listener.onDeviceFound(device.getName(), device.getAddress());
		
		
	}
}
