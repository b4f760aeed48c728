/*
 * Connects a phone-number verification SMS SDK to JavaScript through a Cordova plugin. The page
 * calls registSmsCallback first, which stores its callback and registers one SDK event handler.
 * getVerificationCode and submitVerificationCode then start SDK requests, and their outcomes
 * arrive later in that handler, which passes them to the handler field; that field turns each
 * event into a keep-alive plugin result for the stored callback. The phone number from the last
 * getVerificationCode is kept in a static field and reused by submitVerificationCode, so the two
 * must be called in that order.
 */
package com.belvivia.phonegap;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class MobSms extends CordovaPlugin  {
	private Context mContext;

	private static String TAG="";

	/**
	 * Set by the constructor so that the static sendSmsResult can reach the most recently created
	 * plugin and its stored callback.
	 */
	private static MobSms instance;

	/**
	 * Set by registSmsCallback or unregistSmsCallback; every SDK outcome is sent here, so
	 * registration must come before any SDK event.
	 */
	private CallbackContext callbackContext;
	
	private final String country="86";
	/**
	 * Number remembered by getVerificationCode; submitting before any code request sends whatever
	 * value the field already held.
	 */
	private static String PHONE="";
	
	private static String APPKEY="";//填写从短信SDK应用后台注册得到的APPKEY
	private static String APPSECRET="";//填写从短信SDK应用后台注册得到的APPSECRET
	

	/**
	 * Payloads sent to JavaScript: GETCODE_OK after a code is sent, VERIFICATIONCODE_OK after a
	 * code is accepted, VERIFICATION_ERROR for other completed events and for failures.
	 */
	private static String GETCODE_OK="1";
	private static String VERIFICATIONCODE_OK="4";
	private static String VERIFICATION_ERROR="2";

	
	public MobSms() {
		MobSms.instance = this;
		this.callbackContext = null;
		Log.d(TAG, " >>>>>>> MobSms new ");
	}
	
	private EventHandler ehandler;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView){
		super.initialize(cordova, webView);
		mContext = cordova.getActivity().getApplicationContext();
		// The SDK is initialised here with the static key pair, before any execute call can reach
		// SMSSDK.
		SMSSDK.initSDK(mContext, APPKEY, APPSECRET);
		Log.d(TAG, " >>>>>>> MobSms initialize ");
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
		boolean result = false;
		
		if(action.equals("registSmsCallback")){
			Log.d(TAG, " >>>>>>> MobSms execute registSmsCallback");
			this.callbackContext = callbackContext;
			// Clearing all handlers first stops repeated registration from stacking handlers, so
			// each SDK event yields one result.
			SMSSDK.unregisterAllEventHandler();
			ehandler=new EventHandler(){
				@Override
				public void afterEvent(int event, int result, Object data) {
					// Packing event, result and data into a Message defers the work to the handler
					// field, which runs it on the looper it was created with.
					Message msg=new Message();
					msg.arg1=event;
					msg.arg2=result;msg.obj=data;
					handler.sendMessage(msg);
				}};
			SMSSDK.registerEventHandler(ehandler);
			// NO_RESULT with keepCallback leaves the JavaScript callback open, so later SDK events
			// can still answer it.
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "");
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);	
			result = true;
		}else if(action.equals("unregistSmsCallback")){
			Log.d(TAG, " >>>>>>> MobSms execute registSmsCallback");
			// The stored callback is replaced here too, so later results and sendSmsResult go to
			// this caller.
			this.callbackContext = callbackContext;
			SMSSDK.unregisterAllEventHandler();
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "");
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);	
			result = true;
		}else if(action.equals("getVerificationCode")){
			Log.d(TAG, " >>>>>>> MobSms execute sendgetVerificationCode");
			try {
				// If the first argument is missing, the JSONException is only printed: PHONE keeps
				// its old value, no result is sent, and the action still returns true.
				SMSSDK.getVerificationCode(country, args.getString(0));
				PHONE=args.getString(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = true;
		}else if(action.equals("submitVerificationCode")){
			Log.d(TAG, " >>>>>>> MobSms execute send submitVerificationCode");
			try {
				// Here args[0] is the code the user typed; the country and number come from
				// earlier state.
				SMSSDK.submitVerificationCode(country, PHONE, args.getString(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = true;
		}else{
			Log.d(TAG, " >>>>>>> MobSms execute unsupport action");
		}
		
		
		return result;
	}

	
	 /**
	  * Every branch sends with keepCallback so the registered callback keeps working, and each one
	  * dereferences callbackContext, so a callback must be registered first.
	  */
	 Handler handler = new Handler() {
		  public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int event = msg.arg1;
				int result = msg.arg2;
				Object data = msg.obj;
				Log.d(TAG, "event="+event);
				// -1 is the completion code. For example, event 3 sends VERIFICATIONCODE_OK, event
				// 2 sends GETCODE_OK, and any other completed event sends VERIFICATION_ERROR, all
				// with OK status.
				if (result == -1) {
					//回调完成
					if (event == 3) {
						//提交验证码成功
						PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, VERIFICATIONCODE_OK);
						pluginResult.setKeepCallback(true);
						callbackContext.sendPluginResult(pluginResult);	
						Log.d(TAG, "");
					}else if(event == 2){
						//获取验证码成功
						PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, GETCODE_OK);
						pluginResult.setKeepCallback(true);
						callbackContext.sendPluginResult(pluginResult);	
						Log.d(TAG, "");
					}else{
						PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, VERIFICATION_ERROR);
						pluginResult.setKeepCallback(true);
						callbackContext.sendPluginResult(pluginResult);	
						Log.d(TAG, "");
					}	
				} else {
					Log.d(TAG, "");
					((Throwable) data).printStackTrace();
					// For any other result, data is cast to Throwable and printed, and the page
					// receives VERIFICATION_ERROR with ERROR status.
					PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, VERIFICATION_ERROR);
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);
				}
		  }
	 };
	
	/**
	 * Static entry point for other native code; when no plugin or callback exists, it only logs.
	 */
	public static void sendSmsResult(String result) {
		Log.d(TAG, " >>>>>>> MobSms sendSmsResult ");
		if (MobSms.instance != null && MobSms.instance.callbackContext != null) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
			pluginResult.setKeepCallback(true);
			MobSms.instance.callbackContext.sendPluginResult(pluginResult);			
		}else{
			Log.d(TAG, " >>>>>>> MobSms callback null ");
		}
	}
	
	
}
