/*
 * Holds the identifiers that a Bluetooth LE client for these devices needs. These are the GATT
 * service, characteristic and descriptor UUIDs in the Bluetooth base-UUID form, one-byte command
 * and mode codes, and per-type lists of five-character device codes. collectAllCodes joins the six
 * code lists into allCodes and returns that list. BleDeviceManager uses the joined list as its
 * scan whitelist and finds a device's type by checking which single list contains its code. One
 * code can sit in more than one list, so the joined list can hold duplicates.
 */
package calrovia.ble.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class DeviceCodeTable {

	// all device codes collected by collectAllCodes()
	public ArrayList<String> allCodes;

	/**
	 * Standard Device Information Service; its characteristics are the SIG UUIDs listed after the
	 * mode bytes.
	 */
	public final UUID deviceInfoService = UUID
			.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	public final UUID commandChar = UUID
			.fromString("00008a81-0000-1000-8000-00805f9b34fb");

	public final UUID responseChar = UUID
			.fromString("00008a82-0000-1000-8000-00805f9b34fb");

	/**
	 * Client Characteristic Configuration descriptor, the standard descriptor a client writes to
	 * turn on notifications or indications for a characteristic.
	 */
	public final UUID clientConfigDescriptor = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final UUID weightScaleService = UUID
			.fromString("00007802-0000-1000-8000-00805f9b34fb");

	public final UUID weightChar = UUID
			.fromString("00008a21-0000-1000-8000-00805f9b34fb");

	public final UUID weightAppendChar = UUID
			.fromString("00008a22-0000-1000-8000-00805f9b34fb");

	public final UUID ackChar = UUID
			.fromString("00008a23-0000-1000-8000-00805f9b34fb");

	public final UUID controlChar = UUID
			.fromString("00008a20-0000-1000-8000-00805f9b34fb");

	public final UUID bloodPressureService = UUID
			.fromString("00007809-0000-1000-8000-00805f9b34fb");

	public final UUID pairCommandChar = UUID
			.fromString("00008a91-0000-1000-8000-00805f9b34fb");

	public final UUID pairResponseChar = UUID
			.fromString("00008a92-0000-1000-8000-00805f9b34fb");

	public final UUID pairControlChar = UUID
			.fromString("00008a90-0000-1000-8000-00805f9b34fb");

	public final UUID pedometerService = UUID
			.fromString("00007801-0000-1000-8000-00805f9b34fb");

	public final UUID uploadChar = UUID
			.fromString("00008a11-0000-1000-8000-00805f9b34fb");

	public final UUID downloadChar = UUID
			.fromString("00008a10-0000-1000-8000-00805f9b34fb");

	public final UUID kitchenScaleService = UUID
			.fromString("0000780a-0000-1000-8000-00805f9b34fb");

	public final UUID heightScaleService = UUID
			.fromString("00007803-0000-1000-8000-00805f9b34fb");

	public final UUID rawChar = UUID
			.fromString("00008a31-0000-1000-8000-00805f9b34fb");

	public final UUID rawAckChar = UUID
			.fromString("00008a32-0000-1000-8000-00805f9b34fb");

	public final UUID rawControlChar = UUID
			.fromString("00008a30-0000-1000-8000-00805f9b34fb");

	public final UUID bodyFatScaleService = UUID
			.fromString("000078a2-0000-1000-8000-00805f9b34fb");

	/**
	 * Command codes, one byte each and every value below 0x80, so each literal fits a byte without
	 * a cast.
	 */
	public final byte codeIdle = 0x01;
	public final byte codeStart = 0x02;
	public final byte codeSync = 0x03;
	public final byte codeStop = 0x04;
	public final byte codeSetup = 0x05;
	public final byte codeData = 0x06;
	public final byte codeAck = 0x07;
	public final byte codeReset = 0x08;
	public final byte codeEnd = 0x09;
	public final byte codeMeasureBegin = 0x20;
	public final byte codeMeasureData = 0x21;
	public final byte codeMeasureEnd = 0x22;
	public final byte codeQuery = 0x40;
	public final byte codeQueryReply = 0x41;
	public final byte codeQueryResult = 0x42;
	public final byte codeWriteReply = 0x43;
	public final byte codeNotify = 0x44;
	public final byte codeUpload = 0x50;
	public final byte codeUploadAck = 0x51;
	public final byte codeDownload = 0x52;
	public final byte codeDownloadAck = 0x53;

	/**
	 * Mode values run 0x00 to 0x03 and overlap the command codes numerically, so a byte has to be
	 * read in its field to know which set it belongs to.
	 */
	public final byte modeOff = 0x00;
	public final byte modeOn = 0x01;
	public final byte modeAuto = 0x02;
	public final byte modeManual = 0x03;

	/*DeviceInformation service for Bluetooth(R) SIG*/
	public final UUID manufacturerNameChar = UUID
			.fromString("00002a29-0000-1000-8000-00805f9b34fb");

	public final UUID modelNumberChar = UUID
			.fromString("00002a24-0000-1000-8000-00805f9b34fb");

	public final UUID serialNumberChar = UUID
			.fromString("00002a25-0000-1000-8000-00805f9b34fb");

	public final UUID hardwareRevisionChar = UUID
			.fromString("00002a27-0000-1000-8000-00805f9b34fb");

	public final UUID firmwareRevisionChar = UUID
			.fromString("00002a26-0000-1000-8000-00805f9b34fb");

	public final UUID softwareRevisionChar = UUID
			.fromString("00002a28-0000-1000-8000-00805f9b34fb");

	public final UUID systemIdChar = UUID
			.fromString("00002a23-0000-1000-8000-00805f9b34fb");

	public final UUID pnpIdChar = UUID
			.fromString("00002a50-0000-1000-8000-00805f9b34fb");

	/**
	 * Each code is exactly five characters and is compared with the five characters after the
	 * action flag of an advertised code, so the trailing spaces in entries such as "102B " are
	 * part of the match.
	 */
	public String[] pedometerCodes = { "406A0", "402A0", "402A1", "405A0",
			"401A0" };

	/**
	 * "202B " and "203B " also appear in bodyFatScaleCodes; getDeviceType tests this list last, so
	 * those shared codes resolve to WEIGHT_SCALE.
	 */
	public String[] weightScaleCodes = { "102B ", "103B ", "106A0", "12660",
			"102B1", "12661", "12662", "101A0", "12300", "12690", "922A0",
			"202B ", "203B ", "102B0", "12301", "106A1", "922A1" };

	public String[] bloodPressureCodes = { "1014B", "810A0", "802A0", "805A0",
			"1018B", "808A0", "13950", "13930", "13960", "10140", "810A1",
			"802A1", "805A1", "10180", "10141", "802A2", "10181", "10142",
			"802A3", "10182", "10143", "802A4", "10144", "10145", "10146",
			"10147", "10148", "10149", "1014A", "1014C", "995A0" };

	public String[] kitchenScaleCodes = { "1136B" };

	public String[] heightScaleCodes = { "305A0" };

	public String[] bodyFatScaleCodes = { "1251B", "1255B", "1256B", "1257B",
			"1144B", "12670", "13190", "202B ", "203B ", "202B5", "203B0",
			"12510", "12550", "12560", "12570", "12671", "13191", "202B6",
			"203B1", "13192", "203B2", "203B3", "203B4", "202B0" };

	/**
	 * Builds a new list on each call, in the order pedometer, weight, blood pressure, kitchen,
	 * body fat, height. Elements are copied out of the arrays, so later edits to the arrays do not
	 * reach the returned list. With the arrays as shown it holds 5 + 17 + 31 + 1 + 24 + 1 = 79
	 * entries, where "202B " and "203B " appear twice each.
	 */
	public ArrayList<String> collectAllCodes() {
		this.allCodes = new ArrayList<String>();
		this.allCodes.addAll(Arrays.asList(pedometerCodes));
		this.allCodes.addAll(Arrays.asList(weightScaleCodes));
		this.allCodes.addAll(Arrays.asList(bloodPressureCodes));
		this.allCodes.addAll(Arrays.asList(kitchenScaleCodes));
		this.allCodes.addAll(Arrays.asList(bodyFatScaleCodes));
		this.allCodes.addAll(Arrays.asList(heightScaleCodes));
		
		return this.allCodes;
	}



}
