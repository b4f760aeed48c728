/*
 * Holds at most one dialog and the latest open call's callback. open builds the dialog on the UI
 * thread and answers at once with a kept NO_RESULT; closeDialog later sends the exit event through
 * that callback.
 */
package com.belvivia.phonegap.inappbrowser;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app browser: "open" [url] shows the URL in a SeioInAppBrowserDialog; "close" and the dialog's
 * back press close it and send {"type":"exit"} to the open call's callback.
 */
public class SeioInAppBrowser extends CordovaPlugin {

	/**
	 * Assigned inside open's UI-thread runnable and cleared by closeDialog; null while nothing is
	 * shown.
	 */
	private SeioInAppBrowserDialog dialog;
	/**
	 * Replaced by each open call, so the exit event goes to the most recent one.
	 */
	private CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (action.equals("open")) {
			this.callbackContext = callbackContext;
			final String url = args.getString(0);
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebView inAppWebView = new WebView(cordova.getActivity());
					inAppWebView.setWebViewClient(new WebViewClient());
					inAppWebView.loadUrl(url);
					dialog = new SeioInAppBrowserDialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar);
					dialog.setInAppBroswer(SeioInAppBrowser.this);
					dialog.setContentView(inAppWebView);
					dialog.show();
				}
			});
			// NO_RESULT sends the page nothing, and keepCallback stops Cordova from dropping the
			// callback after it.
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
		} else if (action.equals("close")) {
			closeDialog();
			callbackContext.success();
		} else {
			return false;
		}
		return true;
	}

	public void closeDialog() {
		// Taking the dialog and clearing the field first means a second close finds null and
		// returns without a second exit event.
		final SeioInAppBrowserDialog openDialog = dialog;
		if (openDialog == null) {
			return;
		}
		dialog = null;
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openDialog.dismiss();
			}
		});
		try {
			JSONObject obj = new JSONObject();
			obj.put("type", "exit");
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
