/*
 * Drives one Bluetooth LE device through either a pairing run or a data-upload run as a step
 * machine. pair and upload set the mode in state and the first step, and each advance method does
 * the action for the current step and moves to the next. Connection events reach GattEventHandler,
 * which checks state and the step field and calls back into advancePairing, advanceUpload,
 * readNextCharacteristic or onMeasurementReceived. Both runs connect, check that the device type's
 * service exists, and read the device information characteristics. They then start a worker thread
 * that subscribes to characteristics, exchange short command packets on commandChar, disconnect,
 * and report 0 for success or -1 for failure through callback.
 */
package calrovia.ble.commom;

import android.util.Log;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import calrovia.ble.bean.DeviceCodeTable;
import calrovia.ble.bean.DeviceStateBuilder;
import calrovia.ble.bean.GattNode;
import calrovia.ble.bean.LSDeviceInfo;
import calrovia.ble.bean.PedometerUserInfo;
import calrovia.ble.bean.WeightData;
import calrovia.ble.bean.WeightUserInfo;

public class BleDeviceSession {
	
	/**
	 * Device being paired or uploaded from, replaced by each pair or upload call; the handler
	 * fills its password and randomNumber arrays from notifications, and pairing stores device
	 * information reads here.
	 */
	public LSDeviceInfo deviceInfo;

	/**
	 * Weight-scale user record, written during a run when set; writeUserInfo sets it to null after
	 * the write, so later runs skip it until it is set again.
	 */
	public WeightUserInfo weightUser;

	/**
	 * Pedometer user record, handled the same way except that writeUserInfo writes it twice before
	 * clearing it.
	 */
	public PedometerUserInfo pedometerUser;

	/**
	 * UUID table created by setConnection; every UUID comparison and command write in the session
	 * reads it.
	 */
	DeviceCodeTable profile;
	String logTag = "LFBleDevice";
	/**
	 * Run mode: 0 idle, 1 pairing (set by pair), 2 upload (set by upload); the handler acts on no
	 * event in state 0, and both success and failure paths return it to 0.
	 */
	int state;
	/**
	 * Pairing step read by advancePairing: 1, 3, 5, 6, 8, 9 and 10 are used, and 0 means no
	 * pairing run.
	 */
	int pairStep;
	/**
	 * Upload step, one of the step constants below; stepIdle means no upload run.
	 */
	int uploadStep;
	/**
	 * Set once all user info for the run has been written, so the next write acknowledgement
	 * advances the step instead of writing again; cleared at pairing step 8 and at stepWaitRandom.
	 */
	boolean writePending;
	private WeightData pendingWeightData;
	/**
	 * Counts pedometer user-info writes: 0 before the first, 1 after it, 2 after the second.
	 */
	private int writeRetry;
	/**
	 * Copy of the last packet notified during upload, used to drop repeats; only setState clears
	 * it.
	 */
	byte[] lastPacket;
	boolean awaitingRandom;
	/**
	 * Upload step codes stored in uploadStep; advanceUpload and the handler compare against them.
	 */
	static final int stepIdle = 0x1D;
	static final int stepConnect = 0x14;
	static final int stepReadInfo = 0x15;
	private final int stepWriteKey = 0x16;
	static final int stepWaitRandom = 0x17;
	static final int stepSendInfo = 0x18;
	static final int stepUtcSent = 0x19;
	private final int stepFinish = 0x1A;
	private final int typeNone = 0x00;
	private final int typePedometer = 0x01;
	private final int typeWeight = 0x02;
	private final int typeWeightAlt = 0x03;
	private final int typeKitchenScale = 0x05;
	private final int typeHeightScale = 0x06;
	private final int typeBodyFat = 0x08;
	private final int typeBloodPressure = 0x09;
	private final int typeDeviceInfo = 0x0A;
	static final int stepWaitResult = 0x1B;
	/**
	 * Receives measurement data and the run results, 0 for success and -1 for failure.
	 */
	public DeviceManagerCallback callback;
	private BleControllerListener eventListener;
	/**
	 * Position in the device information service's characteristic list for the read chain; reset
	 * to 0 before the first read of each run.
	 */
	private int charIndex;
	/**
	 * Last value of resolveUserInfoType, set by the handler just before it decides whether to call
	 * writeUserInfo.
	 */
	int userInfoResult;
	private final int modeIdle = 0x00;
	private final int modeDevice = 0x01;
	private final int modeUpload = 0x02;
	/**
	 * Root of the discovered GATT tree, set on service discovery: its children are services, and
	 * their children are characteristics whose index bits are tested below.
	 */
	GattNode services;
	private BleController connection;
	/**
	 * Subscription thread created at pairing step 3 or stepReadInfo and started by
	 * readNextCharacteristic; a Thread can be started only once, so each run makes a new one.
	 */
	private Thread workerThread;
	private DeviceStateBuilder commandBuilder;

