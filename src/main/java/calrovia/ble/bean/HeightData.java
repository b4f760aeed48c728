/*
 * Set once in the constructor; height comes from an SFLOAT, date from the device's stamp or the
 * arrival time, userNo 0 when absent.
 */
package calrovia.ble.bean;

/**
 * One height measurement in cm, from ByteUtils.parseHeight.
 */
public class HeightData {

	private String date;
	private int userNo;
	private double height;

	public HeightData(String date, int userNo, double height) {
		this.date = date;
		this.userNo = userNo;
		this.height = height;
	}

	public String getDate() {
		return date;
	}

	public int getUserNo() {
		return userNo;
	}

	public double getHeight() {
		return height;
	}
}
