/*
 * One test a screen, each through the real activity under Robolectric: splash, terms, settings,
 * the channel list and both players.
 */
package com.alnoria.rokplayer.android;

import static com.alnoria.rokplayer.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.alnoria.rokplayer.android.activity.ChannelListActivity;
import com.alnoria.rokplayer.android.activity.SettingsActivity;
import com.alnoria.rokplayer.android.activity.SplashActivity;
import com.alnoria.rokplayer.android.activity.TermsAndConditionsActivity;
import com.alnoria.rokplayer.android.activity.VideoPlayerActivity;
import com.alnoria.rokplayer.android.activity.VlcVideoPlayerActivity;
import com.alnoria.rokplayer.android.config.ApplicationConfig;
import com.alnoria.rokplayer.android.config.ApplicationPreferences;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each test builds its activities with Robolectric, drives them through clicks, key events and
 * lifecycle calls, and then checks what was started, stored or shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Before every test, AppTestSupport.resetApp is called; the splash test relies on its first
     * pass finding terms not yet accepted.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    /**
     * Returns the class name of the next activity the given one started, or null if none was
     * started; Robolectric consumes each started intent as it is read, so a second call only sees
     * later starts.
     */
    private static String startedClass(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashOpensTermsUntilAcceptedThenChannelList() throws Exception {
        // Two passes share the app state: the first expects the terms screen, and the acceptance
        // stored at the end of that pass makes the second expect the channel list.
        String[] expected = {TermsAndConditionsActivity.class.getName(), ChannelListActivity.class.getName()};
        for (String next : expected) {
            // A fresh splash is built on each pass, because the previous one is finishing.
            final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The focus change is delivered by hand so the splash begins its timed wait.
            splash.onWindowFocusChanged(true);
            // A tap on the splash image ends the wait early.
            waitFor(() -> {
                // The tap happens inside the condition, so each check taps again until the splash
                // reports it is finishing.
                splash.findViewById(R.id.splash).performClick();
                return splash.isFinishing();
            });
            assertEquals(next, startedClass(splash));
            // The default passed in is empty, so a positive length proves the splash stored a user
            // agent.
            assertTrue(ApplicationPreferences.getUserAgent(splash, "").length() > 0);
            ApplicationPreferences.setTermsAndConditionsAccepted(splash, true);
        }

        // Back while the splash waits closes it, and nothing opens when the wait is over.
        SplashActivity closed = Robolectric.buildActivity(SplashActivity.class).setup().get();
        closed.onWindowFocusChanged(true);
        closed.onBackPressed();
        // The private mInitTask field is read by reflection so the test can wait for the splash's
        // background task to finish; without that wait, the null check below could pass only
        // because the task had not yet run to its end.
        Field task = SplashActivity.class.getDeclaredField("mInitTask");
        task.setAccessible(true);
        final AsyncTask<?, ?, ?> init = (AsyncTask<?, ?, ?>) task.get(closed);
        waitFor(() -> init.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(startedClass(closed));
    }

    @Test
    public void termsAcceptStoresAndOpensListDeclineOnlyCloses() {
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        terms.findViewById(R.id.decline).performClick();
        assertTrue(terms.isFinishing());
        assertNull(startedClass(terms));
        assertFalse(ApplicationPreferences.termsAndConditionsAccepted(terms, false));

        // A new activity is built for accept, because the first one is already finishing.
        terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        terms.findViewById(R.id.accept).performClick();
        assertTrue(terms.isFinishing());
        assertEquals(ChannelListActivity.class.getName(), startedClass(terms));
        assertTrue(ApplicationPreferences.termsAndConditionsAccepted(terms, false));
    }

    @Test
    public void settingsShowUsernameAndPassword() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The screen must hold exactly two preferences, with the username key first and the
        // password key second, both keys read from string resources.
        assertEquals(2, settings.getPreferenceScreen().getPreferenceCount());
        assertEquals(settings.getString(R.string.username), settings.getPreferenceScreen().getPreference(0).getKey());
        assertEquals(settings.getString(R.string.password), settings.getPreferenceScreen().getPreference(1).getKey());
    }

    @Test
    public void channelListBrowsesFoldersAndStartsEachPlayer() throws Exception {
        // The configuration is stored before the activity is built, since its rows are checked
        // straight after setup.
        AppTestSupport.storeConfig(RuntimeEnvironment.getApplication(), "20991231:235959", "no");
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        assertEquals("[News, Sport, Music]", rowNames(list));

        // A root channel starts the MediaPlayer screen with both extras.
        shadowOf(list.getListView()).performItemClick(2);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Music", play.getStringExtra(ChannelListActivity.CHANNEL_TITLE));
        assertEquals("http://localhost:8765/media/music", play.getStringExtra(ChannelListActivity.CHANNEL_URL));

        // A folder lists its channels; a vlc stream type, in any case, starts the LibVLC screen.
        shadowOf(list.getListView()).performItemClick(1);
        assertEquals("[Sport Live]", rowNames(list));
        // Inside the folder, position 0 is Sport Live, the row whose stream type is vlc.
        shadowOf(list.getListView()).performItemClick(0);
        assertEquals(VlcVideoPlayerActivity.class.getName(), startedClass(list));

        // Back steps up to the root, then finishes.
        list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals("[News, Sport, Music]", rowNames(list));
        assertFalse(list.isFinishing());
        list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(list.isFinishing());
    }

    /**
     * Joins the "name" entry of each adapter item, each item cast to a Map, between brackets with
     * ", " in between; three rows give "[News, Sport, Music]" and an empty adapter gives "[]".
     */
    static String rowNames(ChannelListActivity list) {
        ListView view = list.getListView();
        StringBuilder names = new StringBuilder("[");
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.append(i > 0 ? ", " : "").append(((Map<?, ?>) view.getAdapter().getItem(i)).get("name"));
        }
        return names.append("]").toString();
    }

    @Test
    public void videoPlayerPlaysARegisteredSourceAndHidesItsOverlay() throws Exception {
        String url = "http://localhost:8765/media/news";
        // Robolectric's media player plays only data sources registered this way; MediaInfo gives
        // a 600000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        final AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
        // The create listener keeps the shadow of the latest MediaPlayer the activity creates, so
        // its state and source can be checked after a pause and resume.
        ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> player.set(shadow));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra(ChannelListActivity.CHANNEL_TITLE, "World News").putExtra(ChannelListActivity.CHANNEL_URL, url);
        // The inactivity dialog comes after 200 ms of playback instead of ten minutes.
        AppTestSupport.setStatic(ApplicationConfig.class, "delayInactivity", "200");
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        final VideoPlayerActivity activity = controller.get();

        // The fake surface holder never reports creation by itself, so every callback the activity
        // registered on it is called by hand.
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.video_surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The holding text turning GONE is the sign that playback has begun.
        waitFor(() -> activity.findViewById(R.id.holding_text).getVisibility() == View.GONE);

        // Paused, the player is released and asks nothing; back on screen, it plays again.
        controller.pause();
        // The 400 ms sleep is longer than the 200 ms inactivity delay, and idling the main looper
        // then runs anything that was due, so a missing dialog shows that no inactivity check
        // fired during the pause.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        controller.resume();
        // After resume, the surface callbacks are fired again so the player can start once more.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        waitFor(() -> activity.findViewById(R.id.holding_text).getVisibility() == View.GONE);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
        // The source must still be the registered URL, which shows the same channel is being
        // played again.
        assertEquals(DataSource.toDataSource(url), player.get().getDataSource());

        // DPAD_CENTER mutes, DPAD_UP unmutes as it raises the volume.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // With no key pressed the inactivity dialog asks; back then closes the player.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog's title must be the inactivity title resource, which tells it apart from
        // other dialogs.
        assertEquals(activity.getString(R.string.playback_surpassed_inactive_period_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> activity.isFinishing());
        // END is the state a MediaPlayer enters once it is released, so closing the screen must
        // release the player.
        assertEquals(ShadowMediaPlayer.State.END, player.get().getState());
    }

    @Test
    public void menuShowsAboutHelpAndTheWapSite() throws Exception {
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.about);
        // The About dialog text is compared exactly, version string included.
        assertEquals("RokPlayer version 1.0", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        shadowOf(list).clickMenuItem(R.id.help);
        // Each menu click shows a new dialog, so the latest dialog is the Help one here.
        assertEquals(list.getString(R.string.dialog_generic_help_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        shadowOf(list).clickMenuItem(R.id.visit_wap_site);
        // The WAP site entry must start a VIEW intent for that exact URL, not another activity of
        // the app.
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8765/wap", browser.getDataString());
    }

    @Test
    public void vlcPlayerHidesItsOverlayWhenBufferedAndFailsOnAnEmptyUrl() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VlcVideoPlayerActivity.class)
                .putExtra(ChannelListActivity.CHANNEL_TITLE, "Sport Live")
                .putExtra(ChannelListActivity.CHANNEL_URL, "rtsp://localhost:8765/media/sport");
        final VlcVideoPlayerActivity activity = Robolectric.buildActivity(VlcVideoPlayerActivity.class, intent).setup().get();
        // The buffering image is visible right after setup and must go GONE on its own, with the
        // holding text hidden as well.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buffering_image).getVisibility());
        waitFor(() -> activity.findViewById(R.id.buffering_image).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.holding_text).getVisibility());

        // The same intent is reused; putExtra replaces only the URL with an empty one, and the
        // title stays Sport Live.
        intent.putExtra(ChannelListActivity.CHANNEL_URL, "");
        VlcVideoPlayerActivity failed = Robolectric.buildActivity(VlcVideoPlayerActivity.class, intent).setup().get();
        // An empty URL must show the playback failed dialog as the activity is set up.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(failed.getString(R.string.playback_failed_title), shadowOf(dialog).getTitle().toString());
    }
}
