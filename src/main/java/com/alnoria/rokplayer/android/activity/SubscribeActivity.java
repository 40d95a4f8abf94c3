/*
 * Shows a browsable tree of subscription options supplied by the SubscribeManager singleton, and
 * runs the chosen subscription in the background. Each list row carries an Intent. Folder rows
 * carry a browse intent with a path, and option rows carry a subscribe intent with description,
 * cost and id. When such an intent arrives through onNewIntent, the activity either reloads the
 * list for the new path or starts SubscribeTask. A path history stack, kept across saved state,
 * lets the back key step up one folder at a time, and the task's integer result picks which dialog
 * to show.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alnoria.rokplayer.android.R;
import com.alnoria.rokplayer.android.config.ApplicationConfig;
import com.alnoria.rokplayer.android.config.ApplicationPreferences;
import com.alnoria.rokplayer.android.subscribe.SubscribeManager;
import com.alnoria.rokplayer.android.subscribe.SubscribeOption;
import com.alnoria.rokplayer.android.subscribe.SubscribeOptionList;
import com.alnoria.rokplayer.android.util.ConnectionManager;
import com.alnoria.rokplayer.android.util.NetworkAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class SubscribeActivity extends ListActivity implements AdapterView.OnItemClickListener {

    /**
     * Action of option rows' intents; onNewIntent starts a subscription when the incoming action
     * equals this, ignoring case.
     */
    public static final  String ACTION_SUBSCRIBE               = "com.alnoria.rokplayer.android.action.SUBSCRIBE";
    /**
     * Action of folder rows and of back navigation; clicking a row with this action pushes the
     * current path onto the history first.
     */
    public static final  String ACTION_SUBSCRIBE_OPTION_LIST_VIEW = "com.alnoria.rokplayer.android.action.SUBSCRIBE_OPTION_LIST_VIEW";
    private static final String TAG                            = "SubscribeActivity";

    /**
     * Key for the folder path, used both as an intent extra and in saved state; a null path means
     * the root list.
     */
    public static final  String SUBSCRIBE_LIST_PATH            = "com.alnoria.rokplayer.android.SubscribeListPath";
    public static final  String SUBSCRIBE_LIST_PATH_HISTORY    = "com.alnoria.rokplayer.android.SubscribeListPathHistory";
    /**
     * Extras copied from the SubscribeOption: description and cost fill the success message
     * format, and the id is sent to processSubscription and stored on success.
     */
    public static final  String SUBSCRIBE_OPTION_DESCRIPTION   = "com.alnoria.rokplayer.android.SubscribeOptionDescription";
    public static final  String SUBSCRIBE_OPTION_COST          = "com.alnoria.rokplayer.android.SubscribeOptionCost";
    public static final  String SUBSCRIBE_OPTION_ID            = "com.alnoria.rokplayer.android.SubscribeOptionId";

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes text that can change between shows.
     */
    private static final int DIALOG_SUBSCRIBE_IN_PROGRESS                        = 1;
    private static final int DIALOG_SUBSCRIBE_SUCCESS                            = 3;
    private static final int DIALOG_SUBSCRIBE_FAILED                             = 4;
    private static final int DIALOG_SUBSCRIBE_FAILED_INSUFFICIENT_FUNDS = 5;
    private static final int DIALOG_SUBSCRIBE_FAILED_NOT_CONNECTED               = 6;
    private static final int DIALOG_SUBSCRIBE_FAILED_INVALID_USER_DETAILS = 7;
    private static final int DIALOG_SUBSCRIBE_FAILED_SUBSCRIPTION_ALREADY_ACTIVE = 8;
    private static final int DIALOG_ABOUT                                        = 9;
    private static final int DIALOG_HELP                                         = 10;

    /**
     * Last result code of the subscription task, reset to 0 when a task starts. It is static, so
     * it is shared by every instance of the activity; the generic failure dialog formats it into
     * its message.
     */
    private static int mSubscribeStatus = 0;

    /**
     * Folder path currently listed; null means the root list.
     */
    private String mPath = null;
    /**
     * Stack of earlier paths with the newest at index 0; the root is pushed as the string ROOT
     * rather than as null.
     */
    private ArrayList<String> mPathHistory = new ArrayList<String>();

    private View mHeaderView = null;
    private View mFooterView = null;
    private TextView mHeaderTextView = null;
    private TextView mFooterTextView = null;

    private AsyncTask<Object, Object, Object> mSubscribeTask = null;

    /**
     * Row map keys: icon and name are bound to views by the SimpleAdapter, while the intent is
     * only carried for the click handlers.
     */
    private static final String INTENT = "intent";
    private static final String LIST_ITEM_NAME = "name";
    private static final String LIST_ITEM_ICON = "icon";

    /**
     * Set when the activity leaves for one of its own reasons; onPause skips restoring previous
     * connections if any is set, then clears all four.
     */
    private boolean mSubscribeOptionSelected = false;
    private boolean mFolderSelected = false;
    private boolean mSettingsSelected = false;
    private boolean mBackSelectedAtRoot = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe_activity);

        // Path and history are read before setupList so the first list shown matches saved state
        // or the launching intent.
        mPath = getPath(savedInstanceState);
        mPathHistory = getPathHistory(savedInstanceState);

        // The header and footer are added before setupList sets the adapter, as older ListView
        // versions require.
        setupViews();

        setupList(false);

        Log.d(TAG, "onCreate END");
    }

    private void setupViews() {
        //Assign a layout for the header view element.
        mHeaderView = getLayoutInflater().inflate(R.layout.subscribe_list_header, null);
        // Header and footer texts come from SubscribeManager once, at creation, and are not
        // refreshed when the folder changes.
        mFooterView = getLayoutInflater().inflate(R.layout.subscribe_list_footer, null);

        //Get the header text view from the header view (Make use of the findViewById function of the mHeaderView object.)
        mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.header);
        mFooterTextView = (TextView) mFooterView.findViewById(R.id.footer);
        mHeaderTextView.setText(SubscribeManager.getInstance().getHeaderText());
        mFooterTextView.setText(SubscribeManager.getInstance().getFooterText());

        //Add the header view to the list view
        getListView().addHeaderView(mHeaderView, null, false);

        //Add the footer view to the list view
        getListView().addFooterView(mFooterView, null, false);

        // Starts with the application name; getList replaces it with the title of each loaded
        // option list.
        setSubscribeListActivityTitle(null);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        Log.d(TAG, "onResume END");

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "onItemClick: position=" + position + ", id=" + id);
        // getItemAtPosition goes through the ListView's header-aware adapter, so the position
        // already counts the header row and still yields this row's map.
        Map<String, Object> map = (Map<String, Object>) l.getItemAtPosition(position);
        if (map != null) {
            Intent intent = (Intent) map.get(INTENT);
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase(ACTION_SUBSCRIBE_OPTION_LIST_VIEW)) {
                // Push the path being left so back can return to it; the root, held as null, is
                // pushed as ROOT.
                mPathHistory.add(0, (mPath != null) ? mPath : SubscribeOptionList.ROOT);
                // Marks the pause that follows startActivity as intended navigation, so onPause
                // keeps the connections as they are.
                mFolderSelected = true;
            } else {
                mSubscribeOptionSelected = true;
            }
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick: position=" + position + ", id=" + id);
        // Performs the same history push as onListItemClick, but sets no onPause flag.
        Intent intent = (Intent) ((Map<String, Object>)parent.getItemAtPosition(position)).get(INTENT);
        String action = intent.getAction();
        if (action != null && action.equalsIgnoreCase(ACTION_SUBSCRIBE_OPTION_LIST_VIEW)) {
            mPathHistory.add(0, (mPath != null) ? mPath : SubscribeOptionList.ROOT);
        }
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent called");
        super.onNewIntent(intent);
        // setIntent must come first because getPath, getSubscribeOptionId and
        // getSubscribeDialogMessage all read getIntent().
        setIntent(intent);
        
        // A subscribe intent starts the task and leaves the current list and mPath as they are;
        // any other intent rebuilds the list for its path. Passing null skips saved state, so the
        // path comes only from the new intent's extras.
        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(ACTION_SUBSCRIBE)) {
            subscribe();
        } else {
            mPath = getPath(null);
            setupList(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: root, then folder a, then folder b gives history [a, ROOT]. Back opens
            // browseIntent(a) and pops it, leaving [ROOT]. A second back opens ROOT and empties
            // the stack, and a third back finishes with RESULT_CANCELED.
            if (mPathHistory.size() != 0) {
                // Stepping up a folder is navigation too, so onPause keeps the connections.
                mFolderSelected = true;
                startActivity(browseIntent(mPathHistory.get(0)));
                mPathHistory.remove(0);
                return true;
            } else {
                // Leaving from the root this way must not trigger the connection restore in
                // onPause.
                mBackSelectedAtRoot = true;
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void setupList(boolean resetToRoot) {
        Log.d(TAG, "setupList: resetToRoot=" + resetToRoot);

        // Builds a fresh adapter each time instead of updating the old one; every call here passes
        // false, so mPath is always used.
        List<Map<String, Object>> list = getList(resetToRoot ? null : mPath);

        SimpleAdapter adapter = new SimpleAdapter(
                this,
                list,
                R.layout.list_item_with_icon,
                new String[] {LIST_ITEM_ICON, LIST_ITEM_NAME},
                new int[] { R.id.icon, R.id.name});
        setListAdapter(adapter);

        Log.d(TAG, "setupList END");
    }

    /**
     * A null path loads the root list. If the manager returns null, the result is empty and the
     * title is left as it was.
     */
    protected List<Map<String, Object>> getList(String path) {
        Log.d(TAG, "getList: path=" + path);

        List<Map<String, Object>> subscribeOptionList = new ArrayList<Map<String, Object>>();

        SubscribeOptionList currentSubscribeOptionList;
        if (path != null) {
            currentSubscribeOptionList = SubscribeManager.getInstance()
                    .getSubscribeOptionList(path);
        } else {
            currentSubscribeOptionList = SubscribeManager.getInstance()
                    .getRootSubscribeOptionList();
        }

        if (currentSubscribeOptionList != null) {
            Log.d(TAG, "currentSubscribeOptionList.getList().size()=" +
                    currentSubscribeOptionList.getList().size());
        }

        if (currentSubscribeOptionList != null) {
            // Setting the title is a side effect of loading, so the title always follows the list
            // being shown.
            setSubscribeListActivityTitle(currentSubscribeOptionList.getTitle());

            // Keys are walked in list order; each one resolves through getElement to either a
            // nested SubscribeOptionList or a SubscribeOption.
            ListIterator<String> iterator = currentSubscribeOptionList.getList().listIterator();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                addItemToList(subscribeOptionList, currentSubscribeOptionList.getElement(key));
            }
        }

        return subscribeOptionList;
    }

    protected Intent subscribeIntent(SubscribeOption subscribeOption) {
        // No component is set, so delivery depends on which activity handles this action.
        Intent intent = new Intent();
        intent.setAction(ACTION_SUBSCRIBE);
        intent.putExtra(SUBSCRIBE_OPTION_DESCRIPTION, subscribeOption.getDescription());
        intent.putExtra(SUBSCRIBE_OPTION_COST, subscribeOption.getCost());
        intent.putExtra(SUBSCRIBE_OPTION_ID, subscribeOption.getOptionId());
        return intent;
    }

    protected Intent browseIntent(String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SUBSCRIBE_OPTION_LIST_VIEW);
        // The path extra becomes mPath when the intent is handled by onNewIntent.
        intent.putExtra(SUBSCRIBE_LIST_PATH, path);
        return intent;
    }

    /**
     * Anything that is not a SubscribeOptionList is cast to SubscribeOption, so option lists may
     * hold only these two element types.
     */
    protected void addItemToList(List<Map<String, Object>> subscriptionOptionList, Object obj) {
        Map<String, Object> listItem = new HashMap<String, Object>();
        if (obj instanceof SubscribeOptionList) {
            listItem.put(LIST_ITEM_ICON, R.drawable.ic_channel_folder);
            listItem.put(LIST_ITEM_NAME, ((SubscribeOptionList) obj).getTitle());
            listItem.put(INTENT, browseIntent(((SubscribeOptionList) obj).getPath()));
        } else {
            SubscribeOption option = (SubscribeOption) obj;
            listItem.put(LIST_ITEM_ICON, R.drawable.ic_default_channel);
            // Example: a description of Weekly and a cost of 5 give the label "Weekly (5)".
            listItem.put(LIST_ITEM_NAME, option.getDescription() + " (" + option.getCost() + ")");
            listItem.put(INTENT, subscribeIntent(option));
        }
        subscriptionOptionList.add(listItem);
    }

    @Override
    protected void onPause() {

        Log.d(TAG, "onPause called, mSubscribeOptionSelected=" + mSubscribeOptionSelected
                + ", mFolderSelected=" + mFolderSelected
                + ", mSettingsSelected=" + mSettingsSelected);
        super.onPause();

        // Restores previous connections only when the pause has none of the four flagged causes,
        // for example when another app comes to the front.
        if (!mSubscribeOptionSelected
                && !mFolderSelected
                && !mSettingsSelected
                && !mBackSelectedAtRoot) {
            ConnectionManager.restorePreviousConnections(this);
        }

        // Cleared every time, so each flag covers exactly one pause.
        mSubscribeOptionSelected = false;
        mFolderSelected = false;
        mSettingsSelected = false;
        mBackSelectedAtRoot = false;
    }

    private void subscribe() {
        // The option id is read from the current intent, which onNewIntent has just replaced with
        // the subscribe intent.
        mSubscribeTask = new SubscribeTask<Object, Object, Object>().execute(getSubscribeOptionId());
    }

    private String getSubscribeOptionId() {
        // Also read in handleSubscribeResponse on success, so the stored id comes from whatever
        // intent is current when the task finishes.
        return getIntent().getExtras().getString(SubscribeActivity.SUBSCRIBE_OPTION_ID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // The shared main menu is trimmed here: cancel and update items are always removed, and
        // the other three items depend on ApplicationConfig flags.
        menu.removeItem(R.id.cancel_subscription);
        menu.removeItem(R.id.update_channels);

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
        case R.id.update_channels:
            updateChannels();
            break;

        case R.id.settings:
            showSettings();
            break;

        case R.id.about:

            showDialog(DIALOG_ABOUT);

            break;

        case R.id.visit_wap_site:
            showWapSite(ApplicationConfig.getWapSiteURL(this));
            break;

        case R.id.help:

            showDialog(DIALOG_HELP);

            break;

        default:
            // Items not listed fall to the superclass, whose result is returned.
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    private void updateChannels() {
        // Finishes with RESULT_OK, the same result as a successful subscription.
        setResult(RESULT_OK);
        finish();
    }

    private void showSettings() {
        // Flag keeps onPause from restoring connections while settings is open.
        mSettingsSelected = true;
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void showWapSite(String url) {
        Intent intent = new Intent();
        // ACTION_VIEW with CATEGORY_BROWSABLE hands the configured URL to a browser.
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public static void show(Context context) {
        // Launched with no extras, so getPath yields null and the root list is shown.
        Intent intent = new Intent(context, SubscribeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Each dialog is built once per id by the managed-dialog mechanism and reused by later
        // showDialog calls until removeDialog, so text that changes per show belongs in
        // onPrepareDialog.
        Dialog dialog = null;

        AlertDialog.Builder builder = null;
        switch (id) {
        case DIALOG_SUBSCRIBE_IN_PROGRESS:
            ProgressDialog subscribeProgressDialog = new ProgressDialog(this);
            subscribeProgressDialog.setTitle(R.string.dialog_subscribe_progress_title);
            subscribeProgressDialog.setMessage(getString(R.string.dialog_subscribe_progress_message));
            subscribeProgressDialog.setIndeterminate(true);
            // Not cancelable, so the user waits for the task; onCustomPostExecute removes it.
            subscribeProgressDialog.setCancelable(false);

            subscribeProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d(TAG, "Subscribe Task Canceled");

                }
            });
            dialog = subscribeProgressDialog;
            break;

        case DIALOG_SUBSCRIBE_SUCCESS:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_dialog_success);
            builder.setTitle(R.string.dialog_subscribe_success_title);
            builder.setMessage(R.string.dialog_subscribe_success_message);

            // OK and cancel both finish with RESULT_OK, because the subscription has already
            // succeeded.
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    returnToChannelListSuccess();
                }
            });

            // Override the default onCancel behaviour.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    returnToChannelListSuccess();
                }
            });
            dialog = builder.create();
            break;

        case DIALOG_SUBSCRIBE_FAILED:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_subscribe_failed_title);
            // Initial text only; onPrepareDialog reformats it with the current status before every
            // show.
            builder.setMessage(String.format(
                    getString(R.string.dialog_subscribe_failed_message), mSubscribeStatus));

            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialog = builder.create();
            break;

        case DIALOG_SUBSCRIBE_FAILED_INSUFFICIENT_FUNDS:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_subscribe_failed_title);
            builder.setMessage(R.string.dialog_subscribe_failed_insufficient_funds_message);

            // Failure dialogs only dismiss on OK, leaving the list usable for another attempt.
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialog = builder.create();
            break;

        case DIALOG_SUBSCRIBE_FAILED_NOT_CONNECTED:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_subscribe_failed_title);
            builder.setMessage(R.string.dialog_generic_failed_not_connected_message);

            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialog = builder.create();
            break;

        case DIALOG_SUBSCRIBE_FAILED_INVALID_USER_DETAILS:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_subscribe_failed_title);
            builder.setMessage(R.string.dialog_subscribe_failed_invalid_user_details_message);

            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialog = builder.create();
            break;

        case DIALOG_SUBSCRIBE_FAILED_SUBSCRIPTION_ALREADY_ACTIVE:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_subscribe_failed_title);
            builder.setMessage(R.string.dialog_generic_subscription_already_active_message);

            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialog = builder.create();
            break;

        case DIALOG_ABOUT:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(R.string.dialog_about_title);
            // The about text is formatted with the application name and the configured version.
            builder.setMessage(String.format(getString(R.string.dialog_about_message),
                    getText(R.string.app_name), ApplicationConfig.getVersion(this)));

            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialog = builder.create();
            break;

        case DIALOG_HELP:

            builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(R.string.dialog_generic_help_title);
            builder.setMessage(R.string.dialog_generic_help_message);

            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialog = builder.create();

            break;

        default:
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch (id) {

        case DIALOG_SUBSCRIBE_SUCCESS:
            ((AlertDialog) dialog).setMessage(getSubscribeDialogMessage(getString(R.string.dialog_subscribe_success_message)));
            break;

        case DIALOG_SUBSCRIBE_FAILED:
            ((AlertDialog) dialog).setMessage(String.format(getString(R.string.dialog_subscribe_failed_message), mSubscribeStatus));
            break;

        case DIALOG_SUBSCRIBE_FAILED_SUBSCRIPTION_ALREADY_ACTIVE:
            ((AlertDialog) dialog).setMessage(String.format(getString(R.string.dialog_generic_subscription_already_active_message), SubscribeManager.getInstance().getSubscriptionExpiry()));
            break;

        default:
            break;
        }

        super.onPrepareDialog(id, dialog);

    }

    /**
     * Inner task whose custom hooks run the subscription; as an inner class it calls the
     * activity's dialog and status members directly, and params[0] is the option id from
     * subscribe().
     */
    private class SubscribeTask<Params, Progress, Result> extends NetworkAsyncTask<Params, Progress, Result> {

        @Override
        public Activity getActivity() {
            return SubscribeActivity.this;
        }

        @Override
        public void onCustomPreExecute() {
            showDialog(DIALOG_SUBSCRIBE_IN_PROGRESS);
            // Reset so a code from an earlier run can't appear while this one is in progress.
            mSubscribeStatus = 0;
        }

        @Override
        public Integer doCustomInBackground(Object... params) {
            // Perform the subscription
            return SubscribeManager.getInstance().processSubscription(SubscribeActivity.this,
                    (String) params[0]);
        }

        @Override
        public void onCustomPostExecute(Object taskStatus) {
            // removeDialog rather than dismissDialog drops the cached progress dialog, so the next
            // run builds it again.
            removeDialog(DIALOG_SUBSCRIBE_IN_PROGRESS);
            // Stored before handling so the generic failure dialog's onPrepareDialog formats this
            // run's code.
            mSubscribeStatus = (Integer) taskStatus;
            handleSubscribeResponse((Integer) taskStatus);
        }
    }

    private void returnToChannelListSuccess() {
        // Lets the caller know a subscription went through; the activity then closes.
        setResult(RESULT_OK);
        finish();
    }

    private String getSubscribeDialogMessage(String message) {

        String updatedMessage = message;
        // Without an intent the unformatted message is returned; otherwise the message must take
        // description then cost as format arguments.
        if (getIntent() != null) {
            String description = getIntent().getExtras().getString(SubscribeActivity.SUBSCRIBE_OPTION_DESCRIPTION);
            String cost = getIntent().getExtras().getString(SubscribeActivity.SUBSCRIBE_OPTION_COST);
            updatedMessage = String.format(message, description, cost);
        }

        return updatedMessage;

    }

    /**
     * Example: after rotation the saved bundle holds a, so a is returned. A first launch through
     * show() has neither saved state nor extras, so null is returned and the root list is shown.
     */
    private String getPath(Bundle savedInstanceState) {
        String path = null;

        if (savedInstanceState != null) {
            path = savedInstanceState.getString(SUBSCRIBE_LIST_PATH);
        }

        if(path == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                path = extras.getString(SUBSCRIBE_LIST_PATH);
            }
        }

        return path;

    }

    private ArrayList<String> getPathHistory(Bundle savedInstanceState) {
        // History comes from saved state when present; a first launch starts with an empty stack.
        return (savedInstanceState != null) ? savedInstanceState.getStringArrayList(SUBSCRIBE_LIST_PATH_HISTORY) : new ArrayList<String>();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both path and history lets a recreated activity return to the same folder with
        // the same back stack.
        outState.putString(SUBSCRIBE_LIST_PATH, mPath);
        outState.putStringArrayList(SUBSCRIBE_LIST_PATH_HISTORY, mPathHistory);
    }

    /**
     * Sets the activity title, falling back to the application name.
     *
     * @param description
     */
    private void setSubscribeListActivityTitle(String description) {
        if (description != null) {
            setTitle(description);
        } else {
            setTitle(getText(R.string.app_name));
        }
    }

    private void handleSubscribeResponse(int response) {

        // Maps the task's result code to a dialog. Codes not listed, including 0, reach the
        // generic failure dialog, which shows the code.
        switch (response) {

        case SubscribeManager.STATUS_FAILED_INVALID_USER_DETAILS:
            showDialog(DIALOG_SUBSCRIBE_FAILED_INVALID_USER_DETAILS);
            break;

        case SubscribeManager.STATUS_FAILED_NOT_CONNECTED:
            // A network error happened.
            showDialog(DIALOG_SUBSCRIBE_FAILED_NOT_CONNECTED);
            break;

        case SubscribeManager.STATUS_SIA_INSUFFICIENT_FUNDS:
            showDialog(DIALOG_SUBSCRIBE_FAILED_INSUFFICIENT_FUNDS);
            break;

        case SubscribeManager.STATUS_SIA_SUBSCRIPTION_ALREADY_ACTIVE:
        case SubscribeManager.STATUS_SERVER_DUPLICATE_ACTIVE_SUBSCRIPTION:
            // The user is trying to subscribe for a service for which
            // subscription has already taken place.
            showDialog(DIALOG_SUBSCRIBE_FAILED_SUBSCRIPTION_ALREADY_ACTIVE);
            break;

        case SubscribeManager.STATUS_SERVER_SUCCESS:

            // Success - store the subscription details in the application preferences.
            showDialog(DIALOG_SUBSCRIBE_SUCCESS);
            // The recurring flag is taken from the manager after processSubscription; the option
            // id is taken from the current intent.
            ApplicationPreferences.setSubscriptionRecurring(this, SubscribeManager.getInstance().isSubscriptionRecurring());
            ApplicationPreferences.setSubscribeOptionId(this, getSubscribeOptionId());

            break;

        default:

            // Display an error dialog for all other response codes.
            showDialog(DIALOG_SUBSCRIBE_FAILED);
            break;
        }
    }
}