	/**
	 * Dispatches a notified packet by its service UUID, using the same UUIDs that
	 * resolveServiceUuid returns per device type. Weight data comes on two characteristics: a
	 * first packet on weightChar, and a follow-up on weightAppendChar that is merged into it.
	 */
	final void onMeasurementReceived(UUID serviceUUID, UUID characterUUID,
			byte values[]) {
		// Only these four services are matched; packets from any other service, including the
		// body-fat and kitchen scale services, produce no callback.
		if (serviceUUID.equals(profile.bloodPressureService)) {
			callback.onReceiveBloodPressureMeasurementData(ByteUtils
					.parseBloodPressure(values));
		} else if (serviceUUID.equals(profile.heightScaleService)) {
			callback.onReceiveHeightMeasurementData(ByteUtils
					.parseHeight(values));
		} else if (serviceUUID.equals(profile.weightScaleService)) {
			if (characterUUID.equals(profile.weightChar)) {
				// The parsed packet is kept even when it is not reported, so that mergeWeight can
				// combine it with the next weightAppendChar packet. Only a packet with flag 0 is
				// reported at once.
				pendingWeightData = ByteUtils.parseWeight(values);
				if ((pendingWeightData == null)
						|| (pendingWeightData.getFlag() != 0))
					return;
				callback.onReceiveWeightMeasurementData(pendingWeightData);
				return;
			}
			if (characterUUID.equals(profile.weightAppendChar)) {
				pendingWeightData = ByteUtils.mergeWeight(pendingWeightData,
						values);
				if (pendingWeightData == null)
					return;
				callback.onReceiveWeightMeasurementData(pendingWeightData);
				return;
			}
		} else if (serviceUUID.equals(profile.pedometerService)) {
			callback.onReceivePedometerMeasurementData(ByteUtils
					.parsePedometer(values));
		}
	}

	/**
	 * Maps a device type to the service that must exist on the device and that carries command
	 * writes. UNKNOWN gives null, which no node UUID equals, so hasService then fails the run; a
	 * type not listed falls back to the device information service.
	 */
	UUID resolveServiceUuid(DeviceType type) {
		UUID uuid = null;
		switch (type) {
		case UNKNOWN: {
			uuid = null;
			break;
		}
		case PEDOMETER:
			uuid = profile.pedometerService;
			break;
		case WEIGHT_SCALE:
			uuid = profile.weightScaleService;
			break;
		case BODY_FAT_SCALE:
			uuid = profile.bodyFatScaleService;
			break;
		case BLOOD_PRESSURE:
			uuid = profile.bloodPressureService;
			break;
		case KITCHEN_SCALE:
			uuid = profile.kitchenScaleService;
			break;
		case HEIGHT_SCALE:
			uuid = profile.heightScaleService;
			break;
		default:
			uuid = profile.deviceInfoService;
		}
		return uuid;

	}

	/**
	 * True when any direct child of services has serviceUuid, and false for a null services; the
	 * loop does not stop at a match, so each matching child is logged.
	 */
	boolean hasService(GattNode services, UUID serviceUuid) {
		List<GattNode> nodes = null;
		boolean flag = false;
		if (services != null) {
			nodes = services.getChildren();
			if (!nodes.isEmpty()) {
				for (GattNode node : nodes) {
					if (node.getUuid().equals(serviceUuid)) {
						System.out.println(serviceUuid.toString()
								+ "service uuid find success!");
						flag = true;
					}
				}
			}
		}

		return flag;

	}

