/*
 * Bridges Cordova JavaScript actions to the iBeacon manager. initialize binds the plugin as a
 * consumer, and until onIBeaconServiceConnect runs, execute queues every call; after it, the
 * notifiers are installed and the queue is replayed through execute. setData fills a UUID-keyed
 * region map that only filters ranging output, while monitoring and ranging run on one region with
 * no UUID, major or minor. Start calls keep their callback context for repeated notifier results;
 * stop calls answer once with success or the RemoteException message.
 */
package com.belvivia.phonegap.IBeacon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class IBeaconPlugin extends CordovaPlugin implements IBeaconConsumer {
	/**
	 * Set only by onIBeaconServiceConnect; it and execute are both synchronized on the plugin, so
	 * no command can arrive between this flag being set and the queue being replayed.
	 */
	private boolean isServiceConnected = false;
	private LinkedList<Command> commandQueue = new LinkedList<Command>();

	private Context context;
	private IBeaconManager iBeaconManager;
	/**
	 * Set only when a start call returns without RemoteException; while null, notifier events send
	 * nothing to JavaScript.
	 */
	private CallbackContext monitoringCallback, rangingCallback;
	/**
	 * Rebuilt for every ranging event, then filled by setCallBackBeacons.
	 */
	private JSONArray arrCallBackData;

	/**
	 * Keys are upper-cased UUID strings; a UUID sent again in setData replaces its earlier entry.
	 */
	private HashMap<String, Region> regions = new HashMap<String, Region>();
	/**
	 * Unique id shared by every Region built here, so each stop call names the same region its
	 * start call used.
	 */
	private String ibeacon_identifier = "sh.belvivia.ibeacon";

	@Override
	public synchronized void onIBeaconServiceConnect() {
		this.isServiceConnected = true;

		// Notifiers go in before the queue replays, so queued start calls run with them already
		// set.
		initMonitorNotifier();
		initRangeNotifier();
		try {
			this.executeQueuedCommands();
		} catch (JSONException e) {
		}
	}

	@Override
	public Context getApplicationContext() {
		return this.context;
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
		return this.context.bindService(intent, connection, mode);
	}

	@Override
	public void unbindService(ServiceConnection connection) {
		this.context.unbindService(connection);
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webview) {
		super.initialize(cordova, webview);

		this.context = cordova.getActivity().getApplicationContext();
		iBeaconManager = IBeaconManager.getInstanceForApplication(this.context);
		// Binding completes later; onIBeaconServiceConnect is the callback that ends the queuing
		// phase.
		iBeaconManager.bind(this);
	}

	@Override
	public synchronized boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// add() appends at the tail, so queued commands replay in the order they came.
		if (!this.isServiceConnected) {
			// Held until the iBeacon service is bound
			this.commandQueue.add(new Command(action, args, callbackContext));
		} else {
			if (action.equals("setData")) {
				this.setData(args, callbackContext);
			}
			else if (action.equals("startMonitoringForRegion")) {
				this.startMonitoringForRegion(callbackContext);
			}
			else if (action.equals("stopMonitoringForRegion")) {
				this.stopMonitoringForRegion(callbackContext);
			}
			else if (action.equals("startRangingIbeaconsInRegion")) {
				this.startRangingIbeaconsInRegion(callbackContext);
			}
			else if (action.equals("stopRangingIbeaconsInRegion")) {
				this.stopRangingIbeaconsInRegion(callbackContext);
			}
		}
		// The result depends only on the action name, so a queued call reports true or false at
		// once; an unknown action returns false and, queued or not, does nothing else.
		return isValidAction(action);
	}

	private boolean isValidAction(String action) {
		List<String> validActions = Arrays.asList(
				"setData",
				"startMonitoringForRegion",
				"stopMonitoringForRegion",
				"startRangingIbeaconsInRegion",
				"stopRangingIbeaconsInRegion"
				);
		return validActions.contains(action);
	}

	private void executeQueuedCommands() throws JSONException {
		ListIterator<Command> itr = this.commandQueue.listIterator();
		while (itr.hasNext()) {
			Command c = itr.next();
			// Replayed commands see isServiceConnected already true, so they dispatch instead of
			// being queued again; the same thread already holds the lock, so the nested
			// synchronized call proceeds.
			this.execute(c.getAction(), c.getArgs(), c.getCallbackContext());
			itr.remove();
		}
	}

	private void setData(JSONArray args, CallbackContext callbackContext) {
		Log.d("setData", "OK");
		try {
			for (int i = 0; i < args.length(); i++) {
				// Upper-casing makes lookups case-insensitive: "abc" and "ABC" land on the same
				// key.
				String ibeacon_uuid = args.getString(i).toUpperCase();
				Region region = new Region(ibeacon_identifier, ibeacon_uuid, null, null);
				this.regions.put(ibeacon_uuid, region);
			}
			// Reached only if every argument parsed; a JSONException partway keeps the regions
			// added so far and sends no callback.
			callbackContext.success();
		} catch (JSONException e){
			e.printStackTrace();
		}
	}

	private void startMonitoringForRegion(CallbackContext callbackContext) {
		Log.d("startMonitoringForRegion", "OK");
		try {
			// This region carries no UUID, so monitoring is not limited to the UUIDs from setData.
			this.iBeaconManager.startMonitoringBeaconsInRegion(new Region(ibeacon_identifier, null, null, null));
			this.monitoringCallback = callbackContext;
		} catch (RemoteException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}

	private void stopMonitoringForRegion(CallbackContext callbackContext) {
		Log.d("stopMonitoringForRegion", "OK");
		try {
			this.iBeaconManager.stopMonitoringBeaconsInRegion(new Region(ibeacon_identifier, null, null, null));
			callbackContext.success();
		} catch (RemoteException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}

	private void startRangingIbeaconsInRegion(CallbackContext callbackContext) {
		Log.d("startRangingIbeaconsInRegion", "OK");
		try {
			this.iBeaconManager.startRangingBeaconsInRegion(new Region(ibeacon_identifier, null, null, null));
			this.rangingCallback = callbackContext;
		} catch (RemoteException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}
	
	private void stopRangingIbeaconsInRegion(CallbackContext callbackContext) {
		Log.d("stopRangingIbeaconsInRegion", "OK");
		try {
			this.iBeaconManager.stopRangingBeaconsInRegion(new Region(ibeacon_identifier, null, null, null));
			callbackContext.success();
		} catch (RemoteException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}

	private void initMonitorNotifier() {
		this.iBeaconManager.setMonitorNotifier(new MonitorNotifier() {

			@Override
			public void didExitRegion(Region region) {
			}

			@Override
			public void didEnterRegion(Region region) {
			}

			@Override
			public void didDetermineStateForRegion(int state, Region region) {		
				if (IBeaconPlugin.this.monitoringCallback != null) {
					// A bare OK without state or region; keepCallback leaves the JavaScript
					// callback open for later events.
					PluginResult result = new PluginResult(PluginResult.Status.OK);
					result.setKeepCallback(true);
					IBeaconPlugin.this.monitoringCallback.sendPluginResult(result);
				}
			}
		});
	}

	private void initRangeNotifier(){
		this.iBeaconManager.setRangeNotifier(new RangeNotifier() {			
			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region){
				try {
					if (IBeaconPlugin.this.rangingCallback != null) {
						arrCallBackData  = new JSONArray();
						setCallBackBeacons(iBeacons);
						 
						// An event whose beacons all have unregistered UUIDs yields an empty array
						// and sends nothing.
						if (arrCallBackData.length() > 0) {
							PluginResult result = new PluginResult(PluginResult.Status.OK, arrCallBackData);
							result.setKeepCallback(true);
							IBeaconPlugin.this.rangingCallback.sendPluginResult(result);
						}
					}
				} catch (JSONException e) {
				}
			}
		});
	}

	private void setCallBackBeacons(Collection<IBeacon> iBeacons) throws JSONException {
		for (IBeacon iBeacon : iBeacons) {
			// Only report beacons whose UUID was registered via setData
			Region region = this.regions.get(iBeacon.getProximityUuid().toUpperCase());
			if (region != null) {
				JSONObject callbackDataLine = new JSONObject();
				callbackDataLine.put("UUID", iBeacon.getProximityUuid().toUpperCase());
				callbackDataLine.put("Major", iBeacon.getMajor());
				callbackDataLine.put("Minor", iBeacon.getMinor());
				// Accuracy is passed on exactly as the library reports it.
				callbackDataLine.put("Accuracy", iBeacon.getAccuracy());
				arrCallBackData.put(callbackDataLine);
			}
		}
	}
}
