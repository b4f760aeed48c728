package calrovia.ble.bean;

/**
 * Created by the session for device state commands; no command is built with it yet.
 */
public class DeviceStateBuilder {
}