	/**
	 * True when dest starts with every byte of src. Example: src {1,2} with dest {1,2,3} gives
	 * true; dest {1,3,5} stops at index 1 with false; dest {1} fails the length check. An empty
	 * src matches any dest.
	 */
	boolean isPrefixEqual(byte[] src, byte[] dest) {
		// a shorter packet cannot repeat the previous one
		if (dest.length < src.length) {
			return false;
		}
		boolean flag = true;
		for (int i = 0; i < src.length; i++) {
			if (src[i] == dest[i]) {
				flag = true;
			} else {
				flag = false;
				break;
			}

		}
		return flag;

	}

	/**
	 * Stores a device information read into deviceInfo by characteristic; reads from any other
	 * service, or of an unlisted characteristic, are ignored. The system ID and PnP ID entries are
	 * filled from constants rather than from bytes.
	 */
	final void readDeviceInfo(UUID serviceUuid, UUID characteristicUuid,
			byte[] bytes) {
		if (serviceUuid.equals(profile.deviceInfoService)) {
			if (characteristicUuid.equals(profile.manufacturerNameChar)) {
				deviceInfo.setManufactureName(bytesToString(bytes));
			} else if (characteristicUuid.equals(profile.modelNumberChar)) {
				deviceInfo.setModelNumber(bytesToString(bytes));
			} else if (characteristicUuid.equals(profile.serialNumberChar)) {
				deviceInfo.setDeviceSn(bytesToString(bytes));
			} else if (characteristicUuid.equals(profile.hardwareRevisionChar)) {
				deviceInfo.setHardwareVersion(bytesToString(bytes));
			} else if (characteristicUuid.equals(profile.firmwareRevisionChar)) {
				deviceInfo.setFirmwareVersion(bytesToString(bytes));
			} else if (characteristicUuid.equals(profile.softwareRevisionChar)) {
				deviceInfo.setSoftwareVersion(bytesToString(bytes));
			} else if (characteristicUuid.equals(profile.systemIdChar)) {
				deviceInfo.setSystemId(Long.toHexString(0L)
						+ Long.toHexString(65534L) + Long.toHexString(0));
			} else if (characteristicUuid.equals(profile.pnpIdChar)) {
				deviceInfo.setDeviceId(Integer.toString(0));
			}
		}
	}

	/**
	 * Writes the pedometer record to commandChar after setting its first byte to 5, which changes
	 * the array passed in; the array must hold at least one byte.
	 */
	private void sendUserInfoRequest(byte[] infos) {
		infos[0] = 5;
		this.connection.writeCharacteristic(
				resolveServiceUuid(this.deviceInfo.getDeviceType()),
				this.profile.commandChar, infos);
	}

	/**
	 * Sends command byte 33 followed by bcastId in big-endian order, and records the same four
	 * bytes in hex as the broadcast ID. Example: 0x12345678 gives bytes 12 34 56 78 and the ID
	 * "12345678". The ID is stored even if the write returns false.
	 */
	private boolean sendBroadcastId(int bcastId) {
		final byte[] command = {
				33,
				(byte) ((bcastId >> 24) & 0xFF),
				(byte) ((bcastId >> 16) & 0xFF),
				(byte) ((bcastId >> 8) & 0xFF),
				(byte) ((bcastId >> 0) & 0xFF), };
		byte[] bcastBytes = { command[1], command[2], command[3], command[4] };
		deviceInfo.setBroadcastID(this.toHexString(bcastBytes));
		return this.connection.writeCharacteristic(
				resolveServiceUuid(this.deviceInfo.getDeviceType()),
				this.profile.commandChar, command);
	}

