/*
 * Starts the app from its launcher intent under Robolectric and checks that the start page is
 * loaded. It then sends a made-up action to each listed plugin service and expects each one to
 * answer with the INVALID_ACTION status.
 */
package cn.truedata.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void launcherStartsTheAppAndConfigXmlReachesEveryPlugin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.truedata.light");
        assertEquals(CordovaApp.class.getName(), launch.getComponent().getClassName());
        Page page = new Page(launch);
        assertTrue(page.view.getUrl().endsWith("www/index.html"));
        for (String service : new String[] {"Func", "Lexin", "Yunyue", "IBeacon", "NativePush",
                "MobSms", "SharesdkAuth", "SeioInAppBrowser"}) {
            List<String> results = page.results(page.exec(service, "noSuchAction", "[]"));
            // Each result string begins with its status word, so only the first space-separated
            // token is compared. The service name is the assertion message, so a failure names the
            // plugin.
            assertEquals(service, "INVALID_ACTION", results.get(0).split(" ")[0]);
        }
    }
}
