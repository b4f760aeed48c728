/*
 * Callbacks that a BleController reports to: scan results, connection changes, the discovered
 * service tree, and characteristic reads, writes and notifications, each identified by service and
 * characteristic UUID.
 */
package calrovia.ble.commom;

import java.util.UUID;

import calrovia.ble.bean.GattNode;

public interface BleControllerListener {
	void onConnected();

	void onDeviceFound(String deviceName, String macAddress);

	  void onCharacteristicChanged(UUID serviceUUID, UUID characteristUUID, byte[] dataArry);//打开特征值的通知后，返回的数据

	  void onServicesDiscovered(GattNode rootNode);//发现服务

	  void onDisconnected();

	  void onCharacteristicRead(UUID serviceUUID, UUID characteristUUID, byte[] data);

	  void onServiceDiscoverFailed();

	  void onCharacteristicWrite(UUID serviceUUID, UUID characteristUUID, byte[] dataArry);
}
