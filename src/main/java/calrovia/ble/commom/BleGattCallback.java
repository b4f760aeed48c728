/*
 * Receives the platform GATT events for a BleController's connection, updates the controller's
 * shared state and forwards results to its listener. A successful connection starts service
 * discovery, and the result becomes the controller's GattNode tree. BleController checks that tree
 * before each read, write or notification call. A disconnect before discovery is retried up to
 * three times through ReconnectTask on a new thread. Other disconnects and failed statuses are
 * reported as onDisconnected.
 */
package calrovia.ble.commom;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import calrovia.ble.bean.GattLevel;
import calrovia.ble.bean.GattNode;

class BleGattCallback extends BluetoothGattCallback {

	final BleController controller;

	BleGattCallback(BleController controller) {
		this.controller = controller;
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		byte[] arryVal = characteristic.getValue();
		// Only the first byte's two hex digits are logged; the full array is passed to the
		// listener.
		String rxstr=controller.bytesToHexString(arryVal);
		Log.d(controller.tag +1, "特征改变changed byte data="+rxstr);
		
		UUID charUiid = characteristic.getUuid();
		UUID ussid = characteristic.getService().getUuid();
		controller.listener.onCharacteristicChanged(ussid, charUiid, arryVal);
		

	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// 验证状态是否正常
		if (status == BluetoothGatt.GATT_SUCCESS) {
			byte[] arryVal = characteristic.getValue();
			String rxstr=controller.bytesToHexString(arryVal);
			Log.d(controller.tag +1, "特征read 设备信息="+rxstr);
			
			UUID charUiid = characteristic.getUuid();
			UUID ussid = characteristic.getService().getUuid();
			controller.listener.onCharacteristicRead(ussid, charUiid, arryVal);
		} else {
			Log.v(controller.tag + 1, "CharacteristicRead 读取数据失败: " + status);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// This runs whatever the status is, so the listener also sees failed writes, along with
		// the value that was set.
		byte[] arryVal = characteristic.getValue();
		String rxstr=controller.bytesToHexString(arryVal);
		Log.d(controller.tag +1, "特征写finish byte data="+rxstr);
		
		UUID charUiid = characteristic.getUuid();
		UUID ussid = characteristic.getService().getUuid();
		controller.listener.onCharacteristicWrite(ussid, charUiid, arryVal);

	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		Log.d(controller.tag + 1, "连接状态改变   标记：" + status + "新状态" + newState + "   设备名称：" + gatt.getDevice().getName());
		// A failed status is reported as a disconnect at once and skips the retry path below.
		if (status != BluetoothGatt.GATT_SUCCESS) {

			Log.d(controller.tag + 1, "连接失败");
			controller.listener.onDisconnected();
			return;
		}
		// 连接成功后开始发现服务
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			controller.listener.onConnected();
			// servicesDiscovered prevents a second discovery if the stack reports connected again
			// after a successful one.
			if (!controller.servicesDiscovered) {
				controller.gatt.discoverServices();
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.d(controller.tag + 1, "设备断开连接");
			// 服务尚未发现时断开，最多重试连接3次
			if (controller.autoReconnect && !controller.servicesDiscovered && controller.reconnectAttempts < 3) {
				controller.reconnectAttempts++;
				controller.gatt.disconnect();
				controller.gatt.close();
				new Thread(new ReconnectTask(this)).start();
			} else {
				controller.listener.onDisconnected();
			}

		}

	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.d(controller.tag + 1, "发现gatt服务 ");
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Set before the tree is built, so later disconnects skip the retry path.
			controller.servicesDiscovered = true;
			ArrayList<GattNode> serviceList = new ArrayList<GattNode>();
			for (BluetoothGattService service : gatt.getServices()) {
				GattNode serviceNode = new GattNode();
				serviceNode.setLevel(GattLevel.SERVICE);
				serviceNode.setUuid(service.getUuid());
				ArrayList<GattNode> cList = new ArrayList<GattNode>();
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					GattNode chacterNode = new GattNode();
					chacterNode.setLevel(GattLevel.CHARACTER);
					chacterNode.setUuid(characteristic.getUuid());
					// The characteristic's property bitmask is kept in index.
					chacterNode.index=characteristic.getProperties(); //属性
					
					ArrayList<GattNode> dlist = new ArrayList<GattNode>();
					for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
						
						GattNode descirptorNode = new GattNode();
						descirptorNode.setLevel(GattLevel.DESCRIPTOR);
						descirptorNode.setUuid(descriptor.getUuid());
						dlist.add(descirptorNode);
					
					}

					chacterNode.setChildren(dlist);
					cList.add(chacterNode);

				}
				serviceNode.setChildren(cList);
				serviceList.add(serviceNode);
			}

			// Replaces the root's children, so a repeated discovery does not add nodes. The
			// listener receives the same root object that the controller keeps.
			controller.rootNode.setChildren(serviceList);
			controller.listener.onServicesDiscovered(controller.rootNode);

		} else {
			Log.d(controller.tag + 1, "ServiceDiscover fail. status: " + status);
			controller.listener.onServiceDiscoverFailed();
		}
	}
}
