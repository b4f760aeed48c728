/*
 * Drives the MobSms page actions against the SMSSDK under Robolectric and checks the results each
 * step sends to one registered callback. Each test registers that callback before it runs and
 * unregisters it afterwards, so results build up in order within a test. The SMSSDK writes every
 * code it makes to the log, and the tests read the code to submit from there.
 */
package com.belvivia.phonegap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import cn.truedata.light.Page;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MobSmsTest {
    private Page page;
    private String cb;

    @Before
    public void register() {
        page = new Page();
        // The returned id names the callback that every send() awaits, so each await reads the
        // same growing list and the expected lists lengthen call by call.
        cb = page.exec("MobSms", "registSmsCallback", "[]");
    }

    @After
    public void unregister() {
        page.exec("MobSms", "unregistSmsCallback", "[]");
    }

    // Sends the action with one argument, then waits for the callback's n-th result (no more than millis).
    private List<String> send(String action, String arg, int n, long millis) throws Exception {
        page.exec("MobSms", action, "[\"" + arg + "\"]");
        return page.await(cb, n, millis);
    }

    private String sentCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
        String m = logs.get(logs.size() - 1).msg;
        // The SMSSDK logs "code for <to>: <code>" with the code zero-padded to six digits, so the
        // last six characters of the newest entry are that code: "...: 004217" gives "004217".
        return m.substring(m.length() - 6);
    }

    @Test
    public void getCodeSendsOneAndTheSentCodeVerifiesAsFour() throws Exception {
        assertEquals(asList("OK 1"), send("getVerificationCode", "13800138000", 1, 5000));
        assertEquals(asList("OK 1", "OK 4"), send("submitVerificationCode", sentCode(), 2, 5000));
    }

    @Test
    public void aWrongCodeOrAnEmptyPhoneIsAnErrorAndKeepsTheCode() throws Exception {
        send("getVerificationCode", "13800138000", 1, 5000);
        // The SMSSDK removes a code only when it matches, so this wrong submission leaves the sent
        // code in place for the next line.
        assertEquals(asList("OK 1", "ERROR 2"), send("submitVerificationCode", "12345", 2, 5000));
        assertEquals(asList("OK 1", "ERROR 2", "OK 4"), send("submitVerificationCode", sentCode(), 3, 5000));
        // An empty phone is rejected before any code is made or logged.
        assertEquals(asList("OK 1", "ERROR 2", "OK 4", "ERROR 2"), send("getVerificationCode", "", 4, 5000));
    }

    @Test
    public void afterUnregisterEventsNoLongerReachThePage() throws Exception {
        page.exec("MobSms", "unregistSmsCallback", "[]");
        // With the callback gone, nothing arrives and the await runs its full second and returns
        // an empty list; the single log entry shows a code was still made.
        assertEquals(asList(), send("getVerificationCode", "13800138000", 1, 1000));
        assertEquals(1, ShadowLog.getLogsForTag("SMSSDK").size());
    }
}
