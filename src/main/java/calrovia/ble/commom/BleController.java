/*
 * Wraps the Android Bluetooth LE adapter and a single GATT connection: it starts and stops legacy
 * LE scans, connects by address, and reads, writes or subscribes to characteristics. LeScanAdapter
 * and BleGattCallback receive the platform callbacks. They read and update this object's
 * package-visible fields (gatt, rootNode, servicesDiscovered, autoReconnect, reconnectAttempts)
 * and forward results to the BleControllerListener. Every data operation first checks the UUIDs
 * against rootNode, which is filled in after discovery, so these calls only succeed once
 * onServicesDiscovered has run. A listener must be set before scanning or connecting, because the
 * callbacks call it without a null check.
 */
package calrovia.ble.commom;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

import calrovia.ble.bean.GattLevel;
import calrovia.ble.bean.GattNode;

@SuppressLint("NewApi")
public class BleController {
	BluetoothDevice device;
	/**
	 * Set by connect and used by every read, write, notification and disconnect call; it stays
	 * null until the first connect.
	 */
	BluetoothGatt gatt;
	// 扫描的回调,系统提供的
	private BluetoothAdapter.LeScanCallback scanCallback;
	// GATT 相关的回调
	BluetoothGattCallback gattCallback;

	/**
	 * BleGattCallback sets this true after a successful discovery. While it is false, a reconnect
	 * starts discovery again and a disconnect may be retried.
	 */
	boolean servicesDiscovered;
	// 蓝牙管理器
	private BluetoothManager bluetoothManager;
	// 蓝牙适配器
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Each successful discovery replaces its children with service nodes. Each service node holds
	 * characteristic nodes, and each characteristic node holds descriptor nodes.
	 */
	GattNode rootNode;// 根节点的uuid为null
	BleControllerListener listener;
	/**
	 * connect sets this true and resets reconnectAttempts to 0. BleGattCallback then retries a
	 * dropped connection while fewer than 3 attempts have been made and services are not yet
	 * discovered.
	 */
	boolean autoReconnect;
	// 以下用于维护蓝牙状况
	private boolean bleSupported;
	private boolean bluetoothEnabled;
	private boolean scanning;
	int reconnectAttempts;
	Context context;
	/**
	 * Controller logs use tag + 2 ("BLEControler2") and the GATT callback uses tag + 1, so the two
	 * log sources can be told apart.
	 */
	String tag = "BLEControler";

	/**
	 * Both adapters keep this controller and read its fields directly. initialize then fetches the
	 * system adapter and builds the empty root node.
	 */
	public BleController(Context context) {
		scanCallback = new LeScanAdapter(this);
		gattCallback = new BleGattCallback(this);
		this.context = context;
		initialize();
	}

     /**
      * 转成16进制字符串，只返回前两位
      * 
      * @param src
      * @return
      */
     String bytesToHexString(byte[] src) {
             String stmp = "";
             StringBuilder sb = new StringBuilder("");
             //遍历每一个字节，将其转成16进制字符串
             for (int n = 0; n < src.length; n++) {
                     stmp = Integer.toHexString(src[n] & 0xFF);//取低八位，并补足为两位
                     sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
                     if (n<src.length-1)  sb.append("-"); //字节之间使用-连接
             }
             String result=sb.toString();
             // Each byte is masked with 0xFF so negative values print as two hex digits, and the
             // bytes are joined with dashes, but only the first two characters are kept. For
             // example, {0x0A, 0xFF} builds "0a-ff" and returns "0A"; an empty array returns "".
             if (result.length()>2)
             	result = result.substring(0, 2);
             return result.toUpperCase();
     }
     /**
      * 验证这个characteristic属于已发现的service
      * @param ussid
      * @param icharUuid
      * @param dcharUuid
      * @return
      */
	private boolean hasCharacteristic(UUID ussid, UUID icharUuid, UUID dcharUuid) {
		boolean result = false;
		if (gatt == null || rootNode == null) {
			return false;
		}

		// 下面是属性descriptor的验证
		if (hasChildWithUuid(rootNode, ussid)) {
			for (GattNode serviceNode : rootNode.getChildren()) {
				if (serviceNode.getUuid().equals(ussid) && hasChildWithUuid(serviceNode, icharUuid)) {
					// With a descriptor UUID, the characteristic must also list that descriptor.
					// result is reset for each matching service, so when several services share
					// the UUID the last one decides. With null, a service and characteristic match
					// is enough.
					if (dcharUuid != null) {
						result = false;
						for (GattNode icharNode : serviceNode.getChildren()) {
							if (icharNode.getUuid().equals(icharUuid) && hasChildWithUuid(icharNode, dcharUuid)) {
								result = true;
							}
						}
					} else {
						result = true;
					}

				}
			}
		}

		return result;

	}

	/**
	 * 遍历子节点，查看是否存在该uuid
	 * @param parentNode
	 * @param cUUID
	 * @return
	 */
	private boolean hasChildWithUuid(GattNode parentNode, UUID cUUID) {
		boolean result = false;

		// Null or empty children count as no match, which is what hasCharacteristic sees before
		// discovery has filled the tree.
		if (parentNode != null && parentNode.getChildren() != null && !parentNode.getChildren().isEmpty()) {
			for (GattNode gattNode : parentNode.getChildren()) {
				if (gattNode.getUuid().equals(cUUID)) {
					result = true;
				}
			}

		}
		return result;
	}

	private void initialize() {
		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		rootNode = new GattNode();// root 不需要有uuid
		rootNode.setUuid(null);
		rootNode.setLevel(GattLevel.DEVICE);
	}

