/*
 * Cordova plugin that lets JavaScript schedule local notifications and learn which notification
 * opened the app. The add, reset and save actions become explicit intents to NativePushService,
 * which keeps the message list and fires the notifications. When a notification fires, the service
 * calls the static sendPush, which passes its type string to the callback stored by
 * registPushCallback. During initialize, the "code" extra of the launching activity's intent is
 * captured, and getPushOnStart returns it. The static context is also set in initialize, so
 * service actions need the plugin initialised first.
 */
package com.belvivia.phonegap;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class NativePush extends CordovaPlugin {
	
	/**
	 * Application context set in initialize; it is static, so every instance shares it, and it is
	 * used to start the service.
	 */
	private static Context context;
	private static String TAG = "NativePush";
	private CallbackContext callbackContext;
	private String startCode;
	
	/**
	 * The most recently constructed plugin, which is the one sendPush delivers to.
	 */
	private static NativePush instance;

	
	public NativePush() {
		NativePush.instance = this;
		this.callbackContext = null;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView){
		super.initialize(cordova, webView);
		context = cordova.getActivity().getApplicationContext();
		Intent startIntent	= cordova.getActivity().getIntent();
		if(startIntent!=null){
			// NativePushService puts the message's type into "code" on the intent of each
			// notification, so a launch from a notification yields that type here.
			startCode = startIntent.getStringExtra("code");
		}else{
			startCode = "";
		}
		Log.d(TAG, " ======= NativePush initialize ");
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
		boolean result = false;
		if(action.equals("registPushCallback")){
			Log.d(TAG, " ======= NativePush execute registPushCallback");
			// This keep-alive callback receives every later sendPush value.
			this.callbackContext = callbackContext;
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "");
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);	
			result = true;
		}else if(action.equals("getPushOnStart")){
			Log.d(TAG, " ======= NativePush execute getPushOnStart");
			// A one-shot result with no keepCallback; the value is the one captured at initialize.
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,startCode);
			callbackContext.sendPluginResult(pluginResult);	
			result = true;
		}else if(action.equals("resetNativePush")){
			Log.d(TAG, " ======= NativePush execute resetNativePush");
			
			// The action string plus setPackage addresses the service inside this app's package;
			// actionType selects the branch in NativePushService.onStartCommand.
			Intent it = new Intent("com.belvivia.phonegap.NativePushService");
			it.setPackage(context.getPackageName());
			it.putExtra("actionType", "reset");
			context.startService(it);
			
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "");
			callbackContext.sendPluginResult(pluginResult);	
			result = true;
		}else if(action.equals("addNativePush")){
			Log.d(TAG, " ======= NativePush execute addNativePush");
			try {
				// Arguments are time, type and text. The service compares the time as text against
				// the current time formatted yyyy-MM-dd HH:mm, so it must use that layout to be
				// matched correctly.
				String datetime = args.getString(0);
				String timetype = args.getString(1);
				String content = args.getString(2);
				
				Intent it = new Intent("com.belvivia.phonegap.NativePushService");
				it.setPackage(context.getPackageName());
				it.putExtra("actionType", "add");
				it.putExtra("pushTime", datetime);
				it.putExtra("pushTimeType", timetype);
				it.putExtra("pushText", content);
				context.startService(it);
				
			} catch (JSONException e) {
				// After the error is sent, the code below still sends NO_RESULT and the action
				// returns true.
				callbackContext.error(e.getMessage());
			}
			
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "");
			callbackContext.sendPluginResult(pluginResult);	
			result = true;
		}else if(action.equals("saveNativePush")){
			Log.d(TAG, " ======= NativePush execute saveNativePush");
			
			// Save reads no arguments; it only asks the service to persist its current list.
			Intent it = new Intent("com.belvivia.phonegap.NativePushService");
			it.setPackage(context.getPackageName());
			it.putExtra("actionType", "save");
			context.startService(it);
			
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "");
			callbackContext.sendPluginResult(pluginResult);	
			result = true;

		}else{
			Log.d(TAG, " ======= NativePush execute unsupport action");
		}
		
		return result;
	}
	
	/**
	 * Called from the service's timer thread when a notification fires. It forwards the message
	 * type with keepCallback, or only logs when nothing is registered.
	 */
	public static void sendPush(String timetype) {
		Log.d(TAG, " ======= NativePush sendPush ");
		if (NativePush.instance != null && NativePush.instance.callbackContext != null) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, timetype);
			pluginResult.setKeepCallback(true);
			NativePush.instance.callbackContext.sendPluginResult(pluginResult);			
		}else{
			Log.d(TAG, " ======= NativePush callback null ");
		}
	}
	
	
}
