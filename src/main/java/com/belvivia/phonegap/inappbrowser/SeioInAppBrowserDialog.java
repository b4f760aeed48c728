/*
 * Dialog whose back key dismisses it directly, or, once a browser is attached through
 * setInAppBroswer, hands closing to that browser's closeDialog instead.
 */
package com.belvivia.phonegap.inappbrowser;

import android.app.Dialog;
import android.content.Context;

public class SeioInAppBrowserDialog  extends Dialog {

	SeioInAppBrowser inAppBrowser = null;
	Context context;

    public SeioInAppBrowserDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        
    }
    
    public void setInAppBroswer(SeioInAppBrowser inAppBrowser) {
    	this.inAppBrowser = inAppBrowser;
    }
    
    @Override
    public void onBackPressed () {
    	if (inAppBrowser == null) {
    		this.dismiss();
    	} else {
    		inAppBrowser.closeDialog();
    	}
    }
}
