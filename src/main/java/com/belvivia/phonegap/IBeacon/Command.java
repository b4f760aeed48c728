package com.belvivia.phonegap.IBeacon;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * A call to IBeaconPlugin held in its queue until the iBeacon service is bound.
 */
public class Command {
	private String action;
	private JSONArray args;
	private CallbackContext callbackContext;

	public Command(String action, JSONArray args, CallbackContext callbackContext) {
		this.action = action;
		this.args = args;
		this.callbackContext = callbackContext;
	}

	public String getAction() {
		return this.action;
	}

	public JSONArray getArgs() {
		return this.args;
	}

	public CallbackContext getCallbackContext() {
		return this.callbackContext;
	}
}
