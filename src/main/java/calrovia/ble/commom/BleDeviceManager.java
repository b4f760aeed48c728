/*
 * Works as a singleton that filters BLE advertisements against a whitelist of device codes. It
 * also switches one BLE controller between scanning and a device session that pairs or uploads.
 * initialize must run first: it builds the controller, session, code table and empty whitelist and
 * puts controlFlags at 1 (scan mode). Pairing or upload moves controlFlags to 2 and sets a session
 * state. startScanning and stopScanning return to mode 1 only once the session state is back at 0.
 * Controller events reach the manager through a BleDeviceManagerBridge holding this instance.
 */
package calrovia.ble.commom;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import calrovia.ble.bean.DeviceCodeTable;
import calrovia.ble.bean.LSDeviceInfo;
import calrovia.ble.bean.PedometerUserInfo;
import calrovia.ble.bean.WeightUserInfo;

@SuppressLint("NewApi")
public class BleDeviceManager {

	/**
	 * Needs at least six characters: substring(1, 6) throws on a shorter string. For "0102B 7" the
	 * action is '0' and the main code is "102B ", which passes under ALL or NORMAL and then
	 * matches the weight list.
	 */
	final boolean deviceFilters(String mDeviceCode) {
		boolean isEnable = false;

		// first character is the broadcast action, the next five the device code
		char mAction = mDeviceCode.charAt(0);
		String mMainCode = mDeviceCode.substring(1, 6);

		if (broadcastFilters(this.broadCastType, mAction)) {
			// If no type was ever chosen, the first advertisement that passes the broadcast filter
			// replaces the whitelist with every known code. After addScanDeviceType records a
			// type, this no longer happens.
			if (this.deviceType.equals(DeviceType.UNKNOWN)
					&& !this.isScanAllDevice) {
				this.addAllScanDeviceType(true);
			}
			for (String mCode : this.enableSensorList) {
				if (mCode.equals(mMainCode) && mDeviceCode.length() >= 6) {
					isEnable = true;
				}
			}

		}
		return isEnable;
	}

	/**
	 * Needs lsDeviceData, so initialize must have run. Every list is tested and a later match
	 * overrides an earlier one, so a code found in several lists takes the type tested last. A
	 * code in no list yields UNKNOWN.
	 */
	final DeviceType getDeviceType(String mMainCode) {
		DeviceType mDeviceType = DeviceType.UNKNOWN;

		if (compareDeviceType(this.lsDeviceData.pedometerCodes, mMainCode)) {
			mDeviceType = DeviceType.PEDOMETER;
		}
		if (compareDeviceType(this.lsDeviceData.bloodPressureCodes, mMainCode)) {
			mDeviceType = DeviceType.BLOOD_PRESSURE;
		}
		if (compareDeviceType(this.lsDeviceData.kitchenScaleCodes, mMainCode)) {
			mDeviceType = DeviceType.KITCHEN_SCALE;
		}
		if (compareDeviceType(this.lsDeviceData.heightScaleCodes, mMainCode)) {
			mDeviceType = DeviceType.HEIGHT_SCALE;
		}
		if (compareDeviceType(this.lsDeviceData.bodyFatScaleCodes, mMainCode)) {
			mDeviceType = DeviceType.BODY_FAT_SCALE;
		}
		if (compareDeviceType(this.lsDeviceData.weightScaleCodes, mMainCode)) {
			mDeviceType = DeviceType.WEIGHT_SCALE;
		}

		return mDeviceType;
	}

	/**
	 * Whitelist of main codes; it can hold the same code more than once when types share codes.
	 */
	private ArrayList<String> enableSensorList;
	private DeviceCodeTable lsDeviceData;

	private static Context applicationContext;
	private static BleDeviceManager deviceManager;

	private BroadCastType broadCastType;

	private DeviceType deviceType;

	/**
	 * 1 is scan mode and 2 is session mode; the value is 0 until initialize runs.
	 */
	private int controlFlags;

	/**
	 * Creates the single instance on first call; it does nothing useful until initialize is called
	 * on it.
	 */
	public static BleDeviceManager getInstance() {
		if (deviceManager == null)
			deviceManager = new BleDeviceManager();

		return deviceManager;
	}