	/**
	 * Ends a pairing run as failed; pairStep 0 matches no branch of advancePairing.
	 */
	final void onPairFailed() {
		this.state = 0;
		this.pairStep = 0;
		this.connection.disconnect();
		Log.d(this.logTag + 31, "返回失败");
		this.callback.onPairedResults(this.deviceInfo, -1);
	}

	/**
	 * Sends command byte 32 with four bytes that the caller computes as password XOR random
	 * number, so passwordXor needs at least four bytes. Example: password byte 0x12 and random
	 * byte 0x34 give 0x26.
	 */
	private boolean sendPasswordXor(byte[] passwordXor) {
		byte[] command = { 32, passwordXor[0],
				passwordXor[1], passwordXor[2], passwordXor[3], };
		return this.connection.writeCharacteristic(
				resolveServiceUuid(this.deviceInfo.getDeviceType()),
				this.profile.commandChar, command);
	}

	public BleDeviceSession() {
		this.awaitingRandom = true;
		// The single event handler for this session; setState attaches it to the connection.
		this.eventListener = new GattEventHandler(this);
	}

	/**
	 * As in onPairFailed, the session goes idle (stepIdle) before the disconnect, so
	 * no second failure is reported.
	 */
	final void onUploadFailed() {
		this.state = 0;
		this.uploadStep = stepIdle;
		this.connection.disconnect();
		Log.d(this.logTag + 32, "返回失败");
		this.callback.onReceiveDataFinish(-1);
	}

	/**
	 * Writes the weight-scale record to commandChar after setting its first byte to 81, which
	 * changes the array passed in.
	 */
	private void sendUploadCommand(byte[] userInfoBytes) {
		userInfoBytes[0] = 81;
		this.connection.writeCharacteristic(
				resolveServiceUuid(this.deviceInfo.getDeviceType()),
				this.profile.commandChar, userInfoBytes);
	}

	/**
	 * Casts each byte to a char on its own, so only ASCII comes out as text: 0x41 becomes 'A',
	 * while a negative byte such as -1 sign-extends to char 0xFFFF.
	 */
	private static String bytesToString(byte[] bytes) {
		String str = "";
		char[] charArray = new char[bytes.length];
		for (int index = 0; index < bytes.length; index++) {
			charArray[index] = (char) bytes[index];
		}
		for (int i = 0; i < charArray.length; i++) {
			str = str + charArray[i];
		}
		return str;
	}

	/**
	 * Does the action for the current pairing step and moves to the next, returning false for an
	 * unlisted step or a failed connect. Steps move on from these events: 1 from pair, 3 from
	 * service discovery, 5 from the password packet, 6 from the random-number packet, 8 and 9 from
	 * write acknowledgements, and 10 from the disconnection after DisconnectTask.
	 */
	final boolean advancePairing() {
		boolean flag = false;
		if (this.pairStep == 1) {
			// 连接
			if (this.connection.connect(this.deviceInfo.getDeviceAddress())) {
				// 连接成功
				this.pairStep = 3;
				flag = true;
			} else {
				// 连接失败
				this.state = 0;
				this.pairStep = 0;
			}
		} else if (this.pairStep == 3) {
			// 获取服务成功
			// 发现服务
			this.workerThread = new Thread(new IndicationStarter(this));
			this.charIndex = 0;
			this.readNextCharacteristic();
			this.pairStep = 5;
			flag = true;
		} else if (this.pairStep == 5) {
			flag = true;
			this.sendBroadcastId(new Random().nextInt());
			this.pairStep = 6;
		} else if (this.pairStep == 6) {
			flag = true;
			// password XOR the random number received from the device
			this.sendPasswordXor(new byte[] {
					(byte) (this.deviceInfo.password[0] ^ this.deviceInfo.randomNumber[0]),
					(byte) (this.deviceInfo.password[1] ^ this.deviceInfo.randomNumber[1]),
					(byte) (this.deviceInfo.password[2] ^ this.deviceInfo.randomNumber[2]),
					(byte) (this.deviceInfo.password[3] ^ this.deviceInfo.randomNumber[3]),
					});
			this.pairStep = 8;
		} else if (this.pairStep == 8) {
			flag = true;
			// The key goes out with writePending and writeRetry reset, so the acknowledgements at
			// step 9 write user info from the start.
			this.sendVerifyCode(ByteUtils.generateKey());
			this.writeRetry = 0;
			this.writePending = false;
			this.pairStep = 9;
		} else if (this.pairStep == 9) {
			flag = true;
			// DisconnectTask sets step 10 itself after a pause, so this branch returns at once and
			// leaves pairStep at 9.
			new Thread(new DisconnectTask(this)).start();
		} else if (this.pairStep == 10) {
			// Reached from the disconnection that follows the disconnect command; success is
			// reported with 0.
			this.connection.disconnect();
			this.state = 0;
			this.pairStep = 0;
			Log.d(this.logTag + 41, "返回配对成功");
			this.callback.onPairedResults(this.deviceInfo, 0);
			flag = true;
		}

		return flag;
	}

