package com.belvivia.phonegap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import lexin.MathTools;

import calrovia.ble.bean.BloodPressureData;
import calrovia.ble.bean.HeightData;
import calrovia.ble.bean.KitchenScaleData;
import calrovia.ble.bean.LSDeviceInfo;
import calrovia.ble.bean.PedometerData;
import calrovia.ble.bean.WeightData;
import calrovia.ble.commom.BleDeviceManager;
import calrovia.ble.commom.DeviceManagerCallback;
import calrovia.ble.commom.DeviceType;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// use gson to serialize and deserialize some instance data

@SuppressLint("SimpleDateFormat")
public class Lexin extends CordovaPlugin {
	
	private BleDeviceManager   bleDeviceManager;	
	
	/**
	 * This decides what onDiscoverDevice does with a found device. It starts at 0, which matches
	 * no mode, so discoveries before initService or a start call only report state 2.
	 */
	private int scanType;
	private static final int BT_SCAN_TYPE_NONE  = 90;
	private static final int BT_SCAN_TYPE_REQUEST_ALL = 91;	
	private static final int BT_SCAN_TYPE_PAIR  = 100;
	private static final int BT_SCAN_TYPE_PAIR_WEIGHT  = 101;
	private static final int BT_SCAN_TYPE_PAIR_PEDOMETER  = 102;
	/**
	 * 103 is sent on the state callback, alongside the BT_STATE values (0 to 41), which never
	 * reach it. 101 and 102 are sent only as LEXIN_BT_PAIR_TYPE in the pair info.
	 */
	private static final int BT_SCAN_TYPE_PAIR_DEVICE_ERROR  = 103;

	/**
	 * This is set only by setUserData, which converts the metre input to centimetres.
	 */
	private double height;	//in cm
	private int sex; //0 means female, 1 means male
	private Date birthday;
	private SimpleDateFormat dateformat; 
	private int deviceType;

	private SharedPreferences sharedPref;
	private Gson gson;
	/**
	 * This holds the device last chosen for pairing or reading. In request-all it is the record
	 * restored from preferences.
	 */
	private LSDeviceInfo mDevice; // also for serialize and deserialize

	private CallbackContext stateCallback = null;
	private CallbackContext weightCallback = null;
	private CallbackContext pedometerCallback = null;
	private CallbackContext pairInfoCallback = null;
		
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.sharedPref = this.cordova.getActivity().getSharedPreferences("lexin", Context.MODE_PRIVATE);
		this.gson = new Gson();
		this.dateformat = new SimpleDateFormat("yyyy/MM/dd"); 

