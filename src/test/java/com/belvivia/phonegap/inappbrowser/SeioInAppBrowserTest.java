/*
 * Checks that SeioInAppBrowser's open action shows a SeioInAppBrowserDialog whose WebView has
 * loaded the given URL. Leaving by back or by the close action dismisses the dialog and sends
 * {"type":"exit"} to the callback of the open that showed it. open() polls the page, takes the
 * latest dialog and confirms nothing was sent while the browser is still showing.
 */
package com.belvivia.phonegap.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import cn.truedata.light.Page;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SeioInAppBrowserTest {
    private SeioInAppBrowserDialog open(Page page, String callbackId) {
        page.poll();
        SeioInAppBrowserDialog dialog = (SeioInAppBrowserDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The WebView is taken as the first child of the dialog's content view.
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/", shadowOf(web).getLastLoadedUrl());
        assertEquals(0, page.results(callbackId).size());
        return dialog;
    }

    @Test
    public void backOrCloseClosesTheBrowserAndSendsExit() {
        Page page = new Page();
        String first = page.exec("SeioInAppBrowser", "open", "[\"https://example.org/\"]");
        SeioInAppBrowserDialog dialog = open(page, first);
        dialog.onBackPressed();
        // The back-press result is read after Page.idle(), while close's result below is read at
        // once.
        Page.idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("OK {\"type\":\"exit\"}"), page.results(first));

        String second = page.exec("SeioInAppBrowser", "open", "[\"https://example.org/\"]");
        dialog = open(page, second);
        // close answers its own callback with "OK OK", apart from the exit sent to the open's
        // callback.
        assertEquals(Arrays.asList("OK OK"), page.results(page.exec("SeioInAppBrowser", "close", "[]")));
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("OK {\"type\":\"exit\"}"), page.results(second));
    }

    @Test
    public void aDialogWithoutBrowserDismissesItselfOnBack() {
        Page page = new Page();
        // Shown directly, without the open action, so no browser is attached; back must still
        // dismiss it.
        SeioInAppBrowserDialog dialog = new SeioInAppBrowserDialog(page.app, android.R.style.Theme_NoTitleBar);
        dialog.show();
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }
}
