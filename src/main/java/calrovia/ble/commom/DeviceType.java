/*
 * Device kinds; UNKNOWN means none chosen or no code list matched.
 */
package calrovia.ble.commom;

public enum DeviceType{ UNKNOWN,WEIGHT_SCALE,PEDOMETER,BLOOD_PRESSURE,KITCHEN_SCALE,HEIGHT_SCALE,BODY_FAT_SCALE}
