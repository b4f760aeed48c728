package calrovia.ble.bean;

/**
 * One weight measurement, from ByteUtils.parseWeight. flag is non-zero while a second packet with
 * the resistances and body fat is still to come (ByteUtils.mergeWeight adds it). weight is in kg;
 * deviceSelectedUnit is the unit the scale shows (WeightUserInfo.UNIT_KG, UNIT_LB, UNIT_ST).
 */
public class WeightData {

	private int flag;
	private String date;
	private String deviceId;
	private int userNo;
	private double weight;
	private int deviceSelectedUnit;
	private double resistance_1;
	private double resistance_2;
	private double pbf;

	public WeightData(int flag, String date, int userNo, double weight, int deviceSelectedUnit,
			double resistance_1, double resistance_2, double pbf) {
		this.flag = flag;
		this.date = date;
		this.userNo = userNo;
		this.weight = weight;
		this.deviceSelectedUnit = deviceSelectedUnit;
		this.resistance_1 = resistance_1;
		this.resistance_2 = resistance_2;
		this.pbf = pbf;
	}

	public int getFlag() {
		return flag;
	}

	public String getDate() {
		return date;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getUserNo() {
		return userNo;
	}

	public double getWeight() {
		return weight;
	}

	public int getDeviceSelectedUnit() {
		return deviceSelectedUnit;
	}

	public double getResistance_1() {
		return resistance_1;
	}

	public double getResistance_2() {
		return resistance_2;
	}

	public double getPbf() {
		return pbf;
	}
}
