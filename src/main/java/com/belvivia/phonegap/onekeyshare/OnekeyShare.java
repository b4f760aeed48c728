package com.belvivia.phonegap.onekeyshare;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Keeps the share data, under the keys of Platform.ShareParams, and opens PlatformListActivity to pick where it goes.
 */
public class OnekeyShare {
	private final HashMap<String, Object> data = new HashMap<String, Object>();

	public void disableSSOWhenAuthorize() {
		// the platforms share without signing in first, so there is no sign-in to set
	}

	public void setTitle(String title) {
		data.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		data.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		data.put("text", text);
	}

	public void setImagePath(String imagePath) {
		data.put("imagePath", imagePath);
	}

	public void setUrl(String url) {
		data.put("url", url);
	}

	public void setComment(String comment) {
		data.put("comment", comment);
	}

	public void setSite(String site) {
		data.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		data.put("siteUrl", siteUrl);
	}

	/** context may be the application's, hence the new task. */
	public void show(Context context) {
		context.startActivity(new Intent(context, PlatformListActivity.class)
				.putExtra(PlatformListActivity.EXTRA_DATA, data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
