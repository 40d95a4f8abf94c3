/*
 * The channel list's network flows against the backend stand-in: update, icons, subscribe and
 * cancel, and what the list asks for when it opens.
 */
package com.alnoria.rokplayer.android;

import static com.alnoria.rokplayer.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.alnoria.rokplayer.android.activity.ChannelListActivity;
import com.alnoria.rokplayer.android.activity.SubscribeActivity;
import com.alnoria.rokplayer.android.config.ApplicationConfig;
import com.alnoria.rokplayer.android.config.ApplicationPreferences;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;
import telephony.TelephonyProvider;

@RunWith(RobolectricTestRunner.class)
public class NetworkFlowsTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    @After
    public void tearDown() {
        // Tests that never call serve leave nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    private void serve(boolean paid) throws Exception {
        tearDown();
        server = AppTestSupport.startServer(paid);
    }

    private static void account(String username, String password) {
        // commit() writes at once, so the account is stored before the next flow reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Username", username).putString("Password", password).commit();
    }

    /**
     * Looks only at the latest dialog, which must be a showing AlertDialog whose title equals the
     * given string resource.
     */
    private static boolean showsDialogTitled(Activity activity, int title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing()
                && activity.getString(title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
    }

    private static AlertDialog dialogTitled(final Activity activity, final int title) throws Exception {
        // Polls through waitFor, so it fails after ten seconds if the dialog never appears.
        waitFor(() -> showsDialogTitled(activity, title));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles the main looper so work the button's handler posted runs before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Opens the list with no stored config and answers the update-required dialog.
     */
    private ChannelListActivity openAndUpdate() throws Exception {
        // setup() runs the activity up to resumed; with no stored configuration it asks for an
        // update, and the neutral button starts one.
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        click(dialogTitled(list, R.string.dialog_channel_update_required_title), AlertDialog.BUTTON_NEUTRAL);
        return list;
    }

    @Test
    public void updateWithAKnownAccountListsTheTreeAndItsIcons() throws Exception {
        serve(false);
        account("viewer", "secret");
        final ChannelListActivity list = openAndUpdate();
        // Waits for the update to finish before reading rows.
        dialogTitled(list, R.string.dialog_channel_update_success_title);
        assertEquals("[News, Sport, Music]", ScreensTest.rowNames(list));

        // The icons arrive as files, the rows show them, and the download is marked done.
        waitFor(() -> !ApplicationPreferences.iconDownloadRequired(list, true)
                && list.findViewById(R.id.loading).getVisibility() == View.GONE);
        // The third row's map holds its icon as a file path, which must name an existing file.
        Object icon = ((Map<?, ?>) list.getListView().getAdapter().getItem(2)).get("icon");
        assertTrue(String.valueOf(icon).endsWith("/music.png"));
        assertTrue(new File((String) icon).isFile());
        // Opening the first folder shows its children, so the tree arrived, not just the top
        // level.
        shadowOf(list.getListView()).performItemClick(0);
        assertEquals("[World News, Business]", ScreensTest.rowNames(list));
    }

    @Test
    public void anUnfinishedIconDownloadGoesOnWhenTheListResumes() throws Exception {
        serve(false);
        // A far-future expiry and no update flag, so opening the list asks for nothing.
        AppTestSupport.storeConfig(RuntimeEnvironment.getApplication(), "20991231:235959", "no");
        // Marks the icon download unfinished, so resuming the list starts it again.
        ApplicationPreferences.setIconDownloadRequired(RuntimeEnvironment.getApplication(), true);
        final ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        shadowOf(list.getListView()).performItemClick(0);
        // Inside the opened folder, row 0 is World News; its IconIndex 1 is expected to resolve to
        // news.png, the first Image.
        waitFor(() -> !ApplicationPreferences.iconDownloadRequired(list, true)
                && String.valueOf(((Map<?, ?>) list.getListView().getAdapter().getItem(0)).get("icon")).endsWith("/news.png"));
    }

    @Test
    public void updateFailuresShowTheirDialogs() throws Exception {
        // The server down.
        account("viewer", "secret");
        ChannelListActivity list = openAndUpdate();
        assertEquals(list.getString(R.string.dialog_channel_update_failed_message),
                message(dialogTitled(list, R.string.dialog_channel_update_failed_title)));

        // A wrong password: the invalid-user message and a subscribe button.
        serve(false);
        account("viewer", "wrong");
        list = openAndUpdate();
        AlertDialog dialog = dialogTitled(list, R.string.dialog_channel_update_failed_title);
        // A refused login shows the invalid-user message instead.
        assertEquals(list.getString(R.string.dialog_channel_update_failed_invalid_user_details_message), message(dialog));
        // The positive button is relabelled to offer subscribing.
        assertEquals(list.getString(R.string.subscribe), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    /**
     * Hands an intent to the singleTop activity on top, paused for it as on a device.
     */
    private static void deliver(ActivityController<?> controller, Intent intent) {
        // Robolectric does not route a started intent back itself, so the test pauses, hands over
        // and resumes as a device would for singleTop.
        controller.pause().newIntent(intent).resume();
    }

    @Test
    public void subscribeFromTheOptionsInSubscribeActivityThenUpdate() throws Exception {
        serve(false);
        account("viewer", "wrong");
        ChannelListActivity list = openAndUpdate();
        // The positive subscribe button starts SubscribeActivity for a result.
        click(dialogTitled(list, R.string.dialog_channel_update_failed_title), AlertDialog.BUTTON_POSITIVE);
        // The start happens after posted work runs, so it is polled for.
        waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        Intent subscribeIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(SubscribeActivity.class.getName(), subscribeIntent.getComponent().getClassName());

        // Robolectric does not launch started activities, so the test builds SubscribeActivity
        // from the list's intent.
        ActivityController<SubscribeActivity> controller = Robolectric.buildActivity(SubscribeActivity.class, subscribeIntent).setup();
        SubscribeActivity subscribe = controller.get();
        ListView rows = subscribe.getListView();
        // Row 0 is the header; the packages follow, then the options of the one chosen.
        assertEquals("Monthly", ((Map<?, ?>) rows.getItemAtPosition(1)).get("name"));
        // Choosing a package starts SubscribeActivity again with that package's path; deliver
        // hands it to the open instance.
        shadowOf(rows).performItemClick(1);
        Intent monthly = shadowOf(subscribe).getNextStartedActivity();
        deliver(controller, monthly);
        // The same list now shows the Monthly package's options.
        assertEquals("One month (4.99)", ((Map<?, ?>) rows.getItemAtPosition(1)).get("name"));

        // Taken on mobile data, as WiFi is not allowed.
        AppTestSupport.setStatic(ApplicationConfig.class, "allowWifi", "false");
        final WifiManager wifi = (WifiManager) subscribe.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(rows).performItemClick(1);
        Intent option = shadowOf(subscribe).getNextStartedActivity();
        deliver(controller, option);
        // Waits until WiFi is off, reports mobile data connected, then waits for the failure
        // dialog.
        onMobileData(subscribe, () -> !wifi.isWifiEnabled(), () -> showsDialogTitled(subscribe, R.string.dialog_subscribe_failed_title));
        assertEquals(subscribe.getString(R.string.dialog_subscribe_failed_insufficient_funds_message),
                message(dialogTitled(subscribe, R.string.dialog_subscribe_failed_title)));
        // The package stays the screen's folder, in its saved state too.
        Bundle state = new Bundle();
        // The saved state must carry the package path the monthly intent set.
        controller.saveInstanceState(state);
        assertEquals(monthly.getStringExtra(SubscribeActivity.SUBSCRIBE_LIST_PATH), state.getString(SubscribeActivity.SUBSCRIBE_LIST_PATH));
        // Back steps up to the packages, and the connections stay as the subscription left them.
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
        // Back starts another intent for the parent path, delivered like the others.
        subscribe.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        deliver(controller, shadowOf(subscribe).getNextStartedActivity());
        assertEquals("Monthly", ((Map<?, ?>) rows.getItemAtPosition(1)).get("name"));
        // Leaving the options does not switch WiFi back on while the activity stays in front.
        assertFalse(wifi.isWifiEnabled());

        serve(true);
        shadowOf(rows).performItemClick(1);
        deliver(controller, monthly);
        shadowOf(rows).performItemClick(1);
        deliver(controller, option);
        dialogTitled(subscribe, R.string.dialog_subscribe_success_title);
        // A paid subscription is stored as recurring along with its option id.
        assertTrue(ApplicationPreferences.subscriptionRecurring(subscribe, false));
        assertEquals("month-1", ApplicationPreferences.getSubscribeOptionId(subscribe, null));

        // OK returns RESULT_OK, and the list updates the channels.
        account("viewer", "secret");
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(subscribe.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(subscribe).getResultCode());
        // Robolectric does not return the result itself, so the test hands RESULT_OK to the list.
        shadowOf(list).receiveResult(subscribeIntent, Activity.RESULT_OK, null);
        dialogTitled(list, R.string.dialog_channel_update_success_title);
        assertEquals("[News, Sport, Music]", ScreensTest.rowNames(list));
    }

    private static boolean cancelShown(ChannelListActivity list) {
        // A fresh menu run through create and prepare, as the framework does before showing it,
        // reflects the current preferences.
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.cancel_subscription).isVisible();
    }

    @Test
    public void cancelFailsUnpaidAndSucceedsPaid() throws Exception {
        account("viewer", "secret");
        AppTestSupport.storeConfig(RuntimeEnvironment.getApplication(), "20991231:235959", "no");
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        // With no recurring subscription stored, cancel stays hidden.
        assertFalse(cancelShown(list));
        ApplicationPreferences.setSubscriptionRecurring(list, true);
        ApplicationPreferences.setSubscribeOptionId(list, "month-1");
        // A recurring flag plus an option id makes it visible.
        assertTrue(cancelShown(list));

        serve(false);
        shadowOf(list).clickMenuItem(R.id.cancel_subscription);
        click(dialogTitled(list, R.string.dialog_subscribe_cancel_confirm_title), AlertDialog.BUTTON_POSITIVE);
        // Unpaid billing refuses the cancellation, and the item stays, as the next line checks.
        assertEquals(list.getString(R.string.dialog_subscribe_cancel_failed_message),
                message(dialogTitled(list, R.string.dialog_subscribe_cancel_failed_title)));
        assertTrue(cancelShown(list));

        serve(true);
        shadowOf(list).clickMenuItem(R.id.cancel_subscription);
        click(dialogTitled(list, R.string.dialog_subscribe_cancel_confirm_title), AlertDialog.BUTTON_POSITIVE);
        // Paid billing accepts it, clearing the recurring flag and hiding the item.
        dialogTitled(list, R.string.dialog_subscribe_cancel_success_title);
        assertFalse(ApplicationPreferences.subscriptionRecurring(list, true));
        assertFalse(cancelShown(list));
    }

    /**
     * Waits for done; once the connection has been switched, mobile data reports connected, as a
     * phone's does, so the activity's network task goes on.
     */
    private static void onMobileData(Activity activity, final BooleanSupplier switched, BooleanSupplier done) throws Exception {
        // The same service instance the activity registered its listener on.
        final TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        waitFor(() -> {
            if (switched.getAsBoolean()) {
                // Sent on every poll while switched holds, so the listener may hear it several
                // times before done turns true.
                shadowOf(phone).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
            }
            return done.getAsBoolean();
        });
    }

    /**
     * Answers the update-required dialog and waits, on mobile data, for the channels.
     */
    private static void updateOnMobileData(final ChannelListActivity list, final BooleanSupplier switched) throws Exception {
        click(dialogTitled(list, R.string.dialog_channel_update_required_title), AlertDialog.BUTTON_NEUTRAL);
        // The update is done once a top-level row named News appears.
        onMobileData(list, switched, () -> ScreensTest.rowNames(list).contains("News"));
    }

    @Test
    public void wifiDisallowedIsSwitchedOffForAnUpdateAndRestoredOnLeaving() throws Exception {
        AppTestSupport.setStatic(ApplicationConfig.class, "allowWifi", "false");
        serve(false);
        account("viewer", "secret");
        ActivityController<ChannelListActivity> controller = Robolectric.buildActivity(ChannelListActivity.class).setup();
        final WifiManager wifi = (WifiManager) controller.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The switch is WiFi going off, which the update does because WiFi is disallowed.
        updateOnMobileData(controller.get(), () -> !wifi.isWifiEnabled());
        assertFalse(wifi.isWifiEnabled());
        // Leaving for another app gives WiFi back.
        controller.pause();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void theChannelUpdateAPNIsPreferredForAnUpdateAndRestoredOnLeaving() throws Exception {
        AppTestSupport.setStatic(ApplicationConfig.class, "channelUpdateAPN", "wap");
        // Registers the APN table under its authority, so the app's and AppTestSupport's queries
        // reach it.
        Robolectric.buildContentProvider(TelephonyProvider.class).create(TelephonyProvider.AUTHORITY);
        serve(false);
        account("viewer", "secret");
        ActivityController<ChannelListActivity> controller = Robolectric.buildActivity(ChannelListActivity.class).setup();
        final ChannelListActivity list = controller.get();
        // With WiFi off, the change of APN resets the data connection.
        ((WifiManager) list.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        updateOnMobileData(list, () -> AppTestSupport.preferredApn(list).equals("wap"));
        assertEquals("wap", AppTestSupport.preferredApn(list));
        // Pausing puts the earlier preferred APN back, here "internet".
        controller.pause();
        assertEquals("internet", AppTestSupport.preferredApn(list));

        // With WiFi on, the APN is switched with no reset to wait for, and restored all the same.
        click(dialogTitled(list, R.string.dialog_channel_update_success_title), AlertDialog.BUTTON_NEUTRAL);
        // Resuming after the success dialog is dismissed lets the menu start a second update.
        controller.resume();
        ((WifiManager) list.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // WiFi is on, so nothing here reports a reconnection; the update still switches the APN
        // and finishes.
        shadowOf(list).clickMenuItem(R.id.update_channels);
        dialogTitled(list, R.string.dialog_channel_update_success_title);
        assertEquals("wap", AppTestSupport.preferredApn(list));
        controller.pause();
        assertEquals("internet", AppTestSupport.preferredApn(list));
    }

    /**
     * A phone whose data connection is back at once when the preferred APN changes.
     */
    public static class QuickPhone extends TelephonyProvider {
        /**
         * Set by the test after the activity exists; update runs only later, during the update
         * flow.
         */
        static TelephonyManager phone;

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // The base provider writes the table; a connection is reported only when a row
            // changed, so an update that matches nothing leaves it alone.
            int updated = super.update(uri, values, selection, selectionArgs);
            if (updated > 0) {
                shadowOf(phone).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
            }
            return updated;
        }
    }

    @Test
    public void aConnectionBackWhileTheAPNIsSwitchedIsNotWaitedForAndAMissingAPNChangesNothing() throws Exception {
        AppTestSupport.setStatic(ApplicationConfig.class, "channelUpdateAPN", "wap");
        // Registered in place of the plain provider under the same authority.
        Robolectric.buildContentProvider(QuickPhone.class).create(TelephonyProvider.AUTHORITY);
        serve(false);
        account("viewer", "secret");
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        QuickPhone.phone = (TelephonyManager) list.getSystemService(Context.TELEPHONY_SERVICE);
        ((WifiManager) list.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        click(dialogTitled(list, R.string.dialog_channel_update_required_title), AlertDialog.BUTTON_NEUTRAL);
        // No onMobileData here: QuickPhone reports the connection inside the APN switch, before
        // the task starts waiting, and the update still finishes.
        dialogTitled(list, R.string.dialog_channel_update_success_title);
        assertEquals("wap", AppTestSupport.preferredApn(list));

        // An APN the phone lacks leaves its APN and connection alone, so nothing is waited for.
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
        // An APN the table does not hold.
        AppTestSupport.setStatic(ApplicationConfig.class, "channelUpdateAPN", "elsewhere");
        shadowOf(list).clickMenuItem(R.id.update_channels);
        dialogTitled(list, R.string.dialog_channel_update_success_title);
        // The preferred APN stays "wap" from the first update, since the list was never paused.
        assertEquals("wap", AppTestSupport.preferredApn(list));
    }

    @Test
    public void openingAsksForAnUpdateWhenExpiredAndOffersANewerPlayer() throws Exception {
        // An expiry in the past makes opening the list ask for a channel update.
        AppTestSupport.storeConfig(RuntimeEnvironment.getApplication(), "20000101:000000", "yes");
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        assertNotNull(dialogTitled(list, R.string.dialog_channel_update_required_title));

        // A future expiry with an update flag shows the player-update dialog instead.
        AppTestSupport.storeConfig(RuntimeEnvironment.getApplication(), "20991231:235959", "yes");
        list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        click(dialogTitled(list, R.string.dialog_player_update_available_title), AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The positive button opens the URL from the player_update_url resource in a VIEW intent.
        assertEquals(list.getString(R.string.player_update_url), browser.getDataString());
    }
}
