/*
 * The host that runs the app under Robolectric, doing the device's part and no more: it grants
 * the manifest's permissions, gives MediaPlayer media for http and rtsp sources, creates shown
 * surfaces, launches the MAIN/LAUNCHER activity, and after each command lets the app settle and
 * follows what it asked (activities started, finished, results, a process that exits, another
 * app brought to the front). It holds the phone's APN table (stubs/telephony), reports mobile data
 * connected once the app has switched WiFi off or the preferred APN, and prints those changes with
 * each screen. Commands come from standard input, one a line:
 *   tap TEXT, menu [TEXT], back, key NAME, type TEXT, wait SECONDS, shot FILE, launch, quit
 * Not named like a test: ./run starts it with JUnit's runner.
 */
package com.alnoria.rokplayer.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import telephony.TelephonyProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RokPlayerHost {

    /** System.exit, turned into an exception so only the calling activity's process ends. */
    static class ProcessExit extends SecurityException {
        ProcessExit(int status) {
            super("System.exit(" + status + ")");
        }
    }

    /** One activity on the back stack. */
    private static class Record {
        /**
         * Drives the activity's lifecycle steps in device order.
         */
        ActivityController<? extends Activity> controller;
        Activity activity;
        /**
         * The activity that receives the result; null for the launched one.
         */
        Activity caller;
        /**
         * Kept at -1 when the activity was not started for a result, so no result is delivered.
         */
        int requestCode = -1;
        /**
         * True when the manifest gives the activity a process name other than the app's.
         */
        boolean ownProcess;
        /**
         * Set once the record has been stopped, so finishing does not stop it twice and returning
         * restarts it first.
         */
        boolean stopped;
    }

    /**
     * settle gives up after this long even if the app never goes idle, so a looping task cannot
     * hang the host.
     */
    private static final long SETTLE_LIMIT_MS = 15000;

    /**
     * The last element is the top, the activity in front.
     */
    private final List<Record> stack = new ArrayList<Record>();
    /**
     * Counts tasks handed to the executor and not yet finished; it rises before a task starts, so
     * settle cannot miss one in the queue.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Written by the executor's thread factory and read on the main thread in observeDevice, hence
     * volatile.
     */
    private volatile Thread taskWorker;
    /**
     * One worker thread runs every AsyncTask in order; the factory keeps its Thread so its state
     * can be read.
     */
    private final ExecutorService taskThread = Executors.newSingleThreadExecutor(command -> taskWorker = new Thread(command));
    /**
     * Compared by identity, so each surface callback hears surfaceCreated once.
     */
    private final Set<Object> createdSurfaces = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private Application app;
    /**
     * Set by a bare menu command; print lists the menu once, then clears it.
     */
    private boolean menuAsked;
    /** The intent of another app that is in front of the app, or null. */
    private Intent otherApp;
    /**
     * The last seen WiFi state and preferred APN; observeDevice compares the current ones with
     * these to see the app's changes.
     */
    private boolean wifiOn;
    private String preferredApn;
    /**
     * A reconnection is owed but not yet reported, as the task thread was busy.
     */
    private boolean dataReconnecting;
    private final List<String> deviceChanges = new ArrayList<String>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every check but exit is allowed, so installing the manager changes nothing else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ProcessExit(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        // As a device does: the manifest's permissions are granted, http and rtsp sources play.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Grants every permission the manifest requests, as an install would.
        shadowOf(app).grantPermissions(permissions);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String url = sourceText(source);
            // http and rtsp sources get one hour (3600000 ms) of media with no prepare delay;
            // other sources get no media info.
            return url.startsWith("http") || url.startsWith("rtsp") ? new ShadowMediaPlayer.MediaInfo(3600000, 0) : null;
        });
        // AsyncTasks run on one thread, as execute() does, counted so settling can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            runningTasks.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    command.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });

        // The phone's APN table, and its connections as the app finds them.
        Robolectric.buildContentProvider(TelephonyProvider.class).create(TelephonyProvider.AUTHORITY);
        // Starting values, so observeDevice reports only what the app changes.
        wifiOn = wifi().isWifiEnabled();
        preferredApn = AppTestSupport.preferredApn(app);
        System.out.println("(the device: WiFi " + (wifiOn ? "on" : "off") + ", preferred APN " + preferredApn + ")");

        // Opens the app the way a launcher does, before reading any command.
        startActivity(launchIntent(), null, -1);
        followAndPrint();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Runs until end of input or quit.
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped and not echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
            } catch (ProcessExit exit) {
                System.out.println("The app's process ended: " + exit.getMessage());
                break;
            } catch (RuntimeException e) {
                System.out.println("Could not do that: " + e.getMessage());
            }
            // Runs after failed commands too, so the printed screen always matches the app's
            // state.
            followAndPrint();
        }
        // Interrupts the task thread, so a task still running does not keep the JVM alive.
        taskThread.shutdownNow();
        // JUnit's runner ends the JVM with System.exit, which is allowed again.
        System.setSecurityManager(null);
    }

    /**
     * The source string sits in a private field of DataSource, so reflection reads it; on failure
     * the empty string matches neither prefix.
     */
    private static String sourceText(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(source));
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    private Intent launchIntent() {
        // Matched by action, category and package only, so resolution picks the activity whose
        // filter is the launcher's.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    }

    private void command(String line) throws Exception {
        // The first word is the verb and the rest, trimmed, the argument: "tap Sport Live" gives
        // "tap" and "Sport Live", and a bare "menu" gives "".
        String verb = line.split(" ", 2)[0];
        String arg = line.length() > verb.length() ? line.substring(verb.length() + 1).trim() : "";
        // launch works only once the stack is empty.
        if (verb.equals("launch")) {
            if (!stack.isEmpty()) {
                throw new IllegalStateException("the app is open");
            }
            startActivity(launchIntent(), null, -1);
        } else if (stack.isEmpty()) {
            throw new IllegalStateException("the app has closed; launch opens it again");
        } else if (otherApp != null && verb.equals("back")) {
            returnToApp();
        } else if (otherApp != null && !verb.equals("wait")) {
            throw new IllegalStateException("another app is in front; back returns to the app");
        } else if (verb.equals("tap")) {
            tap(arg);
        } else if (verb.equals("menu")) {
            menu(arg);
        } else if (verb.equals("back")) {
            key(KeyEvent.KEYCODE_BACK);
        } else if (verb.equals("key")) {
            // Names are upper-cased and prefixed, so "key dpad_down" asks for KEYCODE_DPAD_DOWN.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase());
            if (code == KeyEvent.KEYCODE_UNKNOWN) {
                throw new IllegalArgumentException("no key " + arg);
            }
            key(code);
        } else if (verb.equals("type")) {
            // Fills the first shown text field, dialog first; a null text matches any field.
            EditText edit = find(root(), EditText.class, null, true);
            if (edit == null) {
                throw new IllegalArgumentException("no text field on screen");
            }
            edit.setText(arg);
        } else if (verb.equals("wait")) {
            // Time passes for the app's clock and for its threads alike.
            long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        } else if (verb.equals("shot")) {
            shot(arg);
        } else {
            throw new IllegalArgumentException("unknown command " + verb);
        }
    }

    // ---- the device's part: settle, start, finish, surfaces ----

    private Record top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Runs the main looper until it is idle and no AsyncTask runs, for a bounded time. */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + SETTLE_LIMIT_MS;
        do {
            // Running the looper can start tasks or change connections, so the device is checked
            // after each pass.
            shadowOf(Looper.getMainLooper()).idle();
            observeDevice();
            // Idle is checked again after observeDevice, since a task or listener may have posted
            // work.
            if (runningTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Notes the app's changes to WiFi and to the preferred APN. After WiFi goes off or the APN
     * changes, mobile data reports connected, as a phone's does once it is back: when the task
     * that made the change waits for it, or at once when no task runs.
     */
    private void observeDevice() throws Exception {
        // Flips the stored state instead of rereading it, so each change is logged once.
        if (wifi().isWifiEnabled() != wifiOn) {
            wifiOn = !wifiOn;
            deviceChanges.add("WiFi switched " + (wifiOn ? "on" : "off"));
            // Only WiFi going off owes a reconnection; turning it on does not.
            dataReconnecting |= !wifiOn;
        }
        String apn = AppTestSupport.preferredApn(app);
        if (!apn.equals(preferredApn)) {
            preferredApn = apn;
            deviceChanges.add("preferred APN " + apn);
            // Any change of the preferred APN owes one.
            dataReconnecting = true;
        }
        Thread worker = taskWorker;
        // The connection is reported only when no task thread exists or it is waiting, so a task
        // that waits for data hears the news after it starts waiting; otherwise a later settle
        // pass tries again.
        if (dataReconnecting && (worker == null || worker.getState() == Thread.State.WAITING
                || worker.getState() == Thread.State.TIMED_WAITING)) {
            dataReconnecting = false;
            deviceChanges.add("mobile data connected");
            // The shadow keeps its listeners behind a private method, reached by reflection.
            Method registered = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
            registered.setAccessible(true);
            // A listener registered on several TelephonyManagers is told once.
            Set<Object> told = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            // Covers the app and each activity, since each context may hand out its own
            // TelephonyManager with its own listeners.
            List<Context> contexts = new ArrayList<Context>();
            contexts.add(app);
            for (Record record : stack) {
                contexts.add(record.activity);
            }
            for (Context context : contexts) {
                ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                // Sets the data state too, so code that reads it instead of listening sees it
                // connected.
                phone.setDataState(TelephonyManager.DATA_CONNECTED);
                for (Object listener : (Iterable<?>) registered.invoke(phone, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE)) {
                    if (told.add(listener)) {
                        ((PhoneStateListener) listener).onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
                    }
                }
            }
        }
    }

    private void followAndPrint() throws Exception {
        // At most 20 rounds; a round that starts, finishes and creates nothing ends the loop
        // early.
        for (int round = 0; round < 20; round++) {
            settle();
            boolean changed = followStarts();
            // Non-short-circuit OR, so every step runs each round even after one reports a change.
            changed |= followFinishes();
            changed |= createSurfaces();
            if (!changed) {
                break;
            }
        }
        print();
    }

    private boolean followStarts() throws Exception {
        boolean changed = false;
        // Drains every intent the app started since the last round, each handled in turn.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
            changed = true;
            Record caller = top();
            int requestCode = -1;
            if (caller != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(caller.activity).peekNextStartedActivityForResult();
                // The for-result entry is matched by identity with this intent; only then is it
                // consumed and its request code kept, otherwise the code stays -1.
                if (forResult != null && forResult.intent == intent) {
                    requestCode = shadowOf(caller.activity).getNextStartedActivityForResult().requestCode;
                }
            }
            startActivity(intent, caller, requestCode);
        }
        return changed;
    }

    private void startActivity(Intent intent, Record caller, int requestCode) throws Exception {
        // Started intents need CATEGORY_DEFAULT in the filter, as on a device; the launcher's does not.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent,
                intent.hasCategory(Intent.CATEGORY_LAUNCHER) ? 0 : PackageManager.MATCH_DEFAULT_ONLY);
        // An explicit component that no filter resolved is still started, from its manifest entry.
        if (resolved == null && intent.getComponent() != null) {
            resolved = new ResolveInfo();
            resolved.activityInfo = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        }
        // An intent nothing resolves to, or one for another package, leaves the app behind and
        // starts nothing.
        if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
            // Another app comes to the front: the app's screen is paused and stopped.
            otherApp = intent;
            Record top = top();
            if (top != null) {
                top.controller.windowFocusChanged(false);
                lifecycle(top, () -> top.controller.pause().stop());
                top.stopped = true;
            }
            return;
        }
        ActivityInfo info = resolved.activityInfo;
        Record top = top();
        // A singleTop activity already on top with the same class gets the intent instead of a new
        // instance.
        if (top != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                && top.activity.getClass().getName().equals(info.name)) {
            // As on a device, the activity is paused for the new intent and resumed after it.
            lifecycle(top, () -> top.controller.pause().newIntent(intent).resume());
            return;
        }
        // The old top is paused before the new one is created and stopped only after the new one
        // is shown, in device order.
        if (top != null) {
            top.controller.windowFocusChanged(false);
            lifecycle(top, () -> top.controller.pause());
        }
        Record record = new Record();
        record.caller = caller == null ? null : caller.activity;
        record.requestCode = requestCode;
        // ownProcess is judged by the manifest's process name, for example an activity declared
        // with a process of its own.
        record.ownProcess = !app.getApplicationInfo().processName.equals(info.processName);
        record.controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
        record.activity = record.controller.get();
        stack.add(record);
        // setup() takes the new activity through create, start and resume before it gets focus.
        lifecycle(record, () -> record.controller.setup().windowFocusChanged(true));
        // The old top may have left the stack if its process ended while it was paused.
        if (top != null && stack.contains(top)) {
            lifecycle(top, () -> top.controller.stop());
            top.stopped = true;
        }
    }

    /** Back in another app returns to the app, whose screen restarts and resumes. */
    private void returnToApp() {
        // top cannot be null here, as command refuses every verb once the stack is empty.
        otherApp = null;
        Record top = top();
        lifecycle(top, () -> top.controller.restart().resume().windowFocusChanged(true));
        top.stopped = false;
    }

    /** A lifecycle step; System.exit in an activity of its own process ends that process only. */
    private void lifecycle(Record record, Runnable step) {
        try {
            step.run();
        } catch (ProcessExit exit) {
            // An exit from an activity in the app's own process ends the whole app, so it goes on
            // to the command loop.
            if (!record.ownProcess) {
                throw exit;
            }
            System.out.println("(the process of " + record.activity.getClass().getSimpleName() + " ended: " + exit.getMessage() + ")");
            // Only the activity whose own process exited leaves the stack; the rest stay.
            stack.remove(record);
        }
    }

    private boolean followFinishes() {
        boolean changed = false;
        // Iterates a copy, since lifecycle and removal change the stack; records already removed
        // are skipped.
        for (Record record : new ArrayList<Record>(stack)) {
            if (!record.activity.isFinishing() || !stack.contains(record)) {
                continue;
            }
            changed = true;
            boolean wasTop = record == top();
            lifecycle(record, () -> {
                // Only the top was resumed, so only it is paused, and a record already stopped is
                // not stopped again.
                if (wasTop) {
                    record.controller.pause();
                }
                if (!record.stopped) {
                    record.controller.stop();
                }
                record.controller.destroy();
            });
            stack.remove(record);
            // The caller hears the result only when the activity was started for one; an activity
            // in its own process reports RESULT_CANCELED whatever it set.
            if (record.caller != null && record.requestCode >= 0) {
                ShadowActivity result = shadowOf(record.activity);
                shadowOf(record.caller).callOnActivityResult(record.requestCode,
                        record.ownProcess ? Activity.RESULT_CANCELED : result.getResultCode(), result.getResultIntent());
            }
            Record below = top();
            // The activity below comes back only when the finished one was on top, restarted first
            // if it had been stopped.
            if (wasTop && below != null) {
                lifecycle(below, () -> {
                    if (below.stopped) {
                        below.controller.restart();
                        below.stopped = false;
                    }
                    below.controller.resume().windowFocusChanged(true);
                });
            }
        }
        return changed;
    }

    /** A shown SurfaceView gets its surface: the callbacks registered on it hear surfaceCreated. */
    private boolean createSurfaces() {
        boolean changed = false;
        Record top = top();
        if (top == null) {
            return false;
        }
        List<SurfaceView> surfaces = new ArrayList<SurfaceView>();
        collect(top.activity.getWindow().getDecorView(), SurfaceView.class, surfaces);
        for (SurfaceView surface : surfaces) {
            // A copy of the callbacks, since a callback may register more; each is told once, and
            // only while its surface is shown.
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
                if (surface.isShown() && createdSurfaces.add(callback)) {
                    callback.surfaceCreated(surface.getHolder());
                    // A new surface counts as a change, so followAndPrint runs another round for
                    // the work it starts.
                    changed = true;
                }
            }
        }
        return changed;
    }

    // ---- commands on the screen ----

    /** The newest dialog showing over the top activity. */
    private Dialog dialog() {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context may wrap its activity, so wrappers are unwound until an activity
            // or a context that is not a ContextWrapper is reached.
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // Later matches replace earlier ones, so the last showing dialog of the top activity
            // is kept.
            if (dialog.isShowing() && top() != null && context == top().activity) {
                found = dialog;
            }
        }
        return found;
    }

    /** The open dialog's views, or else the top activity's. */
    private View root() {
        // With a dialog open, commands and printing address it instead of the activity under it.
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return top() == null ? null : top().activity.getWindow().getDecorView();
    }

    private void key(int code) {
        Dialog dialog = dialog();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
        // Down and up go to the dialog when one shows, otherwise to the top activity.
        if (dialog != null) {
            dialog.dispatchKeyEvent(down);
            dialog.dispatchKeyEvent(up);
        } else {
            Activity activity = top().activity;
            activity.dispatchKeyEvent(down);
            activity.dispatchKeyEvent(up);
        }
    }

    private void tap(String text) {
        View root = root();
        // A list row, a preference included, is clicked through its list.
        List<AdapterView> lists = new ArrayList<AdapterView>();
        // Lists come first, since collect does not descend into their rows.
        collect(root, AdapterView.class, lists);
        for (AdapterView<?> list : lists) {
            ListAdapter adapter = (ListAdapter) list.getAdapter();
            for (int i = 0; adapter != null && list.isShown() && i < adapter.getCount(); i++) {
                // Each row is built from the adapter and matched; a new row is not attached, so
                // find tests its visibility flag rather than isShown.
                View row = adapter.getView(i, null, list);
                if (find(row, TextView.class, text, false) != null) {
                    // Clicked through the list, so item-click listeners fire as for a touch.
                    list.performItemClick(row, i, adapter.getItemId(i));
                    return;
                }
            }
        }
        // Otherwise the first shown TextView with that text, trimmed and any case; Buttons are
        // TextViews too.
        TextView view = find(root, TextView.class, text, true);
        if (view == null) {
            throw new IllegalArgumentException("nothing shows " + text);
        }
        view.performClick();
    }

    private List<MenuItem> menuItems(Activity activity) {
        // Built fresh each time and run through create and prepare, so hidden items are left out.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    private void menu(String title) {
        Activity activity = top().activity;
        if (title.isEmpty()) {
            // A bare menu only asks print to list the items.
            menuAsked = true;
            return;
        }
        for (MenuItem item : menuItems(activity)) {
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                // Dispatched as the options panel would, so onOptionsItemSelected handles it.
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    private void shot(String file) throws Exception {
        View decor = top().activity.getWindow().getDecorView();
        // Each side is at least 1 pixel, since a bitmap cannot have a zero size before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog is centred on the screen: a 480×800 screen and a 400×300 dialog translate
            // by (40, 250).
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value does not change the file.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("(saved " + file + ")");
    }

    // ---- views ----

    private static <T extends View> void collect(View view, Class<T> type, List<? super T> found) {
        // Depth-first, parents before children, without entering AdapterViews, whose rows tap and
        // printViews build from the adapter.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The first visible view of the type whose text is the given one (any text when null). */
    private static <T extends TextView> T find(View root, Class<T> type, String text, boolean shownOnly) {
        List<T> views = new ArrayList<T>();
        collect(root, type, views);
        for (T view : views) {
            // shownOnly needs the view and all its ancestors visible; otherwise only its own flag
            // counts, as for unattached rows.
            boolean visible = shownOnly ? view.isShown() : view.getVisibility() == View.VISIBLE;
            if (visible && (text == null || text.equalsIgnoreCase(view.getText().toString().trim()))) {
                return view;
            }
        }
        return null;
    }

    // ---- printing ----

    private void print() {
        // Device changes since the last print come first, then are cleared so each shows once.
        for (String change : deviceChanges) {
            System.out.println("(the device: " + change + ")");
        }
        deviceChanges.clear();
        Record top = top();
        // Only the other app's intent is shown while it is in front.
        if (otherApp != null) {
            System.out.println("== another app is in front: " + otherApp.toUri(0) + " (back returns to the app)");
            return;
        }
        if (top == null) {
            System.out.println("== the app has closed");
            return;
        }
        Activity activity = top.activity;
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printViews(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  -- dialog --");
            printViews(dialog.getWindow().getDecorView(), "    ");
        }
        // The menu is listed once after a bare menu command.
        if (menuAsked) {
            menuAsked = false;
            System.out.println("  -- menu --");
            for (MenuItem item : menuItems(activity)) {
                System.out.println("    [" + item.getTitle() + "]");
            }
        }
    }

    private void printViews(View view, String indent) {
        // Views that are not VISIBLE, and all their children, are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            ListAdapter adapter = (ListAdapter) list.getAdapter();
            // Each adapter row becomes one line, its non-empty visible texts joined with " | "
            // after "* ".
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                List<TextView> texts = new ArrayList<TextView>();
                collect(adapter.getView(i, null, list), TextView.class, texts);
                for (TextView text : texts) {
                    if (text.getVisibility() == View.VISIBLE && text.getText().length() > 0) {
                        row.append(row.length() > 0 ? " | " : "").append(text.getText());
                    }
                }
                System.out.println(indent + "* " + row);
            }
        } else if (view instanceof SurfaceView) {
            System.out.println(indent + "(video surface)");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                // Buttons are printed in brackets, other texts as they stand, and empty texts not
                // at all.
                System.out.println(indent + (view instanceof Button ? "[" + text.getText() + "]" : text.getText()));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
