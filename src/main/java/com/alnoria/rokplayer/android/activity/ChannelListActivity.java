/*
 * The main screen: browses the tree of folders and channels held by the ChannelConfigManager
 * singleton. Each list row carries an Intent. Folder rows carry a browse intent with the folder's
 * path, which reloads the list in place, and channel rows carry the intent that starts the player
 * for the channel's stream type. Back steps up to the parent list and finishes at the root. The
 * custom window title shows the title of the list on screen.
 */
package com.alnoria.rokplayer.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.alnoria.rokplayer.android.config.ApplicationConfig;
import com.alnoria.rokplayer.android.config.ApplicationPreferences;
import com.alnoria.rokplayer.android.util.ConnectionManager;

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

    private static final int DIALOG_ABOUT = 14;
    private static final int DIALOG_HELP = 15;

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
        Map<String, Object> temp = new HashMap<String, Object>();
        if (obj instanceof ChannelList) {
            ChannelList channelList = (ChannelList) obj;
            temp.put(LIST_ITEM_ICON, R.drawable.ic_channel_folder);
            temp.put(LIST_ITEM_NAME, channelList.getTitle());
            temp.put(INTENT, new Intent(this, ChannelListActivity.class).putExtra(CHANNEL_LIST_PATH, channelList.getPath()));
        } else {
            Channel channel = (Channel) obj;
            String icon = ChannelConfigManager.getInstance().getChannelIcon(this, channel.getIconIndex());
            if (icon != null && new File(icon).exists()) {
                temp.put(LIST_ITEM_ICON, icon);
            } else {
                temp.put(LIST_ITEM_ICON, R.drawable.ic_default_channel);
            }
            temp.put(LIST_ITEM_NAME, channel.getName());
            temp.put(INTENT, playIntent(channel));
        }
        rows.add(temp);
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

        // Restores previous connections only when the pause has none of the flagged causes, for
        // example when another app comes to the front.
        if (!mChannelSelected && !mSettingsSelected && !mBackSelectedAtRoot) {
            ConnectionManager.restorePreviousConnections(this);
        }

        mChannelSelected = false;
        mSettingsSelected = false;
        mBackSelectedAtRoot = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CHANNEL_LIST_PATH, mPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        menu.removeItem(R.id.update_channels);
        menu.removeItem(R.id.cancel_subscription);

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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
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

    public static void show(Context context) {
        // Launched with no extras, so the root list is shown.
        Intent intent = new Intent(context, ChannelListActivity.class);
        context.startActivity(intent);
    }
}