	/**
	 * Sends command byte 2 with the first four key bytes; verifyCode needs at least four bytes,
	 * and any further bytes are not sent.
	 */
	private boolean sendVerifyCode(byte[] verifyCode) {
		byte[] command = {
				2,
				(byte) (verifyCode[0] & 0xFF),
				(byte) (verifyCode[1] & 0xFF),
				(byte) (verifyCode[2] & 0xFF),
				(byte) (verifyCode[3] & 0xFF),
		};
		return this.connection.writeCharacteristic(
				resolveServiceUuid(this.deviceInfo.getDeviceType()),
				this.profile.commandChar, command);
	}

	/**
	 * Two uppercase hex digits per byte, masked to 0-255 and padded with a leading 0. Example:
	 * {0x0A, -1} gives "0AFF".
	 */
	private String toHexString(byte values[]) {
		StringBuilder rst = new StringBuilder();
		String currentByte;
		for (int index = 0; index < values.length; index++) {
			currentByte = Integer.toHexString(values[index] & 255);
			if (currentByte.length() == 1) {
				rst.append('0');
				rst.append(currentByte);
			} else {
				rst.append(currentByte);
			}
		}

		return rst.toString().toUpperCase();
	}

	public int getState() {
		return this.state;
	}

	/**
	 * Upload steps: stepConnect connect, stepReadInfo services found and reads start,
	 * stepWaitRandom random received and XOR sent, stepSendInfo user info written and verify code
	 * sent, stepUtcSent finishing thread, stepWaitResult disconnected and success reported.
	 * Unlisted steps return false.
	 */
	final boolean advanceUpload() {
		boolean isSuccess = false;
		if (this.uploadStep == stepConnect) {
			if (this.connection.connect(this.deviceInfo.getDeviceAddress())) {
				this.uploadStep = stepReadInfo;
				isSuccess = true;
			} else {
				// As in pairing, a failed connect ends the run with no callback.
				this.state = 0;
				this.uploadStep = stepIdle;
			}
		} else if (this.uploadStep == stepReadInfo) {
			Log.d(this.logTag + 42, "读取设备信息");
			// Upload subscribes through NotificationStarter, which turns notification on before
			// writing the descriptor, the reverse of the pairing order.
			this.workerThread = new Thread(new NotificationStarter(this));
			this.charIndex = 0;
			this.readNextCharacteristic();
			this.uploadStep = stepWaitRandom;
			// Re-armed so that exactly one random-number packet is accepted at stepWaitRandom. A
			// reconnect restarts at stepConnect and passes through here again.
			this.awaitingRandom = true;
			isSuccess = true;
		} else if (this.uploadStep == stepWaitRandom) {
			this.sendPasswordXor(new byte[] {
					(byte) (this.deviceInfo.password[0] ^ this.deviceInfo.randomNumber[0]),
					(byte) (this.deviceInfo.password[1] ^ this.deviceInfo.randomNumber[1]),
					(byte) (this.deviceInfo.password[2] ^ this.deviceInfo.randomNumber[2]),
					(byte) (this.deviceInfo.password[3] ^ this.deviceInfo.randomNumber[3]),
			});
			// Reset so that user info is written from the start on the acknowledgements that
			// arrive at stepSendInfo.
			this.writePending = false;
			this.writeRetry = 0;
			this.uploadStep = stepSendInfo;
			isSuccess = true;
		} else if (this.uploadStep == stepSendInfo) {
			this.sendVerifyCode(ByteUtils.generateKey());
			this.uploadStep = stepUtcSent;
			isSuccess = true;
		} else if (this.uploadStep == stepUtcSent) {
			// UtcWriteFinisher runs on its own thread; this branch leaves uploadStep at
			// stepUtcSent.
			new Thread(new UtcWriteFinisher(this)).start();
			isSuccess = true;
		} else if (this.uploadStep == stepWaitResult) {
			// Success is reported only from the disconnection handled at stepWaitResult.
			this.connection.disconnect();
			this.state = 0;
			this.uploadStep = stepIdle;
			Log.d(this.logTag + 42, "返回数据上传成功");
			this.callback.onReceiveDataFinish(0);
			isSuccess = true;
		}

		return isSuccess;
	}

