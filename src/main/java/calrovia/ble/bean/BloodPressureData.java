/*
 * An immutable value: the constructor sets each field once and only getters follow. The four
 * readings come from SFLOAT fields, so each is a short decimal such as 120.5. date and userNo
 * follow the parser's rules for every measurement: the device's stamp or the arrival time, and 0
 * without a user.
 */
package calrovia.ble.bean;

/**
 * One blood pressure measurement, from ByteUtils.parseBloodPressure. Pressures in mmHg, pulse
 * rate in beats per minute.
 */
public class BloodPressureData {

	private String date;
	private int userNo;
	private double systolic;
	private double diastolic;
	private double meanArterialPressure;
	private double pulseRate;

	public BloodPressureData(String date, int userNo, double systolic, double diastolic,
			double meanArterialPressure, double pulseRate) {
		this.date = date;
		this.userNo = userNo;
		this.systolic = systolic;
		this.diastolic = diastolic;
		this.meanArterialPressure = meanArterialPressure;
		this.pulseRate = pulseRate;
	}

	public String getDate() {
		return date;
	}

	public int getUserNo() {
		return userNo;
	}

	public double getSystolic() {
		return systolic;
	}

	public double getDiastolic() {
		return diastolic;
	}

	public double getMeanArterialPressure() {
		return meanArterialPressure;
	}

	public double getPulseRate() {
		return pulseRate;
	}
}