	private BleController bleConnector;
	private boolean isScanning;

	/**
	 * ALL accepts any action, NORMAL only '0' and PAIR only '1'; any other type returns false.
	 */
	private boolean broadcastFilters(BroadCastType type, char mAction) {
		boolean isAction = false;
		switch (type) {
		case ALL:
			isAction = true;
			break;
		case NORMAL:
			if (mAction == '0')
				isAction = true;

			break;
		case PAIR:
			if (mAction == '1')
				isAction = true;

			break;
		default:
		}

		return isAction;
	}

	private boolean isScanAllDevice;

	/**
	 * Replaces the whitelist with a newly collected list of every code, dropping earlier per-type
	 * additions. Returns false before initialize or when addAll is false.
	 */
	public boolean addAllScanDeviceType(boolean addAll) {
		if ((this.lsDeviceData == null) || !addAll)
			return false;
		this.isScanAllDevice = true;
		this.enableSensorList = this.lsDeviceData.collectAllCodes();

		return true;
	}

	/**
	 * The type is recorded even when the call then returns false (null list or null type). If
	 * every code of the type is already listed the call returns true unchanged. Otherwise the
	 * whole array is appended, so codes already present are added again: enabling weight and then
	 * body fat lists "202B " twice. UNKNOWN returns false.
	 */
	public boolean addScanDeviceType(DeviceType deviceType) {
		boolean isSuccess = false;
		this.deviceType =deviceType;	
		if ((this.enableSensorList == null) || (deviceType == null))
			return isSuccess;

		switch (deviceType) {
		case WEIGHT_SCALE:
			if (!this.enableSensorList.containsAll(Arrays
					.asList(this.lsDeviceData.weightScaleCodes))) {
				isSuccess = this.enableSensorList.addAll(Arrays
						.asList(this.lsDeviceData.weightScaleCodes));
			} else {
				isSuccess = true;
			}

			break;
		case PEDOMETER:
			if (!this.enableSensorList.containsAll(Arrays
					.asList(this.lsDeviceData.pedometerCodes))) {
				isSuccess = this.enableSensorList.addAll(Arrays
						.asList(this.lsDeviceData.pedometerCodes));
			} else {
				isSuccess = true;
			}

			break;
		case BLOOD_PRESSURE:
			if (!this.enableSensorList.containsAll(Arrays
					.asList(this.lsDeviceData.bloodPressureCodes))) {
				isSuccess = this.enableSensorList.addAll(Arrays
						.asList(this.lsDeviceData.bloodPressureCodes));
			} else {
				isSuccess = true;
			}

			break;

		case KITCHEN_SCALE:
			if (!this.enableSensorList.containsAll(Arrays
					.asList(this.lsDeviceData.kitchenScaleCodes))) {
				isSuccess = this.enableSensorList.addAll(Arrays
						.asList(this.lsDeviceData.kitchenScaleCodes));
			} else {
				isSuccess = true;
			}
			break;
		case HEIGHT_SCALE:
			if (!this.enableSensorList.containsAll(Arrays
					.asList(this.lsDeviceData.heightScaleCodes))) {
				isSuccess = this.enableSensorList.addAll(Arrays
						.asList(this.lsDeviceData.heightScaleCodes));
			} else {
				isSuccess = true;
			}
			break;
		case BODY_FAT_SCALE:
			if (!this.enableSensorList.containsAll(Arrays
					.asList(this.lsDeviceData.bodyFatScaleCodes))) {
				isSuccess = this.enableSensorList.addAll(Arrays
						.asList(this.lsDeviceData.bodyFatScaleCodes));
			} else {
				isSuccess = true;
			}
			break;
		default:
			break;
		}

		return isSuccess;
	}