	/**
	 * Returns 4 for a pedometer with pedometerUser set, 1 for a weight scale with weightUser set,
	 * and -1 otherwise; writeUserInfo clears the user it writes, so the result falls to -1 once
	 * writing is done.
	 */
	final int resolveUserInfoType() {
		if (this.deviceInfo.getDeviceType().equals(DeviceType.PEDOMETER)) {
			if (this.pedometerUser != null) {
				return 4;
			}
		} else if (this.deviceInfo.getDeviceType().equals(DeviceType.WEIGHT_SCALE)) {
			if (this.weightUser != null) {
				return 1;
			}
		} else if ((!this.deviceInfo.getDeviceType().equals(DeviceType.BODY_FAT_SCALE))
				&& (!this.deviceInfo.getDeviceType().equals(DeviceType.KITCHEN_SCALE))
				&& (!this.deviceInfo.getDeviceType()
						.equals(DeviceType.BLOOD_PRESSURE))) {
			this.deviceInfo.getDeviceType().equals(DeviceType.HEIGHT_SCALE);
		}

		return -1;
	}

	/**
	 * Writes user info for the code in userInfoResult. Pedometer: the first call writes and sets
	 * writeRetry to 1, and the second writes again, sets writePending and clears the user, so the
	 * record goes out twice. Weight: one write, then writePending is set and the user cleared. Any
	 * other code writes nothing.
	 */
	final void writeUserInfo() {
		if (this.userInfoResult == 4) {
			if (this.writeRetry == 0) {
				this.sendUserInfoRequest(this.pedometerUser
						.getCurrentStateBytes());

				this.writeRetry = 1;
			} else if (this.writeRetry == 1) {
				this.sendUserInfoRequest(this.pedometerUser
						.getCurrentStateBytes());

				this.writePending = true;
				this.writeRetry = 2;
				this.pedometerUser = null;
			}
		} else if (this.userInfoResult == 1) {
			this.sendUploadCommand(this.weightUser.getBytes());

			this.writePending = true;
			this.weightUser = null;
		}
	}

	// Reads the next readable characteristic of the device information
	// service; once all have been read, the worker thread is started.
	final void readNextCharacteristic() {
		// Each call issues at most one read, and onCharacteristicRead calls back here for the
		// next; if the tree has no device information service, no read is issued and the worker
		// thread is never started.
		serviceLoop: for (GattNode gattservice : this.services.children) {
			if (!gattservice.uuid.equals(this.profile.deviceInfoService))
				continue;
			if (this.charIndex < gattservice.children.size()) {
				while (true) {
					// Characteristics without bit 0x2 in index are skipped. If none are left, the
					// worker thread is started as after the last read.
					if ((gattservice.children.get(this.charIndex).index & 0x2) == 0) {
						++this.charIndex;
						if (this.charIndex < gattservice.children.size())
							continue;
						break;
					}
					GattNode chr = gattservice.children.get(this.charIndex);
					this.connection.readCharacteristic(gattservice.uuid,
							chr.uuid);
					++this.charIndex;
					continue serviceLoop;
				}
			}
			this.workerThread.start();
			break;
		}
	}

