package cn.truedata.light;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs CordovaApp under Robolectric, the host here, and passes the page's plugin calls
 * to it, one a line ("Service action [json args]") from the file named by -Dcalls, printing every
 * result that reaches each call's callback, as it arrives. Not part of the test run:
 * mvn -q test -Dtest=Start -Dcalls=example/calls.txt -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final List<String[]> calls = new ArrayList<String[]>();
    private final List<Integer> printed = new ArrayList<Integer>();

    @Test
    public void run() throws Exception {
        // the host's media: each of the app's raw sounds plays for a second
        for (java.lang.reflect.Field raw : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://cn.truedata.light/" + raw.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Page page = new Page();
        BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("calls")));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 2 || call[0].startsWith("#")) {
                continue;
            }
            calls.add(new String[] {call[0] + " " + call[1], page.exec(call[0], call[1], call.length > 2 ? call[2] : "[]")});
            printed.add(0);
            page.startServices();
            print(page, 300);
        }
        reader.close();
        // a short wait for results that come later (a service's timer first runs after 5 s)
        print(page, 6000);
    }

    private void print(Page page, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            for (int i = 0; i < calls.size(); i++) {
                List<String> results = page.results(calls.get(i)[1]);
                for (int n = printed.get(i); n < results.size(); n++) {
                    System.out.println(calls.get(i)[0] + " -> " + results.get(n));
                }
                printed.set(i, results.size());
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
