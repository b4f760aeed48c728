// Stand-in for the ShareSDK social sign-in and sharing SDK, which no registry serves: a platform. Its actions run
// in order on one thread of the SDK's own, and the listener hears them there. Signing in makes a user id
// "<name>_<random UUID>"; since nothing can be posted from this machine, a share is written to the log (tag
// "ShareSDK", "<name> <params as JSON>") instead.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class Platform {
	private static final Executor WORKER = Executors.newSingleThreadExecutor();
	private final Context context;
	private final PlatformDb db;
	private PlatformActionListener listener;

	/** The data to share, by key: title, titleUrl, text, imagePath, url, comment, site, siteUrl. */
	public static class ShareParams {
		final HashMap<String, Object> map;

		public ShareParams(HashMap<String, Object> map) {
			this.map = map;
		}
	}

	protected Platform(Context context) {
		this.context = context;
		db = new PlatformDb(context, getName());
	}

	/** The error to report when the client app this platform works through is missing; null when it needs none. */
	protected Throwable clientError() {
		return null;
	}

	protected boolean installed(String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return db.getUserId() != null;
	}

	public void SSOSetting(boolean disable) {
		// sign-in goes through the client app where the platform has one, whatever this says
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		run(1, () -> {
			signIn();
			return new HashMap<String, Object>();
		});
	}

	public void showUser(final String account) {
		run(8, () -> {
			if (!isValid()) {
				signIn();
			}
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("id", account == null ? db.getUserId() : account);
			return res;
		});
	}

	public void share(final ShareParams params) {
		run(9, () -> {
			Log.i("ShareSDK", getName() + " " + new JSONObject(params.map));
			return new HashMap<String, Object>(params.map);
		});
	}

	private void signIn() {
		db.putUserId(getName() + "_" + UUID.randomUUID());
	}

	private void run(final int action, final Callable<HashMap<String, Object>> work) {
		WORKER.execute(() -> {
			Throwable t = clientError();
			HashMap<String, Object> res = null;
			try {
				res = t == null ? work.call() : null;
			} catch (Exception e) {
				t = e;
			}
			if (t == null) {
				listener.onComplete(this, action, res);
			} else {
				listener.onError(this, action, t);
			}
		});
	}
}
