/*
 * Tests the SharesdkAuth sign-in and share actions against the QQ, SinaWeibo and Wechat platforms.
 * QQ and Wechat check for their client packages in the shadow package manager before any work,
 * while SinaWeibo needs none. Sign-in stores a user id of the form "<platform name>_<UUID>" in the
 * "ShareSDK" preferences, and ok() checks that form and builds the expected "OK <id>" result. A
 * share is logged under the tag "ShareSDK" as "<name> <params as JSON>", and its outcome is read
 * from the latest toast.
 */
package com.belvivia.phonegap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.truedata.light.Page;

import com.belvivia.phonegap.onekeyshare.PlatformListActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharesdkAuthTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Page page;
    private String cb;

    @Before
    public void register() {
        page = new Page();
        // All auth results go to this one callback, so each await returns every result so far and
        // n is the running total, not the count for that call.
        cb = page.exec("SharesdkAuth", "registAuthCallback", "[]");
    }

    private void install(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // Once installed, the package is found by the platform's getPackageInfo check, so QQ and
        // Wechat stop failing with their client-missing errors.
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    private List<String> auth(String type, int n) throws Exception {
        page.exec("SharesdkAuth", "auth", "[\"" + type + "\"]");
        return page.await(cb, n, 5000);
    }

    private String ok(Platform p) {
        String id = p.getDb().getUserId();
        // Passing the id as the failure message shows what was stored when it lacks the "<name>_"
        // prefix.
        assertTrue(id, id.startsWith(p.getName() + "_"));
        return "OK " + id;
    }

    // Opens the list shareContent started, picks the platform at pos and returns the outcome shown.
    private String pick(int pos) throws Exception {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PlatformListActivity a = Robolectric.buildActivity(PlatformListActivity.class, i).setup().get();
        // The asserts show row 0 yields QQ and row 1 SinaWeibo; passing pos as both position and
        // id mirrors a tap on that row.
        a.getListView().performItemClick(null, pos, pos);
        assertTrue(a.isFinishing());
        // Platform actions finish on the SDK's single worker thread, so this polls up to 250 times
        // at 20 ms, about five seconds, and calls Page.idle() each round until a toast appears.
        for (int t = 0; t < 250 && ShadowToast.getTextOfLatestToast() == null; t++) {
            Thread.sleep(20);
            Page.idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void signInSendsTheUserIdOfEachPlatform() throws Exception {
        install("com.tencent.mobileqq");
        install("com.tencent.mm");
        List<String> r = auth("sinawb", 1);
        assertEquals(asList(ok(new SinaWeibo(app))), r);
        r = auth("qq", 2);
        assertEquals(ok(new QQ(app)), r.get(1));
        // Wechat adds two results here, bringing the total to four, and both carry the same id.
        r = auth("weixin", 4);
        String wx = ok(new Wechat(app));
        assertEquals(asList(wx, wx), r.subList(2, 4));
    }

    @Test
    public void withoutTheirClientsQQAndWechatSendTwo() throws Exception {
        assertEquals(asList("ERROR 2"), auth("qq", 1));
        // Without clients, qq yields one ERROR 2 and weixin yields two more.
        assertEquals(asList("ERROR 2", "ERROR 2", "ERROR 2"), auth("weixin", 3));
    }

    @Test
    public void shareContentSharesTheTextWhereThePageChooses() throws Exception {
        page.exec("SharesdkAuth", "shareContent", "[\"hello\"]");
        assertEquals("SinaWeibo: shared", pick(1));
        String m = ShadowLog.getLogsForTag("ShareSDK").get(0).msg;
        assertTrue(m, m.startsWith("SinaWeibo "));
        JSONObject p = new JSONObject(m.substring(m.indexOf(' ') + 1));
        assertEquals("hello", p.getString("text"));
        // Only the text "hello" comes from the page; the image path and url are filled in by the
        // share action itself.
        assertEquals("/data/data/cn.truedata.light/sharepic.png", p.getString("imagePath"));
        assertEquals("http://www.share-site.example", p.getString("url"));
    }

    @Test
    public void shareToQQWithoutItsClientShowsWhy() throws Exception {
        page.exec("SharesdkAuth", "shareContent", "[\"hello\"]");
        assertEquals("QQ: not shared, QQClientNotExistException", pick(0));
        // The client check runs before the share work, so a failed QQ share never reaches the log.
        assertEquals(0, ShadowLog.getLogsForTag("ShareSDK").size());
    }

    @Test
    public void unAuthThenHasAppAnswersBothYes() throws Exception {
        // unAuth sends no result of its own.
        assertEquals(asList(), page.results(page.exec("SharesdkAuth", "unAuth", "[]")));
        assertEquals(asList("OK {\"weixin\":\"YES\",\"qq\":\"YES\"}"),
                page.results(page.exec("SharesdkAuth", "hasApp", "[]")));
    }
}
