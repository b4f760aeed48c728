/* Replacement for the com.chronocloud ryfi Bluetooth body-scale library, which no registry serves:
 * one measurement the scale answers to selectUserScale (layout in BluetoothOpration). */
package com.chronocloud.ryfibluetoothlibrary.entity;

public class TestDataInfo {
    private final long time;
    private final double weight, bf, watrer, muscle, bone, sfat;
    private final int bmr, infat, bodyage;

    public TestDataInfo(long time, double weight, double bf, double watrer, double muscle, double bone,
            int bmr, double sfat, int infat, int bodyage) {
        this.time = time;
        this.weight = weight;
        this.bf = bf;
        this.watrer = watrer;
        this.muscle = muscle;
        this.bone = bone;
        this.bmr = bmr;
        this.sfat = sfat;
        this.infat = infat;
        this.bodyage = bodyage;
    }

    /** When the answer arrived, in ms since 1970. */
    public long getTime() { return time; }
    /** kg */
    public double getWeight() { return weight; }
    /** body fat, % */
    public double getBf() { return bf; }
    /** water, % */
    public double getWatrer() { return watrer; }
    /** muscle, % */
    public double getMuscle() { return muscle; }
    /** bone, kg */
    public double getBone() { return bone; }
    /** basal metabolic rate, kcal */
    public int getBmr() { return bmr; }
    /** subcutaneous fat, % */
    public double getSfat() { return sfat; }
    /** visceral fat level */
    public int getInfat() { return infat; }
    public int getBodyage() { return bodyage; }
}
