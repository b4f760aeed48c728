/*
 * Replacement for the lexin body-composition library (lexin.MathTools), which no registry serves:
 * the five members the Lexin plugin calls, computed from published bioelectrical-impedance (BIA)
 * and metabolism equations. Inputs: sex 0 female, 1 male; weight in kg; height in cm; birthday
 * (age in full years today); the scale's foot-to-foot resistance in ohm. A missing input (no
 * birthday, a zero weight, height or resistance) gives 0. highSensitivity is part of the callers'
 * signature; none of these equations needs it.
 */
package lexin;

import java.util.Calendar;
import java.util.Date;

public class MathTools {

	/** Body fat, percent of weight: (weight - FFM) / weight. */
	public static double computeFat(int sex, double weightKg, double heightCm, Date birthday, double resistanceOhm, boolean highSensitivity) {
		double ffm = ffm(sex, weightKg, heightCm, birthday, resistanceOhm);
		return ffm == 0 ? 0 : (weightKg - ffm) / weightKg * 100;
	}

	/**
	 * Body water, percent of weight. Total body water (L) by Lukaski and Bolonchuk 1988 (Aviat
	 * Space Environ Med 59:1163): 0.377 H^2/R + 0.14 W - 0.08 age + 2.9 sex + 4.65.
	 */
	public static double computeTbw(int sex, double weightKg, double heightCm, Date birthday, double resistanceOhm, boolean highSensitivity) {
		if (missing(weightKg, heightCm, birthday, resistanceOhm))
			return 0;
		return (0.377 * heightCm * heightCm / resistanceOhm + 0.14 * weightKg - 0.08 * age(birthday) + 2.9 * sex + 4.65) / weightKg * 100;
	}

	/**
	 * Skeletal muscle mass, kg, by Janssen et al. 2000 (J Appl Physiol 89:465):
	 * 0.401 H^2/R + 3.825 sex - 0.071 age + 5.102.
	 */
	public static double computeMus(int sex, double weightKg, double heightCm, Date birthday, double resistanceOhm, boolean highSensitivity) {
		if (missing(weightKg, heightCm, birthday, resistanceOhm))
			return 0;
		return 0.401 * heightCm * heightCm / resistanceOhm + 3.825 * sex - 0.071 * age(birthday) + 5.102;
	}

	/**
	 * Bone mineral, kg: the 6.8 % mineral share of the fat-free mass in the reference body of
	 * Brozek et al. 1963 (Ann N Y Acad Sci 110:113).
	 */
	public static double computeBone(int sex, double weightKg, double heightCm, Date birthday, double resistanceOhm, boolean highSensitivity) {
		return 0.068 * ffm(sex, weightKg, heightCm, birthday, resistanceOhm);
	}

	/** Basal metabolic rate, kcal/day, by Katch-McArdle: 370 + 21.6 FFM. */
	public static double computeKcal(int sex, double weightKg, double heightCm, Date birthday, double resistanceOhm, boolean highSensitivity) {
		double ffm = ffm(sex, weightKg, heightCm, birthday, resistanceOhm);
		return ffm == 0 ? 0 : 370 + 21.6 * ffm;
	}

	/**
	 * Fat-free mass, kg, by the standing foot-to-foot BIA equation of Wu et al. 2015 (Nutr J
	 * 14:52): 13.055 + 0.204 W + 0.394 H^2/Z - 0.136 age + 8.125 sex; 0 when an input is missing.
	 */
	private static double ffm(int sex, double weightKg, double heightCm, Date birthday, double resistanceOhm) {
		if (missing(weightKg, heightCm, birthday, resistanceOhm))
			return 0;
		return 13.055 + 0.204 * weightKg + 0.394 * heightCm * heightCm / resistanceOhm - 0.136 * age(birthday) + 8.125 * sex;
	}

	private static boolean missing(double weightKg, double heightCm, Date birthday, double resistanceOhm) {
		return birthday == null || weightKg <= 0 || heightCm <= 0 || resistanceOhm <= 0;
	}

	private static int age(Date birthday) {
		Calendar now = Calendar.getInstance(), birth = Calendar.getInstance();
		birth.setTime(birthday);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		birth.add(Calendar.YEAR, age);
		return birth.after(now) ? age - 1 : age;
	}
}