		this.bleDeviceManager = BleDeviceManager.getInstance();
		this.bleDeviceManager.initialize(this.cordova.getActivity().getApplicationContext(), new DeviceManagerCallback() {

			//save device, then bleDeviceManager.toPairDevice(device); 
		    @Override
		    public void onDiscoverDevice(final LSDeviceInfo device)
		    {
		    	Log.d("onDiscoverDevice","OK");
		    	if (device != null) {
		    		sendState(BT_STATE_LEXIN_SCAN_DISCOVERED);

		    		if( scanType == BT_SCAN_TYPE_PAIR )
		    		{
		    			//Save device  
		    			mDevice = device;
		    			// Scanning stops on the first discovery whether or not its type matches,
		    			// so a mismatch ends the pairing attempt.
		    			bleDeviceManager.stopScanning();
		    			// deviceType 1 requires a weight scale and 2 a pedometer. Any other value
		    			// pairs whatever device is found first.
		    			if( deviceType == 1 &&
		    					device.getDeviceType() != DeviceType.WEIGHT_SCALE){
			    			// The discoverd device type is not match with target
			    			sendState(BT_SCAN_TYPE_PAIR_DEVICE_ERROR);	    				
		    			}
		    			else if( deviceType == 2 &&
		    					device.getDeviceType() != DeviceType.PEDOMETER){
			    			// The discoverd device type is not match with target
			    			sendState(BT_SCAN_TYPE_PAIR_DEVICE_ERROR);	    				
		    			}
		    			else{
		    				// Pairing is posted to the UI thread rather than run in the discovery
		    				// callback. The runnable reads mDevice when it runs.
		    				cordova.getActivity().runOnUiThread(new Runnable(){
		    					@Override
		    					public void run(){
		    						sendState(BT_STATE_LEXIN_PAIR_BEGIN);
		    						bleDeviceManager.toPairDevice(mDevice);	 
		    					}                
		    				});

		    			}
		    		}
		    		else if( scanType == BT_SCAN_TYPE_REQUEST_ALL)
		    		{
		    			// only read data from a device that was paired and saved before
		            	String jsonDevice;
		            	String sdi;
		            	String viewAlertWeight;
		            	String viewAlertPedometer;
		            	viewAlertWeight = "not found!";
		            	viewAlertPedometer = "not found!";
		            	
		    			if( device.getDeviceType() == DeviceType.WEIGHT_SCALE )
		    			{
		    				// The saved record is the Gson JSON of LSDeviceInfo written by
		    				// onPairedResults.
		    				jsonDevice = sharedPref.getString("LEXIN_BT_PAIR_WEIGHT", viewAlertWeight );
			    			// This is an identity check, not equals. It holds only because
			    			// getString hands back the passed default object itself when no weight
			    			// scale was saved. Reaching the else branch means a scale was paired
			    			// and stored before.
			    			if( jsonDevice == viewAlertWeight ){		    				
			    				sendState(BT_STATE_LEXIN_PAIR_NEED_WIGHT);
			    				return;
			    			}
			    			else{
		    					LSDeviceInfo paired_device = gson.fromJson(jsonDevice, LSDeviceInfo.class );
			    				
		    					sdi = paired_device.getDeviceAddress();
		    					// Devices are matched by address only.
		    					if( sdi.equals(device.getDeviceAddress()) )
			    				{
		    						// The stored record, not the discovered one, is used for
		    						// reading, so the details saved at pairing go with the
		    						// request.
		    						mDevice = paired_device;
			    					bleDeviceManager.stopScanning();
			    	    			cordova.getActivity().runOnUiThread(new Runnable(){
			    						@Override
			    						public void run(){
			    							sendState(BT_STATE_LEXIN_PAIR_ENQUEUE);
			    							bleDeviceManager.getDeviceMeasurementData(mDevice);
			    						}                
			    					});		    					
			    				}
			    				else{
				    				// Scanning is not stopped here. A scale of the same type with
				    				// another address only reports state 7, and the scan goes on.
				    				sendState(BT_STATE_LEXIN_PAIR_NEED_WIGHT);			    					
			    				}
		    				}
		    			}
		    			else if( device.getDeviceType() == DeviceType.PEDOMETER )
		    			{
		    				jsonDevice = sharedPref.getString("LEXIN_BT_PAIR_PEDOMETER", viewAlertPedometer );
			    			// Same identity check as for the scale. It is true only when no
			    			// pedometer record has been saved.
			    			if( jsonDevice == viewAlertPedometer ){
			    				sendState(BT_STATE_LEXIN_PAIR_NEED_PEDOMETER);
			    				return;
			    			}
			    			else{
		    					LSDeviceInfo paired_device = gson.fromJson(jsonDevice, LSDeviceInfo.class );
			    				
		    					sdi = paired_device.getDeviceAddress();
		    					if( sdi.equals(device.getDeviceAddress()) )
			    				{
		    						mDevice = paired_device;
			    					bleDeviceManager.stopScanning();
			    	    			cordova.getActivity().runOnUiThread(new Runnable(){
			    						@Override
			    						public void run(){
			    							sendState(BT_STATE_LEXIN_PAIR_ENQUEUE);
			    							bleDeviceManager.getDeviceMeasurementData(mDevice);
			    						}                
			    					});		    					
			    				}
			    				else{
				    				sendState(BT_STATE_LEXIN_PAIR_NEED_PEDOMETER);			    					
			    				}
		    				}
		    			}
		    			else{
		    				//wrong discoverd device type
		    				sendState(BT_STATE_LEXIN_UNSURPORT_SENSOR);
		    			}
		    		}
		    	}
		    	
		    }
		    
		    //save device info and send it to the pair info callback
		    @Override
		    public void onPairedResults(final LSDeviceInfo device, int statusCode)
		    {
		    	Log.d("onPairedResults","OK");
		    	// The paired device is saved only inside this check. A pairing that completes
		    	// while no pair info callback is registered is never stored, so request-all later
		    	// reports the device as needing pairing.
		    	if( pairInfoCallback != null ){
		    		try{
		    			JSONObject arrDeviceData = new JSONObject();
		    			if( device != null && statusCode == 0)
		    			{
		    				// State 5 is sent before the type is checked. A device that is neither
		    				// a scale nor a pedometer therefore yields 5 and then 4.
		    				sendState(BT_STATE_LEXIN_PAIR_SUCESS);
		    				
		    				String jsonDevice;

		    				if( device.getDeviceType() == DeviceType.WEIGHT_SCALE )
		    				{
		    					// There is one record per device type, so a new pairing overwrites
		    					// the saved one. commit writes synchronously, so the record exists
		    					// before state 6 and the pair info are sent.
		    					SharedPreferences.Editor editor = sharedPref.edit();
		    					jsonDevice = gson.toJson(device);
			    				editor.putString("LEXIN_BT_PAIR_WEIGHT", jsonDevice );
			    				editor.commit();

			    		        // send info
			    		        arrDeviceData.put("LEXIN_BT_PAIR_TYPE", BT_SCAN_TYPE_PAIR_WEIGHT );
			    		        arrDeviceData.put("LEXIN_BT_PAIR_SIGNATURE", device.getModelNumber());
			    		        arrDeviceData.put("LEXIN_BT_PAIR_PW", device.getPassword());

			    		        arrDeviceData.put("LEXIN_BT_PAIR_SDI",device.getDeviceAddress());  	//device address
			    		        arrDeviceData.put("LEXIN_BT_PAIR_MUQ", device.getBroadcastID());	//device broadcast id
			    		        arrDeviceData.put("LEXIN_BT_PAIR_DID", device.getDeviceId());		//device id
			    		        arrDeviceData.put("LEXIN_BT_PAIR_DSN", device.getDeviceSn());
			    		        arrDeviceData.put("LEXIN_BT_PAIR_SN", device.getDeviceName());

			    		        arrDeviceData.put("LEXIN_BT_PAIR_HV", device.getHardwareVersion());
			    		        arrDeviceData.put("LEXIN_BT_PAIR_SV", device.getSoftwareVersion());
			    		        arrDeviceData.put("LEXIN_BT_PAIR_FV", device.getFirmwareVersion());

			    		        arrDeviceData.put("LEXIN_BT_PAIR_MN", device.getManufactureName());
			    		        arrDeviceData.put("LEXIN_BT_PAIR_SID", device.getSystemId());
	
								// save device record
			    				sendState(BT_STATE_LEXIN_PAIR_SAVED);

			    				PluginResult result = new PluginResult(PluginResult.Status.OK, arrDeviceData);
								result.setKeepCallback(true);
								pairInfoCallback.sendPluginResult(result);
		    				}
		    				else if( device.getDeviceType() == DeviceType.PEDOMETER )
		    				{
		    					SharedPreferences.Editor editor = sharedPref.edit();
		    					jsonDevice = gson.toJson(device);
			    				editor.putString("LEXIN_BT_PAIR_PEDOMETER", jsonDevice );
			    				editor.commit();

			    		        // send info
			    		        arrDeviceData.put("LEXIN_BT_PAIR_TYPE", BT_SCAN_TYPE_PAIR_PEDOMETER );
			    		        arrDeviceData.put("LEXIN_BT_PAIR_SIGNATURE", device.getModelNumber());
			    		        arrDeviceData.put("LEXIN_BT_PAIR_PW", device.getPassword());

			    		        arrDeviceData.put("LEXIN_BT_PAIR_SDI",device.getDeviceAddress());  	//device address
			    		        arrDeviceData.put("LEXIN_BT_PAIR_MUQ", device.getBroadcastID());	//device broadcast id
			    		        arrDeviceData.put("LEXIN_BT_PAIR_DID", device.getDeviceId());		//device id
			    		        arrDeviceData.put("LEXIN_BT_PAIR_DSN", device.getDeviceSn());
			    		        arrDeviceData.put("LEXIN_BT_PAIR_SN", device.getDeviceName());

			    		        arrDeviceData.put("LEXIN_BT_PAIR_HV", device.getHardwareVersion());
			    		        arrDeviceData.put("LEXIN_BT_PAIR_SV", device.getSoftwareVersion());
			    		        arrDeviceData.put("LEXIN_BT_PAIR_FV", device.getFirmwareVersion());

			    		        arrDeviceData.put("LEXIN_BT_PAIR_MN", device.getManufactureName());
			    		        arrDeviceData.put("LEXIN_BT_PAIR_SID", device.getSystemId());
		    		        
								// save device record
			    				sendState(BT_STATE_LEXIN_PAIR_SAVED);

			    				PluginResult result = new PluginResult(PluginResult.Status.OK, arrDeviceData);
								result.setKeepCallback(true);
								pairInfoCallback.sendPluginResult(result);

		    				}
		    				else{
			    				sendState(BT_STATE_LEXIN_PAIR_FAIL);	    					
		    				}
		    			}
		    			else{
		    				sendState(BT_STATE_LEXIN_PAIR_FAIL);
		    			}
		    			
		    		}
		    		catch(JSONException e){
		    			e.printStackTrace();
		    		}
		    	}
		    	
		    }		    
			    
		    @Override
		    public void onReceiveWeightMeasurementData(WeightData wData)
		    {
		    	Log.d("onReceiveWeightMeasurementData","OK");
		    	// Readings are forwarded only while a weight callback is registered. Without one
		    	// they are only logged.
		    	if( weightCallback != null ){
		    		try{
		    			JSONObject arrWeightData = new JSONObject();
		    			if( wData != null )
		    			{
		    				// All five body values use height, sex and birthday from setUserData.
		    				// Before that runs, height is 0.0, sex is 0 and birthday is null.
		    				double Bone = MathTools.computeBone(
		    						sex, 		//device value, 0 means female, 1 means male
		    						wData.getWeight(),  		//the weight that got from the weight measurement device (eg. balance)
									//getUnit,0 means kilograms(kg). 1 means jin. 2 means pounds(lb). 3 means stone(st).
		    						height,			//getUnit,height in centimeters, such as 165.0f, 189.0f
									birthday,		//getUnit, birthday
									wData.getResistance_1(),  	//the resistance that got from the weight measurement device (eg. balance)
									false);		//getUnit,true means scale support high sensitivity measurement,//false means scale not support high sensitivity measurement");
		    				double Fat = MathTools.computeFat(
		    						sex, 		//device value, 0 means female, 1 means male
		    						wData.getWeight(),  		//the weight that got from the weight measurement device (eg. balance)
									//getUnit,0 means kilograms(kg). 1 means jin. 2 means pounds(lb). 3 means stone(st).
		    						height,			//getUnit,height in centimeters, such as 165.0f, 189.0f
									birthday,		//getUnit, birthday
									wData.getResistance_1(),  	//the resistance that got from the weight measurement device (eg. balance)
									false);		//getUnit,true means scale support high sensitivity measurement,//false means scale not support high sensitivity measurement");
		    				double Kcal = MathTools.computeKcal(
		    						sex, 		//device value, 0 means female, 1 means male
		    						wData.getWeight(),  		//the weight that got from the weight measurement device (eg. balance)
									//getUnit,0 means kilograms(kg). 1 means jin. 2 means pounds(lb). 3 means stone(st).
		    						height,			//getUnit,height in centimeters, such as 165.0f, 189.0f
									birthday,		//getUnit, birthday
									wData.getResistance_1(),  	//the resistance that got from the weight measurement device (eg. balance)
									false);		//getUnit,true means scale support high sensitivity measurement,//false means scale not support high sensitivity measurement");
		    				double Mus = MathTools.computeMus(
		    						sex, 		//device value, 0 means female, 1 means male
		    						wData.getWeight(),  		//the weight that got from the weight measurement device (eg. balance)
									//getUnit,0 means kilograms(kg). 1 means jin. 2 means pounds(lb). 3 means stone(st).
		    						height,			//getUnit,height in centimeters, such as 165.0f, 189.0f
									birthday,		//getUnit, birthday
									wData.getResistance_1(),  	//the resistance that got from the weight measurement device (eg. balance)
									false);		//getUnit,true means scale support high sensitivity measurement,//false means scale not support high sensitivity measurement");
		    				double Tbw = MathTools.computeTbw(
		    						sex, 		//device value, 0 means female, 1 means male
		    						wData.getWeight(),  		//the weight that got from the weight measurement device (eg. balance)
									//getUnit,0 means kilograms(kg). 1 means jin. 2 means pounds(lb). 3 means stone(st).
		    						height,			//getUnit,height in centimeters, such as 165.0f, 189.0f
									birthday,		//getUnit, birthday
									wData.getResistance_1(),  	//the resistance that got from the weight measurement device (eg. balance)
									false);		//getUnit,true means scale support high sensitivity measurement,//false means scale not support high sensitivity measurement");

						// send data
		    			arrWeightData.put("date",wData.getDate());
		    			arrWeightData.put("deviceId",wData.getDeviceId());
		    			arrWeightData.put("userNo",wData.getUserNo());
		    			arrWeightData.put("weight",wData.getWeight());
		    			arrWeightData.put("fatRatio", Fat);
		    			arrWeightData.put("waterContent",Tbw);
		    			arrWeightData.put("mus",Mus); 
		    			arrWeightData.put("boneQuality",Bone);
		    			arrWeightData.put("metabolism",Kcal);
		    			arrWeightData.put("pbf", wData.getPbf());
		    			arrWeightData.put("resistance_1", wData.getResistance_1());
		    			arrWeightData.put("resistance_2", wData.getResistance_2());
		    			arrWeightData.put("deviceSelectedUnit", wData.getDeviceSelectedUnit());
		    			
		    			// get results
						sendState(BT_STATE_LEXIN_RECEIVED_WIGHT);
		    			PluginResult result = new PluginResult(PluginResult.Status.OK, arrWeightData );
		    			result.setKeepCallback(true);
		    			weightCallback.sendPluginResult(result);
		    		}
		    		}
		    		catch(JSONException e){
		    			e.printStackTrace();
		    		}
		    	}
		    }
		    
		    @Override
		    public void onReceivePedometerMeasurementData(PedometerData pData)
		    {
		    	Log.d("onReceivePedometerMeasurementData","OK");
		    	// Readings are forwarded only while a pedometer callback is registered. Without
		    	// one they are only logged.
		    	if( pedometerCallback != null ){
		    		try{
		    			JSONObject arrPedometerData = new JSONObject();
		    			if( pData != null )
		    			{
		    				arrPedometerData.put("date",pData.getDate());
			    			arrPedometerData.put("deviceId",pData.getDeviceId());
			    			arrPedometerData.put("userNo",pData.getUserNo());
			    			arrPedometerData.put("walkSteps",pData.getWalkSteps());
			    			arrPedometerData.put("runSteps",pData.getRunSteps()); 
			    			arrPedometerData.put("examount",pData.getExamount());
			    			arrPedometerData.put("calories",pData.getCalories());
			    			arrPedometerData.put("exerciseTime", pData.getExerciseTime());
			    			arrPedometerData.put("distance", pData.getDistance());
			    			arrPedometerData.put("battery", pData.getBattery());
			    			arrPedometerData.put("sleepStatus", pData.getSleepStatus());
			    			arrPedometerData.put("intensityLevel", pData.getIntensityLevel());
		    			
			    			// get results
							sendState(BT_STATE_LEXIN_RECEIVED_PEDOMETER);
			    			PluginResult result = new PluginResult(PluginResult.Status.OK, arrPedometerData );
			    			result.setKeepCallback(true);
			    			pedometerCallback.sendPluginResult(result);
		    		
		    			}
		    		}
		    		catch(JSONException e){
		    			e.printStackTrace();
		    		}

		    	}
		    }
		    
		    @Override
		    public void onReceiveDataFinish(int status)
		    {
		    	Log.d("onReceiveDataFinish","OK");
		    	// A finished read with status 0 switches to request-all and scans again. After the
		    	// first read the plugin keeps polling for the next measurement, even if the last
		    	// scan was for pairing.
		    	if( status==0 )
		    	{
	        		//request the next measurement data
		    		scanType = BT_SCAN_TYPE_REQUEST_ALL;
		    		scanBluetooth();
		    	}
		    	
		    }

		    @Override
		    public void onReceiveHeightMeasurementData(HeightData heightData)
		    {
		    	Log.d("onReceiveHeightMeasurementData","OK");
		    }

		    @Override
		    public void onReceiveKitchenScaleMeasurementData(KitchenScaleData kitchenScaleData)
		    {
		    	Log.d("onReceiveKitchenScaleMeasurementData","OK");
		    }

		    @Override
		    public void onReceiveBloodPressureMeasurementData(BloodPressureData bloodPressureData)
		    {
		    	Log.d("onReceiveBloodPressureMeasurementData","OK");
		    }

		} );
	}
	
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		if(action.equals("registStateCallback")) {
			Log.d("CordovaLog:", "regist stateCallback!");
			registStateCallback(callbackContext);
		}
		else if(action.equals("registWeightCallback")) {
			Log.d("CordovaLog:", "regist weightCallback!");
			registWeightCallback(callbackContext);
		}
		else if(action.equals("registPedometerCallback")) {
			Log.d("CordovaLog:", "regist pedometerCallback!");
			registPedometerCallback(callbackContext);
		}
		else if(action.equals("registPairInfoCallback")) {
			Log.d("CordovaLog:", "regist pairInfoCallback!");
			registPairInfoCallback(callbackContext);
		}
		else if(action.equals("initService")) {
			Log.d("CordovaLog:", "initService!");
			initService(callbackContext);
		}
		else if(action.equals("setUserData")) {
			Log.d("CordovaLog:", "setUserData!");
			setUserData(args,callbackContext);
		}
		else if(action.equals("startPair")) {
			Log.d("CordovaLog:", "startPair!");
			startPair(args,callbackContext);
		}
		else if(action.equals("startRequestAll")) {
			Log.d("CordovaLog:", "startRequestAll!");
			startRequestAll(callbackContext);
		}
		else {
			// Returning false makes Cordova report an invalid action to the caller.
			return false;
		}
		return true;
	}

	/**
	 * These numbers are what the state callback receives as plain ints, so changing one changes
	 * what the page sees.
	 */
	private static final int BT_STATE_LEXIN_NONE = 0;
	private static final int BT_STATE_LEXIN_SCAN_BEGIN = 1;
	private static final int BT_STATE_LEXIN_SCAN_DISCOVERED = 2;
	private static final int BT_STATE_LEXIN_PAIR_BEGIN = 3;
	private static final int BT_STATE_LEXIN_PAIR_FAIL = 4;
	private static final int BT_STATE_LEXIN_PAIR_SUCESS = 5;
	private static final int BT_STATE_LEXIN_PAIR_SAVED = 6;
	private static final int BT_STATE_LEXIN_PAIR_NEED_WIGHT = 7;
	private static final int BT_STATE_LEXIN_PAIR_NEED_PEDOMETER = 8;
	private static final int BT_STATE_LEXIN_PAIR_ENQUEUE = 9;
	private static final int BT_STATE_LEXIN_RECEIVED_WIGHT = 10;
	private static final int BT_STATE_LEXIN_RECEIVED_PEDOMETER = 11;
	

	// warning
	private static final int BT_STATE_LEXIN_NO_BLUETOOTH = 40;
	private static final int BT_STATE_LEXIN_UNSURPORT_SENSOR = 41;	

	/**
	 * NO_RESULT with keepCallback keeps the JS callback open so that later OK results with
	 * keepCallback reach it. Registering again replaces the held context, and the earlier one gets
	 * no further results. The other regist methods follow the same rule.
	 */
	private void registStateCallback(final CallbackContext callbackContext) {
		Log.d("registStateCallback","OK");
		this.stateCallback = callbackContext;
		// callback will not set done here, we set it on a later event 
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT, "");
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}
	
	private void registWeightCallback(final CallbackContext callbackContext) {
		Log.d("registWeightCallback","OK");
		this.weightCallback = callbackContext;
		// callback will not set done here, we set it on a later event 
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT, "");
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}
	
	private void registPedometerCallback(final CallbackContext callbackContext) {
		Log.d("registPedometerCallback","OK");
		this.pedometerCallback = callbackContext;
		// callback will not set done here, we set it on a later event 
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT, "");
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}
	
	private void registPairInfoCallback(final CallbackContext callbackContext) {
		Log.d("registPairInfoCallback","OK");
		this.pairInfoCallback = callbackContext;
		// callback will not set done here, we set it on a later event 
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT, "");
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	private void initService(final CallbackContext callbackContext) {
		Log.d("initService","OK");
		this.sendState(BT_STATE_LEXIN_NONE);
		// NONE keeps discoveries from pairing or reading, so they only report state 2. It does not
		// stop a scan already running.
		this.scanType = BT_SCAN_TYPE_NONE;
		callbackContext.success();
	}
	
	private void setUserData(final JSONArray args, final CallbackContext callbackContext) {
		Log.d("setUserData","OK");
		try {
	        //store user information for the body composition calculations
			this.height = args.getDouble(0);
	        // The input is in metres and is stored in centimetres: 1.75 becomes 175.0. Index 1 of
	        // args is never read.
	        this.height = this.height*100;          // the unit is centimeters.
	        this.sex = args.getInt(2); //0 means female, 1 means male
	        // The birthday must match yyyy/MM/dd, e.g. "1990/05/21". If parsing fails, height and
	        // sex have already been replaced, and the caller gets the error.
	        this.birthday = this.dateformat.parse(args.getString(3));
			callbackContext.success();
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}
	
	private void startPair(final JSONArray args, final CallbackContext callbackContext) {
		Log.d("startPair","OK");

		// scanType is set before the argument is read. A bad argument leaves pairing mode set with
		// no scan started, and the caller gets the error.
		this.scanType = BT_SCAN_TYPE_PAIR;
		
		try {
			this.deviceType = args.getInt(0);
			//begin pair devices in bluetooth scanner
			scanBluetooth();
			// Success means only that scanning was requested. The pairing outcome arrives through
			// the state and pair info callbacks.
			callbackContext.success();
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}
	
	private void startRequestAll(final CallbackContext callbackContext) {
		Log.d("startRequestAll","OK");

		this.scanType = BT_SCAN_TYPE_REQUEST_ALL;
		
		//begin scanning for paired devices
		scanBluetooth();
		callbackContext.success();
	}
	
	private void sendState(int s) {
		Log.d("sendState", String.valueOf(s));
		// States sent before a state callback is registered are only logged.
		if(this.stateCallback != null) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, s);
			result.setKeepCallback(true);
			stateCallback.sendPluginResult(result);
		}
	}

	private void scanBluetooth() {
		Log.d("scanBluetooth","ok");
    	//step1 add device type to bluetooth scanner
		this.bleDeviceManager.addScanDeviceType(DeviceType.WEIGHT_SCALE);
		this.bleDeviceManager.addScanDeviceType(DeviceType.PEDOMETER);
        //step2 check if can use bluetooth device
		if( this.bleDeviceManager.isSupportBluetooth() && this.bleDeviceManager.isOpenBluetooth() )
		{
    		sendState(BT_STATE_LEXIN_SCAN_BEGIN);
    		//step3 run scanning
			this.bleDeviceManager.startScanning();
		}
		else
			//warning! bluetooth is not supported or turned off
			sendState(BT_STATE_LEXIN_NO_BLUETOOTH);
	}
}
