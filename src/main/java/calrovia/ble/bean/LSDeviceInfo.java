package calrovia.ble.bean;

import calrovia.ble.commom.DeviceType;

/**
 * One device: found by a scan (name, address, type), then filled by pairing (device information
 * reads, broadcast ID, the password the device sent). Callers keep it as Gson JSON and hand it
 * back for uploads, which XOR password with the device's randomNumber.
 */
public class LSDeviceInfo {

	public byte[] password = new byte[4];
	public byte[] randomNumber = new byte[4];

	private String deviceName;
	private String deviceAddress;
	private DeviceType deviceType;
	private String broadcastID;
	private String deviceId;
	private String deviceSn;
	private String modelNumber;
	private String manufactureName;
	private String hardwareVersion;
	private String firmwareVersion;
	private String softwareVersion;
	private String systemId;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * The four password bytes as upper-case hex, two digits each, as the broadcast ID is kept.
	 */
	public String getPassword() {
		StringBuilder hex = new StringBuilder();
		for (byte b : password)
			hex.append(String.format("%02X", b & 0xFF));
		return hex.toString();
	}

	public String getBroadcastID() {
		return broadcastID;
	}

	public void setBroadcastID(String broadcastID) {
		this.broadcastID = broadcastID;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getManufactureName() {
		return manufactureName;
	}

	public void setManufactureName(String manufactureName) {
		this.manufactureName = manufactureName;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
}
