/*
 * Launcher activity: the base onCreate, then init builds Cordova's web view and bridge, then the
 * configured start page loads.
 */
package cn.truedata.light;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class CordovaApp extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.init();
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
