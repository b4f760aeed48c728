/*
 * Receives what the manager and its session report to the app: found devices, pairing results, one
 * method for each kind of measurement, and the end of a transfer. initialize and setCallback give
 * the same instance to both the manager and the session.
 */
package calrovia.ble.commom;

import calrovia.ble.bean.BloodPressureData;
import calrovia.ble.bean.HeightData;
import calrovia.ble.bean.KitchenScaleData;
import calrovia.ble.bean.LSDeviceInfo;
import calrovia.ble.bean.PedometerData;
import calrovia.ble.bean.WeightData;

public interface DeviceManagerCallback {
	
	void onDiscoverDevice(LSDeviceInfo mDeviceInfo);	
			
	void onPairedResults(LSDeviceInfo mLSDeviceInfo, int onPairedStatus);
	
	void onReceivePedometerMeasurementData(PedometerData pedometerData);
	
	void onReceiveWeightMeasurementData(WeightData weightData);
	
	void onReceiveKitchenScaleMeasurementData(KitchenScaleData kitchenScaleData);
	
	void onReceiveHeightMeasurementData(HeightData heightData);
	
	void onReceiveBloodPressureMeasurementData(BloodPressureData bloodPressureData);
	 
	void onReceiveDataFinish(int action);
}
