/*
 * Handles three Cordova actions from JavaScript: opening this app's store page, playing a bundled
 * sound and stopping it. execute picks the handler by action name. The single MediaPlayer field is
 * the state shared by playSound and stopSound.
 */
package com.belvivia.phonegap;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import cn.truedata.light.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Func extends CordovaPlugin {
  
  private MediaPlayer mp;
  
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    // Returning false for an unknown action makes Cordova report it as invalid; each known handler
    // calls success itself.
    boolean handled = true;
    if (action.equals("marketUri"))
    {
      Log.d("CordovaLog:", "market Uri!");
      marketUri(callbackContext);
    }
    else if (action.equals("playSound"))
    {
      Log.d("CordovaLog:", "play sound!");
      playSound(callbackContext);
    }
    else if (action.equals("stopSound"))
    {
      Log.d("CordovaLog:", "stop sound!");
      stopSound(callbackContext);
    }
    else 
    {
      handled = false;
    }
    return handled;
  }
  
  private void marketUri(CallbackContext callbackContext)
  {
    Log.d("marketUri", "OK");
    Uri uri = Uri.parse("market://details?id=cn.truedata.light");
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    cordova.getActivity().startActivity(intent); 
    // Success is sent only after startActivity returns, since it throws when no activity handles
    // market URIs.
    callbackContext.success();
  }
  
  private void playSound(CallbackContext callbackContext)
  {
    Log.d("playSound", "OK");
    // Each call releases the player of the call before, so stopSound stops the one left.
    if (mp != null) {
      mp.release();
    }
    // create returns an already prepared player, so start can follow at once.
    mp=MediaPlayer.create(cordova.getActivity().getApplicationContext(), R.raw.shake);
    mp.start();
    callbackContext.success();
  }
  
  private void stopSound(CallbackContext callbackContext)
  {
    Log.d("stopSound", "OK");
    // mp is null until playSound has run, and again after a stop.
    if (mp != null) {
      mp.stop();
      mp.release();
      // Clearing mp keeps a later stop or play from touching the released player.
      mp = null;
    }
    callbackContext.success();
  }
}
