package calrovia.ble.commom;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import calrovia.ble.bean.BloodPressureData;
import calrovia.ble.bean.HeightData;
import calrovia.ble.bean.PedometerData;
import calrovia.ble.bean.WeightData;

/**
 * Packs and parses the session's packets. Numbers are little-endian, as Bluetooth carries them.
 * SFLOAT (2 bytes) and FLOAT (4 bytes) are IEEE-11073 numbers: a signed mantissa in the low 12 or
 * 24 bits times ten to the signed exponent in the top 4 or 8 bits.
 *
 * A measurement packet is laid out like the Bluetooth SIG measurement characteristics: a flags
 * byte, the values, then a time stamp (year uint16, month, day, hours, minutes, seconds) when
 * flags bit 0 is set, then a user number (uint8) when bit 1 is set. Without a time stamp the date
 * is the phone's time of arrival; dates read "yyyy-MM-dd HH:mm:ss"; without a user number it is 0.
 * <ul>
 * <li>Weight: flags (bits 2-3 the unit the scale shows, 0 kg, 1 lb, 2 st; bit 4 a second packet
 * follows), weight in kg FLOAT. Values end at byte 5.</li>
 * <li>Weight, second packet: flags (unused), resistance_1 and resistance_2 in ohm FLOAT, body fat
 * percent SFLOAT. 11 bytes.</li>
 * <li>Pedometer: flags, walk steps uint24, run steps uint24, exercise amount SFLOAT, calories in
 * kcal FLOAT, exercise time in minutes uint16, distance in metres uint16, battery percent uint8,
 * sleep status uint8, intensity level uint8. Values end at byte 20.</li>
 * <li>Blood pressure: flags, systolic, diastolic and mean arterial pressure in mmHg SFLOAT, pulse
 * rate per minute SFLOAT. Values end at byte 9.</li>
 * <li>Height: flags, height in cm SFLOAT. Values end at byte 3.</li>
 * </ul>
 */
public class ByteUtils {

	public static byte shortToByte(short value) {
		return (byte) value;
	}

	/** The value as an SFLOAT. */
	public static byte[] floatToShortBytes(float value) {
		int v = toMedFloat(value, 12);
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	/** The value as a FLOAT. */
	public static byte[] floatToBytes(float value) {
		int v = toMedFloat(value, 24);
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	/**
	 * The decimal digits of the value, rounded off while the mantissa is wider than the field
	 * allows (0x7FD or 0x7FFFFD; the codes above are reserved for NaN and infinities).
	 */
	private static int toMedFloat(float value, int bits) {
		BigDecimal d = new BigDecimal(Float.toString(value)).stripTrailingZeros();
		while (d.unscaledValue().abs().compareTo(BigInteger.valueOf((1 << (bits - 1)) - 3)) > 0)
			d = d.setScale(d.scale() - 1, RoundingMode.HALF_UP);
		return (-d.scale() << bits) | (d.unscaledValue().intValue() & ((1 << bits) - 1));
	}

	/** The SFLOAT (len 2) or FLOAT (len 4) at off. */
	private static double med(byte[] b, int off, int len) {
		int e = len * 2, v = (int) uint(b, off, len) << (32 - 8 * len);
		return BigDecimal.valueOf((v << e) >> (e + 32 - 8 * len), -(v >> (32 - e))).doubleValue();
	}

	private static long uint(byte[] b, int off, int len) {
		long v = 0;
		for (int i = len - 1; i >= 0; i--)
			v = (v << 8) | (b[off + i] & 0xFF);
		return v;
	}

	/** The time stamp at off when flags bit 0 is set, else now. */
	private static String date(byte[] b, int off) {
		Calendar c = Calendar.getInstance();
		if ((b[0] & 1) != 0)
			c.set((int) uint(b, off, 2), b[off + 2] - 1, b[off + 3], b[off + 4], b[off + 5], b[off + 6]);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
	}

	/** The user number, at off or after the time stamp there, when flags bit 1 is set, else 0. */
	private static int userNo(byte[] b, int off) {
		return (b[0] & 2) == 0 ? 0 : b[off + (b[0] & 1) * 7] & 0xFF;
	}

	public static WeightData parseWeight(byte[] b) {
		return new WeightData(b[0] & 0x10, date(b, 5), userNo(b, 5), med(b, 1, 4), (b[0] >> 2) & 3, 0, 0, 0);
	}

	/**
	 * The first packet's data with the second packet's resistances and body fat, flag 0; null when
	 * no first packet waits for one.
	 */
	public static WeightData mergeWeight(WeightData first, byte[] b) {
		if (first == null || first.getFlag() == 0)
			return null;
		return new WeightData(0, first.getDate(), first.getUserNo(), first.getWeight(),
				first.getDeviceSelectedUnit(), med(b, 1, 4), med(b, 5, 4), med(b, 9, 2));
	}

	public static PedometerData parsePedometer(byte[] b) {
		return new PedometerData(date(b, 20), userNo(b, 20), (int) uint(b, 1, 3), (int) uint(b, 4, 3),
				med(b, 7, 2), med(b, 9, 4), (int) uint(b, 13, 2), (int) uint(b, 15, 2), b[17] & 0xFF,
				b[18] & 0xFF, b[19] & 0xFF);
	}

	public static BloodPressureData parseBloodPressure(byte[] b) {
		return new BloodPressureData(date(b, 9), userNo(b, 9), med(b, 1, 2), med(b, 3, 2), med(b, 5, 2),
				med(b, 7, 2));
	}

	public static HeightData parseHeight(byte[] b) {
		return new HeightData(date(b, 3), userNo(b, 3), med(b, 1, 2));
	}

	/** The phone's UTC time, in whole seconds since 1970-01-01 00:00 UTC, as a uint32. */
	public static byte[] generateKey() {
		long now = System.currentTimeMillis() / 1000;
		return new byte[] { (byte) now, (byte) (now >> 8), (byte) (now >> 16), (byte) (now >> 24) };
	}
}