	public void setListener(BleControllerListener listener) {
		this.listener = listener;
	}

	public boolean isBleSupported() {

		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			bleSupported = false;
		} else {
			bleSupported = true;
		}
		return bleSupported;
	}

	/**
	 * 必须先实例化，然后调用此函数
	 * 
	 * @param addr
	 * @return
	 */
	public boolean connect(final String addr) {

		if (bluetoothAdapter == null || addr == null) {
			return false;
		}
		Log.d(tag + 2, "direct connect");
		// These resets set up the retry logic in BleGattCallback for the new connection.
		autoReconnect = true;
		servicesDiscovered = false;
		reconnectAttempts = 0;
		device = bluetoothAdapter.getRemoteDevice(addr);
		// autoConnect false asks for a direct connection. true only means the request was issued;
		// the outcome arrives in BleGattCallback.onConnectionStateChange.
		gatt = device.connectGatt(context, false, gattCallback);
		return true;

	}

	/**
	 * 从characteristic读取数据
	 * 
	 * @param ussid
	 * @param charUuid
	 * @return
	 */
	public boolean readCharacteristic(UUID ussid, UUID charUuid) {

		if (gatt == null || rootNode == null // 这个rootNode 是要读写某个gatt上的数据
				|| !hasCharacteristic(ussid, charUuid, null))// 在Gatt上查看是否存在charUuid
		{
			return false;
		}

		// The tree check above confirms that the service and characteristic were listed at
		// discovery, so both lookups are expected to find them.
		BluetoothGattCharacteristic characteristic = gatt.getService(ussid).getCharacteristic(charUuid);
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0)// 如果可读
		{
			// The value arrives later in BleGattCallback.onCharacteristicRead, which passes it to
			// the listener.
			return gatt.readCharacteristic(characteristic);
		}
		return false;
	}

	/**
	 * 开启characteristic的indication
	 * 
	 * @param ussid  服务的uuid
	 * @param charUuid 特征值的uuid
	 * @param descUuid 描述符的uuid
	 * @param isEna 未使用
	 * @return
	 */
	public boolean enableIndication(UUID ussid, UUID charUuid, UUID descUuid, boolean isEna) {

		boolean result = false;
		if (gatt == null || rootNode == null || !hasCharacteristic(ussid, charUuid, descUuid)
		) {
			Log.d(tag + 2, "set Descriptor Indicate is failure! ");
			return false;
		}
		BluetoothGattCharacteristic characteristic = gatt.getService(ussid).getCharacteristic(charUuid);// 找到相关的
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)// 验证是否支持该功能
		{

			// Only the descriptor is written with the indication value. isEna is not read, and
			// this method never calls setCharacteristicNotification, which setNotification does.
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descUuid);// 获取描述符

			// 使能indication
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			result = gatt.writeDescriptor(descriptor);// 写入设置

		}
		return result;
	}

	public boolean setNotification(UUID ussid, UUID charUuid, boolean isEna) {
		boolean result;
		if (gatt == null || rootNode == null || !hasCharacteristic(ussid, charUuid, null)
		) {
			result = false;
		} else {
			final BluetoothGattCharacteristic characteristic = gatt.getService(ussid).getCharacteristic(charUuid);// 找到相关的
			// This only switches local delivery of changes to
			// BleGattCallback.onCharacteristicChanged; no descriptor is written here.
			result = gatt.setCharacteristicNotification(characteristic, isEna);
		}

		return result;

	}

	public boolean writeCharacteristic(UUID ussid, UUID charUuid, byte[] dataArry) {
		if (gatt == null || rootNode == null // 这个rootNode 是要读写某个gatt上的数据
				|| !hasCharacteristic(ussid, charUuid, null)) {
			return false;
		}
	
		final BluetoothGattCharacteristic characteristic = gatt.getService(ussid).getCharacteristic(charUuid);
		int props = characteristic.getProperties();
        
	        // Only PROPERTY_WRITE is accepted, so a characteristic that supports only
	        // write-without-response returns false.
	        if(((props & BluetoothGattCharacteristic.PROPERTY_WRITE) & 0xFF) == 0)
	        {
	        	Log.d(tag,"chracter没有写权限");
	        	return  false;
	        }
	        // A write that expects a response. onCharacteristicWrite follows.
	        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		characteristic.setValue(dataArry);
		// Completion is reported through BleGattCallback.onCharacteristicWrite.
		return gatt.writeCharacteristic(characteristic);

	}

	public boolean isBluetoothEnabled() {

		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			bluetoothEnabled = false;
			return false;
		} else {
			bluetoothEnabled = true;
		}
		return bluetoothEnabled;
	}

	/**
	 * 开始扫描
	 * 
	 * @return
	 */
	public boolean startScan() {

		// The non-short-circuit & runs both checks, so bluetoothEnabled and bleSupported are
		// always refreshed. Results arrive through LeScanAdapter.
		if (isBluetoothEnabled() & isBleSupported()) {
			scanning = true;
			bluetoothAdapter.startLeScan(scanCallback);
		} else {
			scanning = false;
		}
		return scanning;

	}

	/**
	 * 停止扫描
	 * @return
	 */
	public boolean stopScan() {
		if (bluetoothAdapter != null) {
			bluetoothAdapter.stopLeScan(this.scanCallback);
			scanning = false;
			return true;
		} else {
			scanning = false;
			return false;
		}
	}

	public void disconnect() {
		Log.d(tag + 2, "手机断开连接");
		// Needs gatt to have been set by connect. After close, this handle cannot be reused, so
		// further work needs a new connect.
		gatt.disconnect();
		gatt.close();

	}
}
