package calrovia.ble.commom;

/**
 * Which broadcasts a scan accepts, by the first character of the device name: ALL any, NORMAL
 * '0' (a measurement to upload), PAIR '1' (a device asking to pair).
 */
public enum BroadCastType{ ALL,NORMAL,PAIR }
