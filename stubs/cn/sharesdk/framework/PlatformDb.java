// Stand-in for the ShareSDK social sign-in and sharing SDK, which no registry serves: a platform's signed-in
// account, kept in the SharedPreferences file "ShareSDK" under the platform's name.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
	private final SharedPreferences prefs;
	private final String name;

	PlatformDb(Context context, String name) {
		prefs = context.getSharedPreferences("ShareSDK", Context.MODE_PRIVATE);
		this.name = name;
	}

	/** The signed-in user's id, or null. */
	public String getUserId() {
		return prefs.getString(name, null);
	}

	public void removeAccount() {
		prefs.edit().remove(name).commit();
	}

	void putUserId(String id) {
		prefs.edit().putString(name, id).commit();
	}
}
