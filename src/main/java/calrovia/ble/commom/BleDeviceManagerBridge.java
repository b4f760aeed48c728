/*
 * Adapts BleController callbacks for BleDeviceManager and acts only on scan results; every other
 * callback is left empty. A found device whose name passes manager.deviceFilters becomes an
 * LSDeviceInfo carrying its name, its address and a type looked up from part of the name. That
 * info is then passed to the manager's deviceManagerCallback.
 */
package calrovia.ble.commom;

import java.util.UUID;

import calrovia.ble.bean.GattNode;
import calrovia.ble.bean.LSDeviceInfo;

/**
 * 对调用进行的代理，屏蔽掉不需要的方法
 */
class BleDeviceManagerBridge implements BleControllerListener {
	
	final BleDeviceManager manager;
	
	BleDeviceManagerBridge(BleDeviceManager manager)
    {
		this.manager = manager;
    }
	@Override
	public void onConnected() {
		
	}
	@Override
	public void onDeviceFound(String deviceName, String  macAddress) {
		 if (!manager.deviceFilters(deviceName))
		 {
			 return;
		 }
		 LSDeviceInfo info=new LSDeviceInfo();
		 info.setDeviceName(deviceName);
		 info.setDeviceAddress(macAddress);
		 // substring(1,6) takes the characters at index 1 to 5, so "A12345X" gives "12345". A name
		 // shorter than six characters would throw StringIndexOutOfBoundsException.
		 info.setDeviceType(manager.getDeviceType(deviceName.substring(1,6)));
		 manager.deviceManagerCallback.onDiscoverDevice(info);
		
	}
	@Override
	public void onCharacteristicChanged(UUID serviceUUID, UUID characteristUUID, byte[] diArry) {
		
	}
	@Override
	public void onServicesDiscovered(GattNode rootNode) {
		
	}
	@Override
	public void onDisconnected() {
		
	}
	@Override
	public void onCharacteristicRead(UUID serviceUUID, UUID characteristUUID, byte[] data) {
		
	}
	@Override
	public void onServiceDiscoverFailed() {
		
	}
	@Override
	public void onCharacteristicWrite(UUID serviceUUID, UUID characteristUUID, byte[] dataArry) {
		
	}
	
	
	
	

}
