/*
 * Shows the platforms ShareSDK reports, one row each, by name. A tap registers this activity as
 * listener, starts the share with the passed data and finishes at once; the platform answers later
 * through onComplete, onError or onCancel, each of which posts a Toast.
 */
package com.belvivia.phonegap.onekeyshare;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;

/**
 * OnekeyShare's list of ShareSDK's platforms, by name; a pick shares the data (the HashMap in EXTRA_DATA)
 * there, closes the list and shows the outcome in a Toast.
 */
public class PlatformListActivity extends ListActivity implements PlatformActionListener {
	static final String EXTRA_DATA = "data";
	private Platform[] platforms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The array's order is the row order, so a row's position indexes the same platform in
		// onListItemClick.
		platforms = ShareSDK.getPlatformList(getApplicationContext());
		String[] names = new String[platforms.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = platforms[i].getName();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Set before share, so every answer from the platform reaches this activity.
		platforms[position].setPlatformActionListener(this);
		// The extra holds the HashMap that OnekeyShare put in; it comes back as a Serializable,
		// hence the unchecked cast.
		platforms[position].share(new Platform.ShareParams((HashMap<String, Object>) getIntent().getSerializableExtra(EXTRA_DATA)));
		finish();
	}

	// These come from the platform's thread.
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		toast(platform.getName() + ": shared");
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		toast(platform.getName() + ": not shared, " + t.getClass().getSimpleName());
	}

	@Override
	public void onCancel(Platform platform, int action) {
		toast(platform.getName() + ": share canceled");
	}

	private void toast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Built on the application context, which stays valid after this activity has
				// finished.
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
