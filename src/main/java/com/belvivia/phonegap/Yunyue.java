/*
 * Bridges a Bluetooth body-composition scale to a Cordova web page, using the scale library's
 * scanner and connection objects. The page first registers three kept-alive callbacks, then sends
 * actions through execute: user data is stored, and a weight request starts a scan or reconnects
 * to a device it found earlier. The scan callback and the connection callback then report progress
 * as numeric states, weight readings and full measurement records through those callbacks. The
 * discovered device lives in a static field, so each later weight request skips scanning and
 * reconnects to that device directly.
 */
package com.belvivia.phonegap;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.chronocloud.ryfibluetoothlibrary.BluetoothDeviceOpration;
import com.chronocloud.ryfibluetoothlibrary.BluetoothOpration;
import com.chronocloud.ryfibluetoothlibrary.entity.TestDataInfo;
import com.chronocloud.ryfibluetoothlibrary.entity.User;
import com.chronocloud.ryfibluetoothlibrary.listener.BlueScaleCallBack;
import com.chronocloud.ryfibluetoothlibrary.listener.BluetoothOprationCallback;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Numeric progress codes sent to the state callback. They roughly follow one session in order,
 * scan to discovery to connect to reading to stop, and use 40 when Bluetooth is unavailable.
 */
@SuppressLint("NewApi")
public class Yunyue extends CordovaPlugin {
    
  private static final int BT_STATE_YUNYUE_NONE = 0;
  private static final int BT_STATE_YUNYUE_SCAN_BEGIN = 1;
  private static final int BT_STATE_YUNYUE_SCAN_DISCOVERED = 2;
  private static final int BT_STATE_YUNYUE_CONNECT_BEGIN = 3;
  private static final int BT_STATE_YUNYUE_CONNECT_OK = 4;
  private static final int BT_STATE_YUNYUE_RECEIVED_WIGHT = 5;
  private static final int BT_STATE_YUNYUE_CONNECT_STOP = 6;
  private static final int BT_STATE_YUNYUE_NO_BLUETOOTH = 40;
  
  private BluetoothAdapter mBluetoothAdapter = null;
  private BluetoothDeviceOpration mBluetoothDeviceOpration = null;
  private BluetoothOpration mBluetoothOpration = null;
  /**
   * Static, so the first device found stays across plugin instances until initialize clears it
   * again.
   */
  private static BluetoothDevice mDevice = null;

  /**
   * Each of the three callbacks is kept open after registration and reused for every later event;
   * while one is null, its events are dropped.
   */
  private CallbackContext stateCallback = null;
  private CallbackContext weightCallback = null;
  private CallbackContext allDataCallback = null;
  
  /**
   * Sent to the scale as strings on each weight reading. They default to the values set in
   * initialize until setUserDataP9 replaces them.
   */
  private String userHeight;
  private String userAge;
  private String userSex;
  
  
  /**
   * Sets the context of the Command. This can then be used to do things like
   * get file paths associated with the Activity.
   *
   * @param cordova The context of the main Activity.
   * @param webView The CordovaWebView Cordova is running in.
   */
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
      Log
              .d("CordovaLog:",
                      "yunyue pulgin initialize!");
      super.initialize(cordova, webView);
      // getAdapter returns null on hardware without Bluetooth. The null checks here and in
      // scanBluetooth handle that case by sending state 40.
      final BluetoothManager bluetoothManager =  (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
      mBluetoothAdapter = bluetoothManager.getAdapter();
      
      // Force user to enable Bluetooth on their device
      if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
        // Turns Bluetooth on without asking the user. Later code still checks isEnabled, because
        // enabling is not immediate.
        mBluetoothAdapter.enable();
      }
      
      mBluetoothDeviceOpration = new BluetoothDeviceOpration(
              cordova.getActivity());
      mBluetoothOpration = new BluetoothOpration(cordova.getActivity()
              .getApplication());

      // Routes all connection, weight and record events from the scale library into mLeBTCallback
      // below.
      mBluetoothOpration.addBluetoothOprationCallback(mLeBTCallback);
      // Clears any device kept from an earlier instance, so the first weight request after
      // initialize always scans.
      mDevice = null;
      
