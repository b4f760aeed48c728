/*
 * Filled once by the constructor from one pedometer packet, then only read. Each range follows its
 * field's width: walkSteps and runSteps are uint24 (0 to 16777215), exerciseTime and distance
 * uint16 (0 to 65535), battery, sleepStatus and intensityLevel one unsigned byte (0 to 255).
 */
package calrovia.ble.bean;

/**
 * One pedometer record, from ByteUtils.parsePedometer. calories in kcal, exerciseTime in minutes,
 * distance in metres, battery in percent.
 */
public class PedometerData {

	private String date;
	private String deviceId;
	private int userNo;
	/**
	 * Three little-endian bytes: D2 04 00 gives 1234.
	 */
	private int walkSteps;
	private int runSteps;
	/**
	 * An SFLOAT: 0xF019 is mantissa 25 with exponent -1, so 2.5.
	 */
	private double examount;
	/**
	 * A FLOAT: 78 03 00 FF is 888 times ten to the -1, so 88.8.
	 */
	private double calories;
	private int exerciseTime;
	private int distance;
	private int battery;
	private int sleepStatus;
	private int intensityLevel;

	public PedometerData(String date, int userNo, int walkSteps, int runSteps, double examount,
			double calories, int exerciseTime, int distance, int battery, int sleepStatus,
			int intensityLevel) {
		this.date = date;
		this.userNo = userNo;
		this.walkSteps = walkSteps;
		this.runSteps = runSteps;
		this.examount = examount;
		this.calories = calories;
		this.exerciseTime = exerciseTime;
		this.distance = distance;
		this.battery = battery;
		this.sleepStatus = sleepStatus;
		this.intensityLevel = intensityLevel;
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

	public int getWalkSteps() {
		return walkSteps;
	}

	public int getRunSteps() {
		return runSteps;
	}

	public double getExamount() {
		return examount;
	}

	public double getCalories() {
		return calories;
	}

	public int getExerciseTime() {
		return exerciseTime;
	}

	public int getDistance() {
		return distance;
	}

	public int getBattery() {
		return battery;
	}

	public int getSleepStatus() {
		return sleepStatus;
	}

	public int getIntensityLevel() {
		return intensityLevel;
	}
}