	/**
	 * True when any element equals deviceCode; a null code matches nothing.
	 */
	private boolean compareDeviceType(String[] deviceArr, String deviceCode) {
		boolean flag = false;

		for (String str : deviceArr) {
			if (str.equals(deviceCode)) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * removeAll drops every copy of each code. Weight and body fat scales share codes such as "202B
	 * ", which are listed once for each enabled type, so those two remove one copy of each code.
	 */
	public boolean deleteScanDeviceType(DeviceType deviceType) {
		// Returns true when at least one code was removed; an empty whitelist or a null type
		// returns false.
		boolean isSuccess = false;
		if ((this.enableSensorList.isEmpty()) || (deviceType == null)) {
			return isSuccess;
		}
		switch (deviceType) {
		case WEIGHT_SCALE:
			for (String code : this.lsDeviceData.weightScaleCodes)
				isSuccess |= this.enableSensorList.remove(code);

			break;
		case PEDOMETER:
			isSuccess = this.enableSensorList.removeAll(Arrays
					.asList(this.lsDeviceData.pedometerCodes));

			break;
		case BLOOD_PRESSURE:
			isSuccess = this.enableSensorList.removeAll(Arrays
					.asList(this.lsDeviceData.bloodPressureCodes));

			break;
		case KITCHEN_SCALE:
			isSuccess = this.enableSensorList.removeAll(Arrays
					.asList(this.lsDeviceData.kitchenScaleCodes));

			break;
		case HEIGHT_SCALE:
			isSuccess = this.enableSensorList.removeAll(Arrays
					.asList(this.lsDeviceData.heightScaleCodes));

			break;
		case BODY_FAT_SCALE:
			for (String code : this.lsDeviceData.bodyFatScaleCodes)
				isSuccess |= this.enableSensorList.remove(code);

			break;
		default:
			break;
		}

		return isSuccess;
	}

	/**
	 * Refused while scanning in mode 1. In mode 1 with no scan running, only a session and a
	 * device are needed. In any other mode the call needs mode 2, no scan and session state 0. For
	 * example controlFlags 2, not scanning, state 0 goes ahead, while controlFlags 0 is refused.
	 * On success the session state becomes 2 and the session uploads.
	 */
	public boolean getDeviceMeasurementData(LSDeviceInfo deviceInfo) {
		boolean isEnable = false;
		if ((this.controlFlags == 1) && (this.isScanning)) {
			return false;
		} else if ((this.controlFlags != 1) || (this.isScanning)) {
			if ((this.deviceSession == null) || (deviceInfo == null)
					|| (this.controlFlags != 2) || (this.isScanning)
					|| (this.deviceSession.getState() != 0))
				return false;
			this.controlFlags = 2;
			this.deviceSession.setState(2);
			isEnable = this.deviceSession.upload(deviceInfo);

			return isEnable;
		} else {
			if ((this.deviceSession == null) || (deviceInfo == null))
				return false;
			this.controlFlags = 2;
			this.deviceSession.setState(2);
			isEnable = this.deviceSession.upload(deviceInfo);

			return isEnable;
		}
	}

	/**
	 * Each call builds a new controller, session and code table and empties the whitelist, so scan
	 * types must be added again afterwards. The manager and the session get the same callback.
	 */
	public boolean initialize(Context context, DeviceManagerCallback deviceCallback) {
		if ((context == null) || (deviceCallback == null))
			return false;
		applicationContext = context;
		this.bleConnector = new BleController(applicationContext);
		this.isScanning = false;
		this.controlFlags = 1;
		this.lsDeviceData = new DeviceCodeTable();
		this.enableSensorList = new ArrayList<String>();
		this.bleConnector.setListener(bleControllerCallback);
		this.deviceSession = new BleDeviceSession();

		this.deviceManagerCallback = deviceCallback;
		this.deviceSession.callback = deviceCallback;

		this.broadCastType = BroadCastType.ALL;
		this.deviceType = DeviceType.UNKNOWN;
		this.isScanAllDevice = false;

		if (this.deviceManagerCallback != null)
			this.deviceSession.setConnection(this.bleConnector);

		return true;
	}

	/**
	 * False before initialize, when there is no controller yet.
	 */
	public boolean isOpenBluetooth() {
		if (this. bleConnector!= null)
			return this.bleConnector.isBluetoothEnabled();
		else
			return false;

	}

	public boolean isSupportBluetooth() {
		if (this. bleConnector!= null)
			return this.bleConnector.isBleSupported();
		else
			return false;
	}

	/**
	 * False before initialize; otherwise the session keeps this pedometer user for later
	 * exchanges.
	 */
	public boolean setUserInfo(PedometerUserInfo userInfo) {
		if ((this.deviceSession == null) || (userInfo == null))
			return false;
		this.deviceSession.pedometerUser = userInfo;
		return true;
	}
	
	/**
	 * Needs initialize first, because it writes to the session.
	 */
	public void setCallback(DeviceManagerCallback deviceCallback) {
		this.deviceManagerCallback = deviceCallback;
		this.deviceSession.callback = deviceCallback;
	}

	/**
	 * A null type leaves the current filter unchanged and returns false.
	 */
	public boolean setScanBroadCastType(BroadCastType broadCastType) {
		if (broadCastType == null) {

		} else {
			this.broadCastType = broadCastType;
			return true;
		}
		return false;
	}

	public boolean setUserInfo(WeightUserInfo userInfo) {
		if ((this.deviceSession == null) || (userInfo == null))
			return false;
		this.deviceSession.weightUser = userInfo;
		return true;
	}

	/**
	 * Leaving session mode is allowed only when the session state is 0, otherwise false. The
	 * manager's bridge is then set back as the controller's listener. A scan starts only with
	 * Bluetooth on and BLE supported. isScanning is set before startScan and stays true whatever
	 * startScan returns.
	 */
	public boolean startScanning() {
		boolean isStartSuccess = false;

		if (this.controlFlags == 2) {
			if ((this.deviceSession == null)
					|| (this.deviceSession.getState() != 0))
				return false;
			this.controlFlags = 1;
			this.bleConnector.setListener(bleControllerCallback);
		}

		if ((this.bleConnector != null) && (this.bleConnector.isBluetoothEnabled()) 
			&&(this.bleConnector.isBleSupported() )) {
			this.isScanning = true;
			
			isStartSuccess = this.bleConnector.startScan();
		} else {
			this.isScanning = false;
		}

		return isStartSuccess;
	}

	/**
	 * Follows the same mode-2 rule as startScanning. isScanning is cleared before stopScan is
	 * called, whatever it returns.
	 */
	public boolean stopScanning() {
		boolean isStopSuccess = false;

		if (this.controlFlags == 2) {
			if ((this.deviceSession == null)
					|| (this.deviceSession.getState() != 0))
				return false;
			this.controlFlags = 1;
			this.bleConnector.setListener(bleControllerCallback);
		}

		if (this.bleConnector != null) {
			this.isScanning = false;
			isStopSuccess = this.bleConnector.stopScan();
		} else {
			this.isScanning = false;
		}

		return isStopSuccess;
	}

	/**
	 * Uses the same gate as getDeviceMeasurementData, but sets session state 1 and asks the
	 * session to pair instead of upload.
	 */
	public boolean toPairDevice(LSDeviceInfo deviceInfo) {
		boolean isPairing = false;
		if ((this.controlFlags == 1) && (this.isScanning)) {
			return false;
		} else if ((this.controlFlags != 1) || (this.isScanning)) {
			if ((this.deviceSession == null) || (deviceInfo == null)
					|| (this.controlFlags != 2) || (this.isScanning)
					|| (this.deviceSession.getState() != 0))
				return false;
			this.controlFlags = 2;
			this.deviceSession.setState(1);
			isPairing = this.deviceSession.pair(deviceInfo);

			return isPairing;
		} else {
			if ((this.deviceSession == null) || (deviceInfo == null))
				return false;
			this.controlFlags = 2;
			this.deviceSession.setState(1);
			isPairing = this.deviceSession.pair(deviceInfo);
			return isPairing;
		}
	}

	private final int ACTION_FREE = 0;
	/**
	 * Built during field initialization, so the bridge exists before initialize installs it on the
	 * controller.
	 */
	private BleControllerListener bleControllerCallback = new BleDeviceManagerBridge(this);
	DeviceManagerCallback deviceManagerCallback;
	private BleDeviceSession deviceSession;

}
