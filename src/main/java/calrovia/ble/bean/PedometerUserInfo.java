package calrovia.ble.bean;

import calrovia.ble.commom.ByteUtils;

/**
 * The pedometer user's profile, written to the pedometer during a session.
 */
public class PedometerUserInfo {

	private byte sex = WeightUserInfo.SEX_MALE_NORMAL_PERSONS;
	private byte age;
	private float height;
	private float weight;
	private float stride;

	/**
	 * Layout: byte 0 for the command code (the session writes it), sex, age, height in metres
	 * (SFLOAT, 2 bytes), weight in kg (FLOAT, 4 bytes), stride in metres (SFLOAT, 2 bytes): 11
	 * bytes. A new array on every call.
	 */
	public byte[] getCurrentStateBytes() {
		byte[] h = ByteUtils.floatToShortBytes(this.height);
		byte[] w = ByteUtils.floatToBytes(this.weight);
		byte[] s = ByteUtils.floatToShortBytes(this.stride);
		return new byte[] { 0x00, this.sex, this.age, h[0], h[1], w[0], w[1], w[2], w[3], s[0], s[1] };
	}

	public void setSex(byte sex) {
		this.sex = sex;
	}

	public void setAge(byte age) {
		this.age = age;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public void setStride(float stride) {
		this.stride = stride;
	}
}
