// Stand-in for the SMSSDK SMS verification SDK, which no registry serves: it makes the codes itself and, since no
// SMS can leave this machine, writes each one to the log (tag "SMSSDK") instead of sending it. Events come from a
// thread of its own, as the SDK's do.
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
	private static final List<EventHandler> HANDLERS = new CopyOnWriteArrayList<EventHandler>();
	private static final Map<String, String> CODES = new ConcurrentHashMap<String, String>();
	private static final Random RANDOM = new Random();

	public static void initSDK(Context context, String appKey, String appSecret) {
		// no server to sign in to here: nothing to set up
	}

	public static void registerEventHandler(EventHandler handler) {
		HANDLERS.add(handler);
	}

	public static void unregisterAllEventHandler() {
		HANDLERS.clear();
	}

	public static void getVerificationCode(final String country, final String phone) {
		new Thread(() -> {
			if (phone.isEmpty()) {
				report(2, 0, new IllegalArgumentException("no phone number"));
				return;
			}
			String to = "+" + country + " " + phone, code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
			CODES.put(to, code);
			Log.i("SMSSDK", "code for " + to + ": " + code);
			report(2, -1, to);
		}).start();
	}

	public static void submitVerificationCode(final String country, final String phone, final String code) {
		new Thread(() -> {
			String to = "+" + country + " " + phone;
			if (CODES.remove(to, code)) {
				report(3, -1, to);
			} else {
				report(3, 0, new IllegalArgumentException("wrong code for " + to));
			}
		}).start();
	}

	private static void report(int event, int result, Object data) {
		for (EventHandler h : HANDLERS) {
			h.afterEvent(event, result, data);
		}
	}
}
