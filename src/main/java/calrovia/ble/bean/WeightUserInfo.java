/*
 * Keeps one weight-scale user's profile with preset defaults and packs it into a fixed 15-byte
 * payload in getBytes. The setters for product user number, sex and unit clamp bad input to a
 * default instead of rejecting it. The activity-level setter ignores bad input and keeps the old
 * value, and the other setters store whatever they get. BleDeviceManager.setUserInfo hands an
 * instance to the device session.
 */
package calrovia.ble.bean;

import calrovia.ble.commom.ByteUtils;

public class WeightUserInfo {

	public static final short UNIT_KG = 0;
	public static final short UNIT_LB = 1;
	public static final short UNIT_ST = 2;

	public static final short PRODUCT_USER_NUMBER_NO_SPECIFIED_USER = 0;
	public static final short PRODUCT_USER_NUMBER_UNKNOWN_USER = 255;

	public static final short SEX_MALE_NORMAL_PERSONS = 1;
	public static final short SEX_FEMALE_NORMAL_PERSONS = 2;
	public static final short SEX_MALE_ATHLETE = 3;
	public static final short SEX_FEMALE_ATHLETE = 4;

    public static final short ATHLETE_ACTIVITY_LEVEL_1 = 1;
    public static final short ATHLETE_ACTIVITY_LEVEL_2 = 2;
    public static final short ATHLETE_ACTIVITY_LEVEL_3 = 3;
    public static final short ATHLETE_ACTIVITY_LEVEL_4 = 4;
    public static final short ATHLETE_ACTIVITY_LEVEL_5 = 5;
    
    /**
     * Defaults to all flag bits set; sent unchanged as the second payload byte.
     */
    private byte flags = (byte)0xFF;
    private byte age = 1;
    private short productUserNumber = 1;
    private byte sex = 1;
    private float height = 1;
    private short athleteActivityLevel = 1;
    private byte unit = UNIT_KG;
    private float goalWeight = 1;
    private float waistline = 1;

	public byte getAge() {
		return age;
	}

	public short getAthleteActivityLevel() {
		return athleteActivityLevel;
	}

	/**
	 * Layout: 0x00, flags, user number, sex, age, height (2 bytes), activity level, unit, goal
	 * weight (4 bytes), waistline (2 bytes), 15 bytes in total. Byte order within the multi-byte
	 * fields is whatever ByteUtils produces.
	 */
	public byte[] getBytes() {
		return new byte[] { 0x00, this.flags,
                ByteUtils.shortToByte(this.productUserNumber),
                ByteUtils.shortToByte(this.sex), 
                ByteUtils.shortToByte(this.age), 
                ByteUtils.floatToShortBytes(this.height)[0],
                ByteUtils.floatToShortBytes(this.height)[1], 
                ByteUtils.shortToByte(this.athleteActivityLevel),
                this.unit, 
                ByteUtils.floatToBytes(this.goalWeight)[0],
                ByteUtils.floatToBytes(this.goalWeight)[1], 
                ByteUtils.floatToBytes(this.goalWeight)[2],
                ByteUtils.floatToBytes(this.goalWeight)[3],
                ByteUtils.floatToShortBytes(this.waistline)[0], 
                ByteUtils.floatToShortBytes(this.waistline)[1] };
	}

	public float getGoalWeight() {
		return goalWeight;
	}

	public float getHeight() {
		return height;
	}

	public short getProductUserNumber() {
		return productUserNumber;
	}

	public byte getSex() {
		return sex;
	}

	public byte getUnit() {
		return unit;
	}

	public float getWaistline() {
		return waistline;
	}
	
	/**
	 * No range check. Because age is a byte, a value above 127 has to be cast and arrives
	 * negative: (byte) 200 is -56.
	 */
	public void setAge(byte age){
		this.age = age;
	}

	public void setAthleteActivityLevel(short athleteActivityLevel) {

        // Accepts 0 to 5. Anything else leaves the previous level, so setAthleteActivityLevel(7)
        // keeps the default 1.
        if(athleteActivityLevel >= 0 && athleteActivityLevel <= ATHLETE_ACTIVITY_LEVEL_5)
            this.athleteActivityLevel = athleteActivityLevel;

	}

	public void setGoalWeight(float goalWeight) {
		this.goalWeight = goalWeight;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setProductUserNumber(short productUserNumber) {

        // Accepts 1 to 255. Zero, negatives and values above 255 become 0, so 300 is stored as 0.
        if(productUserNumber <= PRODUCT_USER_NUMBER_UNKNOWN_USER && productUserNumber > PRODUCT_USER_NUMBER_NO_SPECIFIED_USER)
            this.productUserNumber = productUserNumber;
        else
            this.productUserNumber = PRODUCT_USER_NUMBER_NO_SPECIFIED_USER;

	}

	public void setSex(byte sex) {

        // Accepts 1 to 4; any other value falls back to 1.
        if(sex >= SEX_MALE_NORMAL_PERSONS && sex <= SEX_FEMALE_ATHLETE)
            this.sex = sex;
        else
            this.sex = SEX_MALE_NORMAL_PERSONS;

	}

	public void setUnit(byte unit) {

        // The byte is widened to compare with the short constants. Only 0, 1 and 2 pass, and
        // anything else becomes kilograms.
        if(unit == UNIT_KG || unit == UNIT_LB || unit == UNIT_ST)
            this.unit = unit;
        else
            this.unit = UNIT_KG;

	}

	public void setWaistline(float waistline) {
		this.waistline = waistline;
	}

}
