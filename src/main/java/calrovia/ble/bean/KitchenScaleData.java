package calrovia.ble.bean;

/**
 * A kitchen scale reading, passed to DeviceManagerCallback; no packet parser produces one yet.
 */
public class KitchenScaleData {
}
