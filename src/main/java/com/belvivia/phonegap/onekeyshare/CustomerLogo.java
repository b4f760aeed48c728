/*
 * Plain holder for a custom share item: enabled and disabled logos, label, and click listener.
 */
package com.belvivia.phonegap.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo {
	public Bitmap enableLogo;
	public Bitmap disableLogo;
	public String label;
	public View.OnClickListener listener;
}
