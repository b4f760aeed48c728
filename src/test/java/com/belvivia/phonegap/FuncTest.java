/*
 * Drives the Func plugin through a Page under Robolectric. marketUri must start a view intent for
 * the app's own store listing. playSound and stopSound must manage one MediaPlayer at a time, held
 * in the plugin's private mp field and read here by reflection.
 */
package com.belvivia.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import cn.truedata.light.Page;
import cn.truedata.light.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FuncTest {
    @Test
    public void marketUriOpensTheStoreListingInANewTask() {
        Page page = new Page();
        assertEquals(Arrays.asList("OK OK"), page.results(page.exec("Func", "marketUri", "[]")));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=cn.truedata.light", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void playSoundPlaysShakeReleasingTheOneBeforeAndStopSoundStopsIt() throws Exception {
        // Registers the shake sound's resource URI with the shadow player as 1000 ms long with no
        // preparation delay, so that a player built for it can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://cn.truedata.light/" + R.raw.shake),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Page page = new Page();
        // Stopping before anything has played must still answer OK.
        assertEquals(Arrays.asList("OK OK"), page.results(page.exec("Func", "stopSound", "[]")));
        Field mp = Func.class.getDeclaredField("mp");
        mp.setAccessible(true);
        MediaPlayer[] players = new MediaPlayer[2];
        for (int i = 0; i < 2; i++) {
            assertEquals(Arrays.asList("OK OK"), page.results(page.exec("Func", "playSound", "[]")));
            // Reads the player the plugin holds after each call; the two reads differ, because
            // each playSound builds a new player.
            players[i] = (MediaPlayer) mp.get(page.view.pluginManager.getPlugin("Func"));
        }
        // END is the shadow state of a released player, so the first player was released when the
        // second playSound began.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players[1]).getState());
        assertEquals(Arrays.asList("OK OK"), page.results(page.exec("Func", "stopSound", "[]")));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).getState());
    }
}