	/**
	 * Runs on the worker thread. It subscribes to each characteristic with bit 0x20 in index under
	 * the device information service and the type service, writing the client configuration
	 * descriptor first and then turning on notification. It pauses 100 ms before the first and 300
	 * ms after each.
	 */
	final void enableIndicationsLoop() throws InterruptedException {
		Thread.sleep(100L);
		UUID descUuid = this.profile.clientConfigDescriptor;

		for (GattNode gattservice : this.services.children) {
			UUID servUuid = gattservice.uuid;
			if ((servUuid.equals(this.profile.deviceInfoService))
					|| (servUuid
							.equals(resolveServiceUuid(this.deviceInfo
									.getDeviceType())))) {

				for (GattNode gattcharacter : gattservice.children) {
					int index = gattcharacter.index;
					if ((index & 0x20) != 0) {
						this.connection
								.enableIndication(gattservice.uuid,
										gattcharacter.uuid, descUuid, true);

						this.connection.setNotification(gattservice.uuid,
								gattcharacter.uuid, true);

						Log.d(this.logTag + 51,
								gattcharacter.uuid.toString());
						Thread.sleep(300L);
					}
				}
			}
		}

	}

	/**
	 * Same walk as enableIndicationsLoop, but turns notification on before writing the descriptor.
	 */
	final void enableNotificationsLoop() throws InterruptedException {
		Thread.sleep(100L);
		UUID descUuid = this.profile.clientConfigDescriptor;

		for (GattNode gattservice : services.children) {
			UUID servUuid = gattservice.uuid;
			if ((servUuid.equals(this.profile.deviceInfoService))
					|| (servUuid
							.equals(resolveServiceUuid(this.deviceInfo
									.getDeviceType())))) {

				for (GattNode gattcharacter : gattservice.children) {
					int index = gattcharacter.index;
					if ((index & 0x20) != 0) {
						this.connection.setNotification(gattservice.uuid,
								gattcharacter.uuid, true);

						this.connection.enableIndication(gattservice.uuid,
								gattcharacter.uuid, descUuid, true);

						Log.d(this.logTag + 52,
								gattcharacter.uuid.toString());
						Thread.sleep(300L);
					}
				}
			}
		}

	}

	/**
	 * Writes the single command byte 34 to commandChar of the type service; DisconnectTask calls
	 * it before moving to pairing step 10.
	 */
	final boolean sendDisconnect() {
		byte[] command = { 34, };
		return this.connection.writeCharacteristic(
				resolveServiceUuid(this.deviceInfo.getDeviceType()),
				this.profile.commandChar, command);
	}

	/**
	 * Attaches the event handler to the connection, so setConnection must come first.
	 */
	public void setState(int newState) {
		this.state = newState;
		this.connection.setListener(this.eventListener);
		this.pairStep = 0;
		this.lastPacket = null;
	}

	/**
	 * Starts a pairing run for deviceInfo and returns the result of the connect attempt; the rest
	 * of the run proceeds from connection events.
	 */
	public boolean pair(LSDeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		Log.d(this.logTag + 21, "pair address" + deviceInfo.getDeviceAddress());
		this.state = 1;
		this.pairStep = 1;
		return this.advancePairing();
	}

	/**
	 * Starts an upload run the same way, with uploadStep beginning at stepConnect.
	 */
	public boolean upload(LSDeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		Log.d(this.logTag + 22, "upload address" + deviceInfo.getDeviceAddress());
		this.state = 2;

		this.uploadStep = stepConnect;
		return this.advanceUpload();
	}

	/**
	 * Creates the UUID table and sets the connection; this has to run before pair, upload or any
	 * event, since all of them read profile or connection.
	 */
	public void setConnection(BleController connection) {
		this.profile = new DeviceCodeTable();
		this.connection = connection;
		this.commandBuilder = new DeviceStateBuilder();
		this.pairStep = 0;
		this.state = 0;
	}
}
