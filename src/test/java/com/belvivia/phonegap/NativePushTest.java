/*
 * Checks the NativePush actions that queue timed messages for NativePushService. A message whose
 * minute has come is shown as a notification and reported to the registered push callback. Every
 * message is stored as JSON under "messageList" in the preferences file named "", and a newly
 * created service reads them back. Each action is followed by page.startServices() before its
 * effects are checked. The service's static timer is cancelled after every test.
 */
package com.belvivia.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.truedata.light.CordovaApp;
import cn.truedata.light.Page;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativePushTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stopTimer() {
        // The timer is static, so it outlives this test's page and service; cancelling it keeps
        // its tasks out of later tests.
        NativePushService.timer.cancel();
    }

    private String format(long millis) {
        // Minute precision matches what addNativePush is given, e.g. "2999-01-01 08:00"; a time
        // formatted from now falls in the current minute, so that message is due at once.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    @Test
    public void aDueMessageIsNotifiedMarkedSentAndSurvivesARestart() throws Exception {
        Page page = new Page();
        String push = page.exec("NativePush", "registPushCallback", "[]");
        page.exec("NativePush", "addNativePush",
                new JSONArray(Arrays.asList(format(System.currentTimeMillis()), "2", "take a walk")).toString());
        page.startServices();
        page.exec("NativePush", "addNativePush",
                new JSONArray(Arrays.asList(format(System.currentTimeMillis() + 3600000), "3", "later")).toString());
        page.startServices();

        assertEquals(Arrays.asList("OK 2"), page.await(push, 1, 10000));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("take a walk", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CordovaApp.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("code"));

        // Stored entries keep insertion order, and "flg" records whether each has been sent.
        JSONArray stored = new JSONArray(app.getSharedPreferences("", 0).getString("messageList", "[]"));
        assertEquals(2, stored.length());
        assertTrue(stored.getJSONObject(0).getBoolean("flg"));
        assertFalse(stored.getJSONObject(1).getBoolean("flg"));

        // A fresh service reloads the stored list into the static messageList, as a restart would.
        Robolectric.buildService(NativePushService.class).create();
        assertEquals(2, NativePushService.messageList.size());
        assertTrue(NativePushService.messageList.get(0).Flg);
        assertEquals("later", NativePushService.messageList.get(1).Content);
        assertFalse(NativePushService.messageList.get(1).Flg);

        // A page started with the notification's intent hands the "code" extra back through
        // getPushOnStart.
        Page opened = new Page(open);
        assertEquals(Arrays.asList("OK 2"), opened.results(opened.exec("NativePush", "getPushOnStart", "[]")));
    }

    @Test
    public void resetEmptiesTheListAndSaveStoresIt() throws Exception {
        Page page = new Page();
        page.exec("NativePush", "addNativePush", "[\"2999-01-01 08:00\",\"1\",\"x\"]");
        page.startServices();
        page.exec("NativePush", "resetNativePush", "[]");
        page.startServices();
        assertEquals(0, NativePushService.messageList.size());
        // Reset empties only the in-memory list; storage keeps the old entry until saveNativePush
        // writes the empty list.
        assertEquals(1, new JSONArray(app.getSharedPreferences("", 0).getString("messageList", "[]")).length());
        page.exec("NativePush", "saveNativePush", "[]");
        page.startServices();
        assertEquals("[]", app.getSharedPreferences("", 0).getString("messageList", null));
    }
}
