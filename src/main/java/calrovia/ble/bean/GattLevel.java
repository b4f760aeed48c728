/*
 * Names the four depths of a GATT tree, from device down to descriptor.
 */
package calrovia.ble.bean;

public enum GattLevel{ DEVICE,SERVICE,CHARACTER,DESCRIPTOR }
