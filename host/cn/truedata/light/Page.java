package cn.truedata.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The page's side of Cordova's bridge, played as cordova.js plays it, for CordovaApp run under
 * Robolectric: starts the app from its launcher activity, confirms the bridge secret, sends
 * cordova.exec calls as prompts and keeps, for each call, the results that reach its callbacks.
 * A result reads "OK payload" or "ERROR payload" (another status by its name), the payload as the
 * page receives it: a string's text, a number, or JSON. NO_RESULT reaches no callback and is left out.
 */
public class Page {
    public static final String ORIGIN = "file:///android_asset/www/index.html";

    public final CordovaApp app;
    public final CordovaWebView view;
    private final int secret;
    private int callbackNumber;
    private final Map<String, List<String>> results = new HashMap<String, List<String>>();
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();

    public Page() {
        this(new Intent(RuntimeEnvironment.getApplication(), CordovaApp.class));
    }

    /** Starts CordovaApp with the given intent, as a launcher or a notification would. */
    public Page(Intent intent) {
        app = Robolectric.buildActivity(CordovaApp.class, intent).setup().get();
        view = (CordovaWebView) app.findViewById(100);
        WebViewClient client = shadowOf((WebView) view).getWebViewClient();
        client.onPageStarted(view, ORIGIN, null);
        client.onPageFinished(view, ORIGIN);
        idle();
        secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        view.getWebChromeClient().onJsPrompt(view, ORIGIN, message, defaultValue, result);
        return result.getStringResult();
    }

    /** cordova.exec(success, fail, service, action, args); returns the call's callback id. */
    public String exec(String service, String action, String argsJson) {
        String callbackId = service + (++callbackNumber);
        results.put(callbackId, new ArrayList<String>());
        String gap = new JSONArray().put(secret).put(service).put(action).put(callbackId).toString();
        receive(prompt(argsJson, "gap:" + gap));
        return callbackId;
    }

    /** Runs what the app left for the main looper, then fetches the results that came later. */
    public void poll() {
        idle();
        receive(prompt("", "gap_poll:" + secret));
    }

    /** The results that reached the call's callbacks so far. */
    public List<String> results(String callbackId) {
        poll();
        return results.get(callbackId);
    }

    /** Polls until the call has at least count results, or the wall-clock time is up. */
    public List<String> await(String callbackId, int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (results(callbackId).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return results.get(callbackId);
    }

    /** Starts, as Android would, each service that the app asked to start (created once). */
    public void startServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Each packed message is "<length> <message>", the message "S|F, keep 0|1, status, space,
    // callback id, space, payload" (NativeToJsMessageQueue's encoding).
    private void receive(String packed) {
        int at = 0;
        while (packed != null && at < packed.length()) {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            String message = packed.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
                continue;
            }
            int idStart = message.indexOf(' ') + 1;
            int idEnd = message.indexOf(' ', idStart);
            int status = Integer.parseInt(message.substring(2, idStart - 1));
            if (status == PluginResult.Status.NO_RESULT.ordinal()) {
                continue;
            }
            String payload = message.substring(idEnd + 1);
            char type = payload.isEmpty() ? 'N' : payload.charAt(0);
            if (type == 's' || type == 'n') {
                payload = payload.substring(1);
            } else if (type == 't' || type == 'f') {
                payload = type == 't' ? "true" : "false";
            } else if (type == 'N') {
                payload = "null";
            }
            String name = PluginResult.Status.values()[status].name();
            results.get(message.substring(idStart, idEnd)).add(name + " " + payload);
        }
    }
}