      // Defaults used if the page never calls setUserDataP9.
      userHeight="160";
      userAge="30";
      userSex="1";
  }
  
  @Override
  public boolean execute(String action, JSONArray args,
          CallbackContext callbackContext) throws JSONException {

      // Stays false for an unknown action, which Cordova reports to the page as an invalid action.
      boolean result = false;

      Log.d("CordovaLog:", "yunyue pulgin execute!");
      Log.d("yunyue CordovaLog:", action);
      
      if (action.equals("registStateCallback")) {
          Log.d("CordovaLog:", "regist stateCallback!");
          registStateCallback(callbackContext);
          result = true;
          
      } 
      else if (action.equals("registWeightCallback")) {
          Log.d("CordovaLog:", "regist weightCallback!");
          registWeightCallback(callbackContext);
          result = true;
      }
      else if (action.equals("registAllDataCallback")) {
        Log.d("CordovaLog:", "regist allDataCallback!");
        registAllDataCallback(callbackContext);
        result = true;
      } 
      else if (action.equals("initService")) {
        Log.d("CordovaLog:", "initService!");
        initService(callbackContext);
        result = true;
      }
      else if (action.equals("setUserDataP9")) {
          Log.d("CordovaLog:", "set userDataP9!");
          setUserDataP9(args, callbackContext);
          result = true;
      } 
      else if (action.equals("startRequestWeight")) {
          Log.d("CordovaLog:", "start request weight!");
          startRequestWeight(callbackContext);
          result = true;
      } 
      else if (action.equals("connectStop")) {
          Log.d("CordovaLog:", "connect stop!");
          connectStop(callbackContext);
          result = true;
      } 

      return result;
  }
  
  
  /** 
   * 注册用于接收体重秤状态的回调接口. 
  */  
  private void registStateCallback( CallbackContext callback ){
      Log.d("registStateCallback", "OK");
      this.stateCallback = callback;
      // NO_RESULT with keepCallback leaves the page's callback registered without firing it, so
      // sendState can send results to it many times later.
      PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "");
      pluginResult.setKeepCallback(true);
      callback.sendPluginResult(pluginResult);
  }
  
  /** 
   * 注册用于接收获取的体重数据的回调接口. 
  */  
  private void registWeightCallback( CallbackContext callback ){
      Log.d("registWeightCallback", "OK");
      this.weightCallback = callback;
      PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "");
      pluginResult.setKeepCallback(true);
      callback.sendPluginResult(pluginResult);
  }
  
  /** 
   * 注册用于接收获取的全部体重数据的回调接口. 
  */  
  private void registAllDataCallback( CallbackContext callback ){
      Log.d("registAllDataCallback", "OK");
      this.allDataCallback = callback;
      PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "");
      pluginResult.setKeepCallback(true);
      callback.sendPluginResult(pluginResult);
  }
  
  /** 
   * 初始化体重数据服务. 
  */  
  private void initService( CallbackContext callback ){
          Log.d("initService", "OK");
      // Sends state 0 only if registStateCallback ran first; otherwise the state is dropped.
      sendState( BT_STATE_YUNYUE_NONE);
      callback.success();
  }
  
  
  /** 
   * 设置用户身高、年龄、性别. 
  */  
  private void setUserDataP9( JSONArray jsonArr, CallbackContext callback ){
          Log.d("setUserDataP9", "OK");
      // Expects [height, age, sex] in that order. If an index is missing, getString throws and the
      // page gets the message, but values read before it are already stored; for example, a
      // two-element array updates height and age and keeps the old sex.
      try {
          userHeight= jsonArr.getString(0);
          userAge= jsonArr.getString(1);
          userSex= jsonArr.getString(2);
          callback.success();
      } catch (JSONException e) {
          e.printStackTrace();
          callback.error(e.getMessage());
      }
  }
  
  /** 
   * 开始获取体重数据. 
  */  
  private void startRequestWeight( CallbackContext callback ){
      Log.d("startRequestWeight", "OK");
      scanBluetooth();
      // Reports success as soon as the scan or connect starts; the results arrive later through
      // the registered callbacks.
      callback.success();
  }
  
  /** 
   * 停止体重数据服务. 
  */  
  private void connectStop( CallbackContext callback ){
      Log.d("connectStop", "OK");
      // Stops any scan and drops the connection. mDevice is kept, so the next weight request
      // reconnects without scanning.
      if (mBluetoothOpration != null) {
          mBluetoothDeviceOpration.stopScan();
          mBluetoothOpration.disconnect();
      }
      callback.success();
          
  }
  
  
  /** 
   * 状态回调. 
  */  
  private void sendState( int state ){
      Log.d("sendState", ""+state);
      if( stateCallback != null ){
          // The state goes to the page as a plain number, kept open for the next state.
          PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, state);
          pluginResult.setKeepCallback(true);
          stateCallback.sendPluginResult( pluginResult );
      }
  }
  
  /*------------------------------------------------------------------------
   * Blue Tooth
   *------------------------------------------------------------------------*/
  /**
   * scan the device.
   */
  private void scanBluetooth() {
      Log.d("scanBluetooth", "ok");
      if ( mBluetoothAdapter == null ) {
          sendState( BT_STATE_YUNYUE_NO_BLUETOOTH);
      }
      else {
          if (!mBluetoothAdapter.isEnabled()) {
              sendState( BT_STATE_YUNYUE_NO_BLUETOOTH);
          }
          else {
        	  sendState(BT_STATE_YUNYUE_SCAN_BEGIN);
              // Drops any existing connection before scanning or reconnecting, so a repeated
              // weight request starts a fresh session.
              mBluetoothOpration.disconnect();
              // With no remembered device it scans; otherwise it connects straight to the device
              // found earlier, and no state 2 is sent.
              if (mDevice == null) {
            	  mBluetoothDeviceOpration.startScan(mLeScanCallback);
              } 
              else {
            	  connectBluetooth();
              }              
          }
      }
  }
  
  /**
   * connect the device
   */
  private void connectBluetooth() {
      Log.d("connectBluetooth", "ok");
      sendState( BT_STATE_YUNYUE_CONNECT_BEGIN);
      // Sends state 3 before this check, so when mDevice is null the page sees state 3 with no
      // attempt to connect.
      if (mDevice != null) {
          Log.d("connectBluetooth", "connectBluetooth: "
                  + mDevice.getName());
          mBluetoothOpration.connect(mDevice);
      }

  }
  

  /*------------------------------------------------------------------------
   * Blue Callback
   *------------------------------------------------------------------------*/
  BlueScaleCallBack mLeScanCallback = new BlueScaleCallBack() {
      @Override
      public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

          Log.d("onLeScan", "ok");

          // Takes the first device the library reports. It stops the scan at once, so later
          // results are ignored, and stores the device for reuse.
          if (device != null) {
        	  sendState( BT_STATE_YUNYUE_SCAN_DISCOVERED);
        	  mDevice = device;
              mBluetoothDeviceOpration.stopScan();
              
              // The connection is started on the activity's UI thread rather than on the thread
              // that delivers scan results.
              cordova.getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                	  connectBluetooth(); 
                  }
                });              
          }
      }
  };
  
  
  BluetoothOprationCallback mLeBTCallback = new BluetoothOprationCallback() {
      @Override
      public void onConnectSuccess(Context context, Intent intent) {
          Log.d("onConnectSuccess", "ok");
          
          // State 4 is sent here and again on every weight reading.
          sendState( BT_STATE_YUNYUE_CONNECT_OK);
      }

      @Override
      public void onCreateNewUser(int staut) {
          Log.d("onCreateNewUser", "ok");
      }

      @Override
      public void onDeleteUser(int staut) {
          Log.d("onDeleteUser", "ok");
      }

      @Override
      public void onDeleteUserScale(int staut) {
          Log.d("onDeleteUserScale", "ok");
      }

      @Override
      public void onDisconnected(Context context, Intent intent) {
          Log.d("onDisconnected", "ok");
          
          // Tells a link that dropped because Bluetooth was turned off (state 40) apart from a
          // plain disconnect (state 6).
          if (!mBluetoothAdapter.isEnabled()) {
              mBluetoothOpration.disconnect();
              sendState( BT_STATE_YUNYUE_NO_BLUETOOTH);
          } 
          else {
              sendState( BT_STATE_YUNYUE_CONNECT_STOP );
          }
      }

      @Override
      public void onGetUserInfo(User user) {
          Log.d("onGetUserInfo", "ok");
      }

      @Override
      public void onPureGuestMode(int staut) {
          Log.d("onPureGuestMode", "ok");
      }

      @Override
      public void onQuitPureGuestMode(int staut) {
          Log.d("onQuitPureGuestMode", "ok");
      }

      @Override
      public void onReadMacAddress(String macAddress) {
          Log.d("onReadMacAddress", "ok");
      }

      @Override
      public void onReadNumber(String number) {
          Log.d("onReadNumber", "ok");
      }

      @Override
      public void onResetScaleParam(int staut) {
          Log.d("onResetScaleParam", "ok");
      }

      @Override
      public void onSelectAllUser(Context context, Intent intent, List<User> listUser) {
          Log.d("onSelectAllUser", "ok");
      }

      @Override
      public void onSelectUserScale(int staut) {
          Log.d("onSelectUserScale", "ok");
      }

      @Override
      public void onSelectUserScale(List<TestDataInfo> listDataInfo) {
          Log.d("onSelectUserScale", "ok");
      }

      @Override
      public void onTestDataInfo(TestDataInfo dataInfo) {
          Log.d("onTestDataInfo", "OK");
          
          // Without a registered all-data callback, even state 5 is not sent. With one, state 5 is
          // sent even when dataInfo is null, but no record follows.
          if( allDataCallback != null){
              sendState( BT_STATE_YUNYUE_RECEIVED_WIGHT);
              
              JSONObject arrAllData = new JSONObject();

              if (dataInfo != null) {
                  try {
                      // Keys are sent exactly as written here, "tmie" included. The page must read
                      // the same names.
                      arrAllData.put("tmie", dataInfo.getTime());
                      arrAllData.put("weight", dataInfo.getWeight());
                      arrAllData.put("bf", dataInfo.getBf());
                      arrAllData.put("water", dataInfo.getWatrer());
                      arrAllData.put("muscle", dataInfo.getMuscle());
                      arrAllData.put("bone", dataInfo.getBone());
                      arrAllData.put("bmr", dataInfo.getBmr());
                      arrAllData.put("sfat", dataInfo.getSfat());
                      arrAllData.put("infat", dataInfo.getInfat());
                      arrAllData.put("bodyage", dataInfo.getBodyage());
                      
                      Log.d("onTestDataInfo",arrAllData.toString());
                      // Each record goes to the page as one JSON object, kept open for later
                      // records. A JSONException skips only that record.
                      PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,arrAllData);
                      pluginResult.setKeepCallback(true);
                      allDataCallback.sendPluginResult( pluginResult );
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }

              }
          }
      }

      @Override
      public void onUpdateUser(int staut) {
          Log.d("onUpdateUser", "ok");
      }

      @Override
      public void onUserIsExist(int staut) {
          Log.d("onUserIsExist", "ok");
      }

      @Override
      public void onWeight(int staut, double weight ) {
          Log.d("onWeight", ""+weight);
          
          // Each reading re-sends state 4, so the page can see it as "connected and measuring".
          sendState( BT_STATE_YUNYUE_CONNECT_OK);
          
          // Sends the stored height, age and sex with the fixed first argument "9" on every
          // reading, even with no weight callback registered. The full record then arrives through
          // onTestDataInfo.
          mBluetoothOpration.selectUserScale("9", userHeight, userAge,
                   userSex);
          if( weightCallback != null ){
              
              // Wraps the reading as {"weight": value}. For example, 62.5 reaches the page as
              // {"weight":62.5}.
              JSONObject arrWeightData = new JSONObject();
              try {
                  arrWeightData.put("weight", weight);
                  PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,arrWeightData);
                  pluginResult.setKeepCallback(true);
                  weightCallback.sendPluginResult( pluginResult );
              } catch (JSONException e) {
                  e.printStackTrace();
              }
          }
      }

      @Override
      public void onWriteNumber(int staut) {
          Log.d("onWriteNumber", "ok");
      }

      @Override
      public void onZero(int staut) {
          Log.d("onZero", "ok");
      }
  };

}
