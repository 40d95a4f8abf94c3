/*
 * The main screen: browses the tree of folders and channels held by the ChannelConfigManager
 * singleton. Each list row carries an Intent. Folder rows carry a browse intent with the folder's
 * path, which reloads the list in place, and channel rows carry the intent that starts the player
 * for the channel's stream type. Back steps up to the parent list and finishes at the root. The
 * custom window title shows the title of the list on screen. This screen also joins the network
 * jobs: each runs in a NetworkAsyncTask subclass whose integer result picks a managed dialog. A
 * channel update reloads the list and starts the icon download, whose progress an icon handler
 * shows; fetching subscribe options opens SubscribeActivity, whose RESULT_OK updates the channels;
 * and a recurring subscription can be cancelled from the menu.
 */
package com.alnoria.rokplayer.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alnoria.rokplayer.android.R;
import com.alnoria.rokplayer.android.channels.Channel;
import com.alnoria.rokplayer.android.channels.ChannelConfigManager;
import com.alnoria.rokplayer.android.channels.ChannelList;
import com.alnoria.rokplayer.android.channels.update.ChannelIconHandler;
import com.alnoria.rokplayer.android.config.ApplicationConfig;
import com.alnoria.rokplayer.android.config.ApplicationPreferences;
import com.alnoria.rokplayer.android.subscribe.SubscribeManager;
import com.alnoria.rokplayer.android.util.ConnectionManager;
import com.alnoria.rokplayer.android.util.NetworkAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelListActivity extends ListActivity {

    private static final String TAG = "ChannelListActivity";

    /**
     * Key for the folder path, used both as a browse intent extra and in saved state.
     */
    public static final String CHANNEL_LIST_PATH = "com.alnoria.rokplayer.android.ChannelListPath";
    /**
     * Extras both players read for the channel to play.
     */
    public static final String CHANNEL_TITLE = "com.alnoria.rokplayer.android.ChannelTitle";
    public static final String CHANNEL_URL = "com.alnoria.rokplayer.android.ChannelURL";

    /**
     * Stream type, compared ignoring case, of the channels that play in VlcVideoPlayerActivity.
     */
    private static final String STREAM_TYPE_VLC = "vlc";

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes the messages that depend on the last task's result.
     */
    private static final int DIALOG_CHANNEL_UPDATE_REQUIRED = 1;
    private static final int DIALOG_CHANNEL_UPDATE_IN_PROGRESS = 2;
    private static final int DIALOG_CHANNEL_UPDATE_SUCCESS = 3;
    private static final int DIALOG_CHANNEL_UPDATE_FAILED = 4;
    private static final int DIALOG_CHANNEL_UPDATE_FAILED_INVALID_USER_DETAILS = 5;
    private static final int DIALOG_PLAYER_UPDATE_AVAILABLE = 6;
    private static final int DIALOG_SUBSCRIBE_OPTIONS_IN_PROGRESS = 7;
    private static final int DIALOG_SUBSCRIBE_OPTIONS_FAILED = 8;
    private static final int DIALOG_SUBSCRIBE_CANCEL_CONFIRM = 9;
    private static final int DIALOG_SUBSCRIBE_CANCEL_IN_PROGRESS = 10;
    private static final int DIALOG_SUBSCRIBE_CANCEL_SUCCESS = 11;
    private static final int DIALOG_SUBSCRIBE_CANCEL_FAILED = 12;
    private static final int DIALOG_ABOUT = 14;
    private static final int DIALOG_HELP = 15;

    private static final int REQUEST_SUBSCRIBE = 1;

    /**
     * Result of the last task of each kind; the failure dialogs pick their message from it.
     */
    private int mUpdateStatus = 0;
    private int mSubscribeOptionsStatus = 0;
    private int mCancelStatus = 0;

    private final IconHandler mIconHandler = new IconHandler();

    /**
     * Row map keys: icon and name are bound to views by the SimpleAdapter, while the intent is
     * only carried for the click handler.
     */
    private static final String INTENT = "intent";
    private static final String LIST_ITEM_NAME = "name";
    private static final String LIST_ITEM_ICON = "icon";

    /**
     * Path of the list on screen.
     */
    private String mPath = ChannelList.ROOT;

    private TextView mTitleView = null;

    /**
     * Set when the activity leaves for one of its own screens; onPause skips restoring previous
     * connections if any is set, then clears them all.
     */
    private boolean mChannelSelected = false;
    private boolean mSettingsSelected = false;
    private boolean mSubscribeSelected = false;
    private boolean mBackSelectedAtRoot = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The custom title must be requested before the content is set, and set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.channel_list_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.channel_list_activity_title);
        mTitleView = (TextView) findViewById(R.id.channel_list_title);

        if (savedInstanceState != null && savedInstanceState.getString(CHANNEL_LIST_PATH) != null) {
            mPath = savedInstanceState.getString(CHANNEL_LIST_PATH);
        }

        setupList();

        // A first start asks for an update when there is no config or it has expired, and
        // otherwise offers a newer player when the config says one is available.
        if (savedInstanceState == null) {
            ChannelConfigManager manager = ChannelConfigManager.getInstance();
            if (!manager.isInitialized() || manager.isChannelUpdateRequired()) {
                showDialog(DIALOG_CHANNEL_UPDATE_REQUIRED);
            } else if (manager.isPlayerUpdateAvailable()) {
                showDialog(DIALOG_PLAYER_UPDATE_AVAILABLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An icon download that had not finished when the screen left goes on.
        if (ApplicationPreferences.iconDownloadRequired(this, false)) {
            ChannelConfigManager.getInstance().resumeChannelIconDownload(this, mIconHandler);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SubscribeActivity answers RESULT_OK after a subscription or when asked to update.
        if (requestCode == REQUEST_SUBSCRIBE && resultCode == RESULT_OK) {
            updateChannels();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Map<String, Object> map = (Map<String, Object>) l.getItemAtPosition(position);
        if (map != null) {
            Intent intent = (Intent) map.get(INTENT);
            if (intent.hasExtra(CHANNEL_LIST_PATH)) {
                // A folder is shown here, in place of its parent.
                mPath = intent.getStringExtra(CHANNEL_LIST_PATH);
                setupList();
            } else {
                mChannelSelected = true;
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ChannelList channelList = ChannelConfigManager.getInstance().getChannelList(mPath);
            if (channelList != null && channelList.getParentPath() != null) {
                mPath = channelList.getParentPath();
                setupList();
                return true;
            } else {
                // Leaving from the root this way must not trigger the connection restore in
                // onPause.
                mBackSelectedAtRoot = true;
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the rows for mPath; a path with no list, as before any config is loaded, gives
     * an empty list and the no_channels text.
     */
    private void setupList() {
        Log.d(TAG, "setupList: path=" + mPath);

        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        ChannelList channelList = ChannelConfigManager.getInstance().getChannelList(mPath);
        String title = null;

        if (channelList != null) {
            title = channelList.getTitle();
            for (String key : channelList.getList()) {
                addItemToList(rows, channelList.getElement(key));
            }
        }
        mTitleView.setText(title != null ? title : getText(R.string.app_name));

        setListAdapter(new SimpleAdapter(
                this,
                rows,
                R.layout.list_item_with_icon,
                new String[] {LIST_ITEM_ICON, LIST_ITEM_NAME},
                new int[] {R.id.icon, R.id.name}));
    }

    /**
     * Anything that is not a ChannelList is a Channel. A channel shows its downloaded icon file
     * when that file exists, else the default channel icon.
     */
    private void addItemToList(List<Map<String, Object>> rows, Object obj) {
        Map<String, Object> listItem = new HashMap<String, Object>();
        if (obj instanceof ChannelList) {
            ChannelList channelList = (ChannelList) obj;
            listItem.put(LIST_ITEM_ICON, R.drawable.ic_channel_folder);
            listItem.put(LIST_ITEM_NAME, channelList.getTitle());
            listItem.put(INTENT, new Intent(this, ChannelListActivity.class).putExtra(CHANNEL_LIST_PATH, channelList.getPath()));
        } else {
            Channel channel = (Channel) obj;
            String icon = ChannelConfigManager.getInstance().getChannelIcon(this, channel.getIconIndex());
            if (icon != null && new File(icon).exists()) {
                listItem.put(LIST_ITEM_ICON, icon);
            } else {
                listItem.put(LIST_ITEM_ICON, R.drawable.ic_default_channel);
            }
            listItem.put(LIST_ITEM_NAME, channel.getName());
            listItem.put(INTENT, playIntent(channel));
        }
        rows.add(listItem);
    }

    private Intent playIntent(Channel channel) {
        boolean vlc = STREAM_TYPE_VLC.equalsIgnoreCase(channel.getStreamType());
        Intent intent = new Intent(this, vlc ? VlcVideoPlayerActivity.class : VideoPlayerActivity.class);
        intent.putExtra(CHANNEL_TITLE, channel.getName());
        intent.putExtra(CHANNEL_URL, channel.getUrl());
        return intent;
    }

    @Override
    protected void onPause() {
        super.onPause();

        ChannelConfigManager.getInstance().pauseChannelIconDownload();

        // Restores previous connections only when the pause has none of the flagged causes, for
        // example when another app comes to the front.
        if (!mChannelSelected && !mSettingsSelected && !mSubscribeSelected && !mBackSelectedAtRoot) {
            ConnectionManager.restorePreviousConnections(this);
        }

        mChannelSelected = false;
        mSettingsSelected = false;
        mSubscribeSelected = false;
        mBackSelectedAtRoot = false;
    }

    private void updateChannels() {
        new ChannelUpdateTask<Object, Object, Object>().execute();
    }

    private void subscribe() {
        new SubscribeOptionsTask<Object, Object, Object>().execute();
    }

    private void handleChannelUpdateResponse(int response) {
        switch (response) {
        case ChannelConfigManager.STATUS_SUCCESS:
            mPath = ChannelList.ROOT;
            setupList();
            showDialog(DIALOG_CHANNEL_UPDATE_SUCCESS);
            break;

        case ChannelConfigManager.STATUS_FAILED_INVALID_USER_DETAILS:
            showDialog(DIALOG_CHANNEL_UPDATE_FAILED_INVALID_USER_DETAILS);
            break;

        default:
            // Not connected and every other failure share a dialog; onPrepareDialog picks the
            // message.
            showDialog(DIALOG_CHANNEL_UPDATE_FAILED);
            break;
        }
    }

    private void handleSubscribeOptionsResponse(int response) {
        if (response == SubscribeManager.STATUS_SERVER_SUCCESS) {
            mSubscribeSelected = true;
            startActivityForResult(new Intent(this, SubscribeActivity.class), REQUEST_SUBSCRIBE);
        } else {
            showDialog(DIALOG_SUBSCRIBE_OPTIONS_FAILED);
        }
    }

    private void handleCancelResponse(int response) {
        if (response == SubscribeManager.STATUS_SERVER_SUCCESS) {
            ApplicationPreferences.setSubscriptionRecurring(this, false);
            showDialog(DIALOG_SUBSCRIBE_CANCEL_SUCCESS);
        } else {
            showDialog(DIALOG_SUBSCRIBE_CANCEL_FAILED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CHANNEL_LIST_PATH, mPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        if (!ApplicationConfig.showSettings(this)) {
            menu.removeItem(R.id.settings);
        }

        if (!ApplicationConfig.showVisitWapSite(this)) {
            menu.removeItem(R.id.visit_wap_site);
        }

        if (!ApplicationConfig.showHelp(this)) {
            menu.removeItem(R.id.help);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cancelling is offered only while a recurring subscription is stored, so the item follows
        // that flag each time the menu opens.
        MenuItem cancel = menu.findItem(R.id.cancel_subscription);
        if (cancel != null) {
            cancel.setVisible(ApplicationConfig.inAppPaymentEnabled(this)
                    && ApplicationPreferences.subscriptionRecurring(this, false));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.update_channels:
            updateChannels();
            break;

        case R.id.cancel_subscription:
            showDialog(DIALOG_SUBSCRIBE_CANCEL_CONFIRM);
            break;

        case R.id.settings:
            mSettingsSelected = true;
            startActivity(new Intent(this, SettingsActivity.class));
            break;

        case R.id.about:
            showDialog(DIALOG_ABOUT);
            break;

        case R.id.visit_wap_site:
            showWebPage(ApplicationConfig.getWapSiteURL(this));
            break;

        case R.id.help:
            showDialog(DIALOG_HELP);
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    private void showWebPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
        case DIALOG_CHANNEL_UPDATE_IN_PROGRESS:
            return progressDialog(R.string.dialog_channel_update_progress_title, R.string.dialog_channel_update_progress_message);

        case DIALOG_SUBSCRIBE_OPTIONS_IN_PROGRESS:
            return progressDialog(R.string.dialog_subscribe_options_progress_title, R.string.dialog_subscribe_options_progress_message);

        case DIALOG_SUBSCRIBE_CANCEL_IN_PROGRESS:
            return progressDialog(R.string.dialog_subscribe_cancel_progress_title, R.string.dialog_subscribe_cancel_progress_message);

        case DIALOG_CHANNEL_UPDATE_REQUIRED:
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(R.string.dialog_channel_update_required_title);
            builder.setMessage(R.string.dialog_channel_update_required_message);
            builder.setNeutralButton(R.string.dialog_channel_update_required_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    updateChannels();
                }
            });
            break;

        case DIALOG_CHANNEL_UPDATE_SUCCESS:
            builder.setIcon(R.drawable.ic_dialog_success);
            builder.setTitle(R.string.dialog_channel_update_success_title);
            builder.setMessage(R.string.dialog_channel_update_success_message);
            builder.setNeutralButton(R.string.ok, null);
            break;

        case DIALOG_CHANNEL_UPDATE_FAILED:
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_channel_update_failed_title);
            builder.setMessage(getChannelUpdateFailedMessage());
            builder.setNeutralButton(R.string.ok, null);
            break;

        case DIALOG_CHANNEL_UPDATE_FAILED_INVALID_USER_DETAILS:
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_channel_update_failed_title);
            builder.setMessage(R.string.dialog_channel_update_failed_invalid_user_details_message);
            builder.setNeutralButton(R.string.ok, null);
            // Without a valid account the user may buy one, where in-app payment is enabled.
            if (ApplicationConfig.inAppPaymentEnabled(this)) {
                builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        subscribe();
                    }
                });
            }
            break;

        case DIALOG_PLAYER_UPDATE_AVAILABLE:
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(R.string.dialog_player_update_available_title);
            builder.setMessage(R.string.dialog_player_update_available_message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    showWebPage(ApplicationConfig.getPlayerUpdateURL(ChannelListActivity.this));
                }
            });
            builder.setNegativeButton(R.string.no, null);
            break;

        case DIALOG_SUBSCRIBE_OPTIONS_FAILED:
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_subscribe_options_failed_title);
            builder.setMessage(getSubscribeOptionsFailedMessage());
            builder.setNeutralButton(R.string.ok, null);
            break;

        case DIALOG_SUBSCRIBE_CANCEL_CONFIRM:
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_subscribe_cancel_confirm_title);
            builder.setMessage(R.string.dialog_subscribe_cancel_confirm_message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    new CancelSubscriptionTask<Object, Object, Object>().execute();
                }
            });
            builder.setNegativeButton(R.string.no, null);
            break;

        case DIALOG_SUBSCRIBE_CANCEL_SUCCESS:
            builder.setIcon(R.drawable.ic_dialog_success);
            builder.setTitle(R.string.dialog_subscribe_cancel_success_title);
            builder.setMessage(R.string.dialog_subscribe_cancel_success_message);
            builder.setNeutralButton(R.string.ok, null);
            break;

        case DIALOG_SUBSCRIBE_CANCEL_FAILED:
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_subscribe_cancel_failed_title);
            builder.setMessage(getCancelFailedMessage());
            builder.setNeutralButton(R.string.ok, null);
            break;

        case DIALOG_ABOUT:
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(R.string.dialog_about_title);
            builder.setMessage(String.format(getString(R.string.dialog_about_message),
                    getText(R.string.app_name), ApplicationConfig.getVersion(this)));
            builder.setNeutralButton(R.string.ok, null);
            break;

        case DIALOG_HELP:
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(R.string.dialog_generic_help_title);
            builder.setMessage(R.string.dialog_generic_help_message);
            builder.setNeutralButton(R.string.ok, null);
            break;

        default:
            return null;
        }

        return builder.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_CHANNEL_UPDATE_FAILED:
            ((AlertDialog) dialog).setMessage(getChannelUpdateFailedMessage());
            break;

        case DIALOG_SUBSCRIBE_OPTIONS_FAILED:
            ((AlertDialog) dialog).setMessage(getSubscribeOptionsFailedMessage());
            break;

        case DIALOG_SUBSCRIBE_CANCEL_FAILED:
            ((AlertDialog) dialog).setMessage(getCancelFailedMessage());
            break;

        default:
            break;
        }

        super.onPrepareDialog(id, dialog);
    }

    private ProgressDialog progressDialog(int title, int message) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(getString(message));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user waits for the task, which removes it.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    private CharSequence getChannelUpdateFailedMessage() {
        return getText(mUpdateStatus == ChannelConfigManager.STATUS_FAILED_NOT_CONNECTED
                ? R.string.dialog_generic_failed_not_connected_message
                : R.string.dialog_channel_update_failed_message);
    }

    private CharSequence getSubscribeOptionsFailedMessage() {
        switch (mSubscribeOptionsStatus) {
        case SubscribeManager.STATUS_FAILED_INVALID_USER_DETAILS:
            return getText(R.string.dialog_subscribe_options_failed_invalid_user_details_message);
        case ChannelConfigManager.STATUS_FAILED_NOT_CONNECTED:
            return getText(R.string.dialog_subscribe_options_failed_not_connected_message);
        default:
            return getText(R.string.dialog_subscribe_options_failed_message);
        }
    }

    private CharSequence getCancelFailedMessage() {
        switch (mCancelStatus) {
        case SubscribeManager.STATUS_FAILED_INVALID_USER_DETAILS:
            return getText(R.string.dialog_subscribe_cancel_failed_invalid_user_details_message);
        case ChannelConfigManager.STATUS_FAILED_NOT_CONNECTED:
            return getText(R.string.dialog_generic_failed_not_connected_message);
        default:
            return getText(R.string.dialog_subscribe_cancel_failed_message);
        }
    }

    /**
     * Updates the channels, handing the icon download this screen's icon handler.
     */
    private class ChannelUpdateTask<Params, Progress, Result> extends NetworkAsyncTask<Params, Progress, Result> {

        @Override
        public Activity getActivity() {
            return ChannelListActivity.this;
        }

        @Override
        public void onCustomPreExecute() {
            showDialog(DIALOG_CHANNEL_UPDATE_IN_PROGRESS);
        }

        @Override
        public Integer doCustomInBackground(Object... params) {
            return ChannelConfigManager.getInstance().updateChannels(ChannelListActivity.this, mIconHandler);
        }

        @Override
        public void onCustomPostExecute(Object taskStatus) {
            removeDialog(DIALOG_CHANNEL_UPDATE_IN_PROGRESS);
            mUpdateStatus = (Integer) taskStatus;
            handleChannelUpdateResponse(mUpdateStatus);
        }
    }

    /**
     * Fetches the subscription options that SubscribeActivity then lists.
     */
    private class SubscribeOptionsTask<Params, Progress, Result> extends NetworkAsyncTask<Params, Progress, Result> {

        @Override
        public Activity getActivity() {
            return ChannelListActivity.this;
        }

        @Override
        public void onCustomPreExecute() {
            showDialog(DIALOG_SUBSCRIBE_OPTIONS_IN_PROGRESS);
        }

        @Override
        public Integer doCustomInBackground(Object... params) {
            return SubscribeManager.getInstance().retrieveSubscribeOptionsList(ChannelListActivity.this);
        }

        @Override
        public void onCustomPostExecute(Object taskStatus) {
            removeDialog(DIALOG_SUBSCRIBE_OPTIONS_IN_PROGRESS);
            mSubscribeOptionsStatus = (Integer) taskStatus;
            handleSubscribeOptionsResponse(mSubscribeOptionsStatus);
        }
    }

    /**
     * Cancels the subscription whose option id was stored when it was taken.
     */
    private class CancelSubscriptionTask<Params, Progress, Result> extends NetworkAsyncTask<Params, Progress, Result> {

        @Override
        public Activity getActivity() {
            return ChannelListActivity.this;
        }

        @Override
        public void onCustomPreExecute() {
            showDialog(DIALOG_SUBSCRIBE_CANCEL_IN_PROGRESS);
        }

        @Override
        public Integer doCustomInBackground(Object... params) {
            return SubscribeManager.getInstance().processCancellation(ChannelListActivity.this,
                    ApplicationPreferences.getSubscribeOptionId(ChannelListActivity.this, ""));
        }

        @Override
        public void onCustomPostExecute(Object taskStatus) {
            removeDialog(DIALOG_SUBSCRIBE_CANCEL_IN_PROGRESS);
            mCancelStatus = (Integer) taskStatus;
            handleCancelResponse(mCancelStatus);
        }
    }

    /**
     * Receives the icon download's progress on the main thread: the loading strip shows while
     * icons arrive, and the rows are rebuilt so each new icon file is shown.
     */
    private class IconHandler extends ChannelIconHandler {

        @Override
        public void handleMessage(Message msg) {
            View loading = findViewById(R.id.loading);
            switch (msg.what) {
            case GRABBING_ICONS_STARTED:
                ApplicationPreferences.setIconDownloadRequired(ChannelListActivity.this, true);
                loading.setVisibility(View.VISIBLE);
                break;

            case ICON_AVAILABLE:
                setupList();
                break;

            case GRABBING_ICONS_COMPLETE:
            case GRABBING_ICONS_COMPLETE_WITH_ERRORS:
                ApplicationPreferences.setIconDownloadRequired(ChannelListActivity.this, false);
                loading.setVisibility(View.GONE);
                break;

            default:
                // Paused or stopped: the download is still required.
                loading.setVisibility(View.GONE);
                break;
            }
        }
    }

    public static void show(Context context) {
        // Launched with no extras, so the root list is shown.
        Intent intent = new Intent(context, ChannelListActivity.class);
        context.startActivity(intent);
    }
}
