/*
 * Plays one streamed channel full-screen on a SurfaceView, with a buffering overlay until the
 * stream is ready. When the surface is created, a background job sets up the network connection,
 * waits on a shared monitor if the connection was reset, and then starts asynchronous preparation
 * of a MediaPlayer whose callbacks all come back to this activity. The prepared callback starts
 * playback, hides the overlay and, when enabled, arms an inactivity timer; a second timer closes
 * the player if the user does not answer the inactivity dialog. A shared playback status code
 * travels from the background job, error callback and saved state to choose which failure dialog
 * to show. Every exit path (back key, menu item, end of stream, inactivity timeout) goes through
 * one close job that cancels the timers, releases the player off the main thread and then
 * finishes.
 */
package com.alnoria.rokplayer.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoria.rokplayer.android.R;
import com.alnoria.rokplayer.android.config.ApplicationConfig;
import com.alnoria.rokplayer.android.util.AndroidPhoneStateListener;
import com.alnoria.rokplayer.android.util.ConnectionManager;
import com.alnoria.rokplayer.android.util.DataStateListener;
import com.alnoria.rokplayer.android.util.SavedInstanceStateUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity itself is the surface callback and every MediaPlayer listener;
 * CreateVideoPlayerTask registers it on the player, so all player events arrive in the methods
 * below.
 */
public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback, OnErrorListener, OnPreparedListener, OnBufferingUpdateListener, OnCompletionListener, OnInfoListener {

    private static final String TAG = "VideoPlayerActivity";

    /**
     * Bundle key for mPlaybackStatus; the channel title and URL use the inline keys in onCreate
     * and onSaveInstanceState.
     */
    private static final String PLAYBACK_STATUS = "com.alnoria.rokplayer.android.PlaybackStatus";

    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog for each.
     */
    private static final int DIALOG_PLAYBACK_FAILED = 1;
    private static final int DIALOG_PLAYBACK_FAILED_NOT_CONNECTED = 2;
    private static final int DIALOG_PLAYBACK_SURPASSED_INACTIVE_PERIOD = 3;


    /**
     * Success is positive and failures are negative; onResume and onPostExecute test only the
     * sign, so any new failure code must stay below zero.
     */
    private static final int PLAYBACK_STATUS_SUCCESS = 1;
    private static final int PLAYBACK_STATUS_FAILED_NOT_CONNECTED = -2;
    private static final int PLAYBACK_STATUS_FAILED = -1;

    /**
     * Created once, on the first player job, with that job as its callback target, and reused
     * afterwards.
     */
    private AndroidPhoneStateListener mAndroidPhoneStateListener;

    private MediaPlayer mMediaPlayer;
    private SurfaceView mVideoSurfaceView;
    private SurfaceHolder mVideoHolder;

    private String mChannelTitle;
    private String mChannelURL;

    private ImageView mBufferingImageView;
    private TextView mHoldingTextView;
    private TextView mChannelTitleView;
    private String mBufferingProgress;
    private View mProgressIconView;

    /**
     * Set in onPause and cleared in onResume; onPrepared checks it so a stream that finishes
     * preparing while paused is not started.
     */
    private boolean mActivityPaused = false;
    private boolean mMute = false;
    private boolean mOptionMenuOpen = false;
    /**
     * Set by the close job so errors raised while the player is torn down do not pop up a failure
     * dialog.
     */
    private boolean mClosing = false;
    private int mPlaybackStatus = PLAYBACK_STATUS_SUCCESS;

    /**
     * The player job is kept so onPause can cancel it; a non-null close job means closing has
     * already begun.
     */
    private AsyncTask<Void, Void, Integer> mVideoPlayerTask = null;
    private AsyncTask<Void, Void, Void> mCloseVideoPlayerTask = null;

    /**
     * Written by the background job and by the data-connection callback; the background job waits
     * on mMonitor and the callback notifies it.
     */
    private volatile boolean mConnected = false;
    private final Object mMonitor = new Object();

    /**
     * The first timer shows the inactivity dialog and starts the response timer, which then closes
     * the player; new Timer objects are made on every restart because a cancelled Timer cannot
     * schedule again.
     */
    private Timer inactivityTimer;
    private InactivityTimerTask inactivityTimerTask;
    private Timer inactivityResponseTimer;
    private InactivityResponseTimerTask inactivityResponseTimerTask;

    /**
     * Timer tasks run on Timer threads, so they post these codes to mHandler to act on the UI
     * thread.
     */
    private static final int HANDLER_SHOW_INACTIVITY_DIALOG = 1;
    private static final int HANDLER_DISMISS_INACTIVITY_DIALOG = 2;
    private static final int HANDLER_CLOSE_VIDEO_PLAYER = 3;
    private static final int HANDLER_ENABLE_SURFACE_CLICK = 4;

    /**
     * Milliseconds the surface stays disabled after a tap.
     */
    private static final long DELAY_SURFACE_CLICK = 1000L;

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity.
     */
    private final Handler mHandler = new MainHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate called");

        // Window features must be requested before setContentView, so these two calls stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.video_player_activity);

        // Each value falls back to the given default when SavedInstanceStateUtil finds none, so a
        // fresh start begins as success with an empty title and URL.
        mPlaybackStatus = SavedInstanceStateUtil.getInt(this, savedInstanceState, PLAYBACK_STATUS, PLAYBACK_STATUS_SUCCESS);

        mChannelTitle = SavedInstanceStateUtil.getString(this, savedInstanceState, "com.alnoria.rokplayer.android.ChannelTitle", "");
        mChannelURL = SavedInstanceStateUtil.getString(this, savedInstanceState, "com.alnoria.rokplayer.android.ChannelURL", "");

        setupViews();

    }

    /**
     * Only binds views and registers the surface callback; playback itself starts later, in
     * surfaceCreated.
     */
    public void setupViews() {

        mBufferingImageView = (ImageView) findViewById(R.id.buffering_image);
        mHoldingTextView = (TextView) findViewById(R.id.holding_text);
        mBufferingProgress = getString(R.string.buffering_progress);

        mHoldingTextView.setText(R.string.buffering_progress_no_percentage);

        mChannelTitleView = (TextView) findViewById(R.id.channel_title);
        mChannelTitleView.setText(mChannelTitle);

        mProgressIconView = findViewById(R.id.progress_icon);

        mVideoSurfaceView = (SurfaceView) findViewById(R.id.video_surface);
        mVideoSurfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A tap counts as user activity and pushes the inactivity dialog back.
                restartInactivityTimer();

                if (mOptionMenuOpen) {

                    closeOptionsMenu();

                } else {

                    openOptionsMenu();
                    mOptionMenuOpen = true;
                }

                /*
                 * IMPORTANT: This disables the touch screen after touch so that event when
                 * clicking frequently not having the options menu open, still only the first
                 * click makes the menu open. Otherwise undesired behaviour happens.
                 */
                mVideoSurfaceView.setEnabled(false);
                // MainHandler re-enables the surface after DELAY_SURFACE_CLICK, so taps within the
                // next second are ignored.
                mHandler.sendEmptyMessageDelayed(HANDLER_ENABLE_SURFACE_CLICK, DELAY_SURFACE_CLICK);

            }

        });
        mVideoHolder = mVideoSurfaceView.getHolder();
        mVideoHolder.addCallback(this);
        // The push-buffer type is what older platform versions need for MediaPlayer video output
        // on this surface.
        mVideoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Log.d(TAG, "surfaceCreated called");

        // Each creation of the surface starts a new player job; onPause releases the player, so a
        // recreated surface gets a freshly prepared stream.
        mVideoPlayerTask = new CreateVideoPlayerTask<Void, Void, Integer>().execute();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        Log.d(TAG, "surfaceChanged called");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        Log.d(TAG, "surfaceDestroyed called");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d(TAG, "onKeyDown: keyCode=" + keyCode);
        boolean handled;

        /*
         * Restart the timer after every user keyboard input
         */
        restartInactivityTimer();

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

            if (mMute) {

                muteAudio(false);

            }
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

            handled = true;

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            if (mMute) {

                muteAudio(false);

            }
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

            handled = true;

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {

            muteAudio(!mMute);

            handled = true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {

            closeVideoPlayer();

            handled = true;

        } else {

            handled = super.onKeyDown(keyCode, event);

        }

        return handled;

    }

    /**
     * Mutes the whole music stream, not just this player; mMute records it so onPause can undo the
     * mute when leaving.
     */
    private void muteAudio(boolean state) {

        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, state);
        mMute = state;

    }

    /**
     * Only the first call starts the close job; later calls from the back key, completion or
     * timeout are ignored.
     */
    private void closeVideoPlayer() {

        if (mCloseVideoPlayerTask == null) {

            mCloseVideoPlayerTask = new CloseVideoPlayerTask<Void, Void, Void>().execute();

        }

    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {

        Log.d(TAG, "onError called: what=" + what + ", extra=" + extra);

        mPlaybackStatus = PLAYBACK_STATUS_FAILED;
        if (!mClosing) {

            alertPlaybackFailed();

        }

        return true;

    }

    public void onPrepared(MediaPlayer mp) {

        Log.d(TAG, "onPrepared called");

        // Preparation may finish after the activity was paused; then playback is not started and
        // the player is reset instead.
        if (!mActivityPaused) {

            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.start();

            mChannelTitleView.setVisibility(View.GONE);
            mHoldingTextView.setVisibility(View.GONE);
            mBufferingImageView.setVisibility(View.GONE);
            mProgressIconView.setVisibility(View.GONE);
            mVideoSurfaceView.setVisibility(View.VISIBLE);

            // The inactivity countdown starts only once playback is running.
            if (ApplicationConfig.inactivityMechanismEnabled(this)) {

                inactivityTimer = new Timer();
                inactivityTimerTask = new InactivityTimerTask();
                // The configured delay is a string parsed as milliseconds; a non-numeric value
                // makes Long.parseLong throw NumberFormatException.
                inactivityTimer.schedule(inactivityTimerTask, Long.parseLong(ApplicationConfig.getDelayInactivity(this)));

            }

        } else {

            mMediaPlayer.reset();

        }

    }

    /**
     * Each update puts the reported percent into the buffering_progress format string; for
     * example, 42 replaces the overlay text with that string formatted with 42.
     */
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

        Log.d(TAG, "onBufferingUpdate called, percent: " + percent);
        mHoldingTextView.setText(getBufferingText(percent));

    }

    public void onCompletion(MediaPlayer mp) {

        Log.d(TAG, "onCompletion called");
        closeVideoPlayer();

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        Log.d(TAG, "onInfo called: what=" + what + ", extra=" + extra);

        // Returning false leaves info events unhandled; they are only logged.
        return false;

    }

    @Override
    protected void onPause() {

        Log.d(TAG, "onPause called, isFinishing(): " + this.isFinishing());

        super.onPause();

        mActivityPaused = true;

        // cancel(true) interrupts the background thread, which ends a pending monitor wait; a
        // cancelled job gets onCancelled instead of onPostExecute, so no failure dialog appears.
        if ((mVideoPlayerTask != null) && (mVideoPlayerTask.getStatus() == Status.RUNNING)) {

            mVideoPlayerTask.cancel(true);

        }

        if (mMediaPlayer != null) {

            releaseMediaPlayer();

        }

        // The countdown belongs to the released player; onPrepared starts a new one when the
        // resumed screen plays again.
        cancelInactivityTimer();

        // Undoes the stream-wide mute so other apps are not left silent.
        if (mMute) {

            muteAudio(false);
        }

        // The previous connections are restored only when the activity is paused without
        // finishing.
        if (!this.isFinishing()) {

            ConnectionManager.restorePreviousConnections(this);

        }

    }

    @Override
    protected void onResume() {

        Log.d(TAG, "onResume called");

        super.onResume();

        mActivityPaused = false;

        // Only a successful status brings back the buffering overlay; after a failure the overlay
        // is not shown again.
        if (mPlaybackStatus > 0) {

            displayHolding(getString(R.string.buffering_progress_no_percentage));

        }

    }

    @Override
    protected void onDestroy() {

        Log.d(TAG, "onDestroy called");

        super.onDestroy();

        // Releases the player only when the activity is not finishing; releaseMediaPlayer does
        // nothing once the player is null, as it is after onPause.
        if (!this.isFinishing()) {

            releaseMediaPlayer();

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saves the three values that onCreate reads back after recreation.
        outState.putInt(PLAYBACK_STATUS, mPlaybackStatus);
        outState.putString("com.alnoria.rokplayer.android.ChannelTitle", mChannelTitle);
        outState.putString("com.alnoria.rokplayer.android.ChannelURL", mChannelURL);

    }

    /**
     * showDialog builds each id once and reuses it, so a failure message shows the channel title
     * as it was when that dialog was first built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case DIALOG_PLAYBACK_FAILED:

                dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.playback_failed_title)
                    .setMessage(String.format(getString(R.string.playback_falied_message), mChannelTitle))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                        // Both failure dialogs end the activity whether the user presses OK or
                        // cancels with back.
                        public void onClick(DialogInterface dialog, int whichButton) {

                            finish();

                        }

                    })
                    .setOnCancelListener(new OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {

                            finish();

                        }

                    })
                    .create();

                break;

            case DIALOG_PLAYBACK_FAILED_NOT_CONNECTED:

                dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.playback_failed_title)
                    .setMessage(String.format(getString(R.string.playback_falied_not_connected_message), mChannelTitle))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            finish();

                        }

                    })
                    .setOnCancelListener(new OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {

                            finish();

                        }

                    })
                    .create();

                break;

            case DIALOG_PLAYBACK_SURPASSED_INACTIVE_PERIOD:

                dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.playback_surpassed_inactive_period_title)
                    .setMessage(R.string.playback_surpassed_inactive_period_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                        // Answering the inactivity dialog restarts the countdown; that restart
                        // also cancels the response timer, so the player is not closed.
                        public void onClick(DialogInterface dialog, int whichButton) {

                            dialog.dismiss();
                            restartInactivityTimer();

                        }

                    })
                    .setOnCancelListener(new OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {

                            dialog.dismiss();
                            restartInactivityTimer();

                        }

                    })
                    .create();

                break;

        }

        return dialog;

    }

    /**
     * Does nothing until onPrepared has created the first timer. It cancels the pending task and
     * timer, including any running response countdown, then schedules a new Timer; with a delay of
     * 60000, every key press or tap moves the dialog 60 seconds into the future.
     */
    private void restartInactivityTimer() {

        if ((ApplicationConfig.inactivityMechanismEnabled(this)) && (inactivityTimer != null)) {


            inactivityTimerTask.cancel();
            inactivityTimer.cancel();

            if (inactivityResponseTimerTask != null) {

                inactivityResponseTimerTask.cancel();

            }

            if (inactivityResponseTimer != null) {

                inactivityResponseTimer.cancel();

            }

            inactivityTimer = new Timer();
            inactivityTimerTask = new InactivityTimerTask();
            inactivityTimer.schedule(inactivityTimerTask, Long.parseLong(ApplicationConfig.getDelayInactivity(this)));

        }

    }

    /**
     * Stops both countdowns for good; purge drops the cancelled tasks from each timer's queue. The
     * close job calls this from its background thread.
     */
    private void cancelInactivityTimer() {

        if (ApplicationConfig.inactivityMechanismEnabled(this)) {

            if (inactivityResponseTimerTask != null) {

                inactivityResponseTimerTask.cancel();

            } if (inactivityResponseTimer != null) {

                inactivityResponseTimer.cancel();
                inactivityResponseTimer.purge();

            } if (inactivityTimerTask != null) {

                inactivityTimerTask.cancel();

            } if (inactivityTimer != null) {

                inactivityTimer.cancel();
                inactivityTimer.purge();

            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // The inflated menu has a back item that onOptionsItemSelected routes to closeVideoPlayer.
        inflater.inflate(R.menu.video_player, menu);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

            case R.id.back:

                closeVideoPlayer();

                handled = true;

                break;

            default:

                handled = super.onOptionsItemSelected(item);
                break;

        }

        return handled;

    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {

        // Clears the open-menu flag however the menu was closed, so the next tap on the surface
        // toggles correctly.
        mOptionMenuOpen = false;

        super.onOptionsMenuClosed(menu);

    }

    /**
     * isPlaying, stop and reset can throw IllegalStateException when the player is in the wrong
     * state; each call is caught and logged so release and the null assignment always happen. It
     * is called from the main thread in onPause and from the close job's background thread.
     */
    private void releaseMediaPlayer() {

        if (mMediaPlayer != null) {

            try {

                Log.d(TAG, "releaseMediaPlayer called: mMediaPlayer.isPlaying()=" + mMediaPlayer.isPlaying());

                if (mMediaPlayer.isPlaying()) {

                    mMediaPlayer.stop();

                }

            } catch (IllegalStateException ise) {

                Log.d(TAG, "releaseMediaPlayer stop: ise" + ise.toString());

            }

            try {

                mMediaPlayer.reset();

            } catch (IllegalStateException ise) {

                Log.d(TAG, "releaseMediaPlayer reset: ise" + ise.toString());

            }
            mMediaPlayer.release();
            // A null field makes later calls do nothing and lets the next player job create a new
            // player.
            mMediaPlayer = null;

        }

    }

    /**
     * Shows the channel title, text, buffering image and progress icon again, the reverse of what
     * onPrepared hides.
     */
    private void displayHolding(String holdingText) {

        mHoldingTextView.setText(holdingText);
        mChannelTitleView.setVisibility(View.VISIBLE);
        mHoldingTextView.setVisibility(View.VISIBLE);
        mBufferingImageView.setVisibility(View.VISIBLE);
        mProgressIconView.setVisibility(View.VISIBLE);

    }

    private String getBufferingText(int percent) {

        return String.format(mBufferingProgress, percent);

    }

    /**
     * The not-connected status gets its own dialog; every other failure, from the error callback
     * or the background job, gets the generic dialog.
     */
    private void alertPlaybackFailed() {

        switch (mPlaybackStatus) {

            case PLAYBACK_STATUS_FAILED_NOT_CONNECTED:

                showDialog(DIALOG_PLAYBACK_FAILED_NOT_CONNECTED);

                break;

            default:

                showDialog(DIALOG_PLAYBACK_FAILED);

                break;

        }

    }

    /**
     * Also acts as the DataStateListener handed to AndroidPhoneStateListener, so data-connection
     * changes reach onDataConnectionStateChanged while the job runs.
     */
    private class CreateVideoPlayerTask<Params, Progress, Result> extends AsyncTask<Void, Void, Integer> implements DataStateListener {

        Context context = VideoPlayerActivity.this;

        @Override
        public void onPreExecute() {

            // Listens only for data-connection state, and only while this job runs; onPostExecute
            // or onCancelled unregisters it with LISTEN_NONE.
            if (mAndroidPhoneStateListener == null) {

                mAndroidPhoneStateListener = new AndroidPhoneStateListener(this);

            }
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(mAndroidPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        }

        @Override
        public Integer doInBackground(Void... params) {

            int playbackStatus;
            try {

                boolean connectionReset;
                // Cleared before the setup, so if the timeout passes with no DATA_CONNECTED
                // callback, mConnected stays false and the status becomes not connected; a callback
                // during the setup still counts.
                mConnected = false;

                // A true result means the connection was reset; the job then waits up to the
                // configured timeout for onDataConnectionStateChanged to report DATA_CONNECTED and
                // notify the monitor.
                connectionReset = ConnectionManager.setupConnections(context, ApplicationConfig.getStreamingAPN(context));

                if (connectionReset) {

                    Log.d(TAG, "Waiting for connection to re-connect");
                    try {

                        synchronized (mMonitor) {

                            // A report that came before this point has been seen already.
                            if (!mConnected) {

                                mMonitor.wait(ApplicationConfig.getConnectionResetTimeout(context));

                            }

                        }

                        Log.d(TAG, "Waiting for connection to re-connect COMPLETE");

                    } catch (InterruptedException e) {

                        e.printStackTrace();

                    }

                } else {

                    // With no reset, the current connection state is read directly and no wait
                    // happens.
                    mConnected = ConnectionManager.isConnected(context);

                }

                if (!mConnected) {

                    playbackStatus = PLAYBACK_STATUS_FAILED_NOT_CONNECTED;

                } else {

                    // The player is created once and reused; its listeners all point at the
                    // activity.
                    if (mMediaPlayer == null) {

                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setOnErrorListener(VideoPlayerActivity.this);
                        mMediaPlayer.setOnBufferingUpdateListener(VideoPlayerActivity.this);
                        mMediaPlayer.setOnCompletionListener(VideoPlayerActivity.this);
                        mMediaPlayer.setOnPreparedListener(VideoPlayerActivity.this);
                        mMediaPlayer.setOnInfoListener(VideoPlayerActivity.this);

                    }

                    mMediaPlayer.setDisplay(mVideoHolder);
                    mMediaPlayer.setDataSource(mChannelURL);
                    // The stream type is set before preparing, where it takes effect. prepareAsync
                    // returns at once, so SUCCESS here only means preparation began; onPrepared
                    // starts playback later, and failures after this point arrive through onError.
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.prepareAsync();
                    playbackStatus = PLAYBACK_STATUS_SUCCESS;

                }

            } catch (Exception e) {

                // Any exception, such as an IOException from setDataSource, becomes the generic
                // failure status.
                playbackStatus = PLAYBACK_STATUS_FAILED;

            }

            return playbackStatus;

        }

        @Override
        public void onPostExecute(Integer playbackStatus) {

            mPlaybackStatus = playbackStatus;

            // Negative results show the matching failure dialog, on the main thread where
            // onPostExecute runs.
            if (mPlaybackStatus < 0) {

                alertPlaybackFailed();

            }

            if (mAndroidPhoneStateListener != null) {

                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(mAndroidPhoneStateListener, PhoneStateListener.LISTEN_NONE);

            }

        }

        @Override
        public void onCancelled() {

            Log.d(TAG, "onCancelled called");

            // A cancelled job gets no onPostExecute, so the listener is unregistered here.
            if (mAndroidPhoneStateListener != null) {

                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(mAndroidPhoneStateListener, PhoneStateListener.LISTEN_NONE);

            }

        }

        public void onDataActivity(int direction) {}

        /**
         * DATA_CONNECTED sets the flag and wakes the waiting background job; any other state
         * clears the flag.
         */
        public void onDataConnectionStateChanged(int state) {

            Log.d(TAG, "onDataConnectionStateChanged BEFORE state=" + state + ", connected=" + mConnected);
            if (state == TelephonyManager.DATA_CONNECTED) {

                mConnected = true;
                synchronized (mMonitor) {

                    mMonitor.notifyAll();

                }

            } else {

                mConnected = false;

            }
            Log.d(TAG, "onDataConnectionStateChanged AFTER state=" + state + ", connected=" + mConnected);

        }

    }

    /**
     * onPreExecute runs on the main thread and marks the activity as closing under a closing
     * overlay; the timers and the player are then released in the background, and finish runs once
     * that is done.
     */
    private class CloseVideoPlayerTask<Params, Progress, Result> extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {

            mClosing = true;
            displayHolding(getString(R.string.closing));

        }

        @Override
        public Void doInBackground(Void... params) {

            cancelInactivityTimer();
            releaseMediaPlayer();

            return null;

        }

        @Override
        public void onPostExecute(Void result) {

            finish();

        }

    }

    /**
     * Runs on the inactivity Timer thread: it posts the dialog request to the UI thread, then
     * starts the response countdown with the configured response delay, parsed as milliseconds.
     */
    private class InactivityTimerTask extends TimerTask {

        @Override
        public void run() {

            mHandler.sendEmptyMessage(HANDLER_SHOW_INACTIVITY_DIALOG);
            inactivityResponseTimer = new Timer();
            inactivityResponseTimerTask = new InactivityResponseTimerTask();
            inactivityResponseTimer.schedule(inactivityResponseTimerTask, Long.parseLong(ApplicationConfig
                .getDelayInactivityResponse(VideoPlayerActivity.this)));

        }

    }

    /**
     * Both messages are queued to the same handler in this order, so the dialog is dismissed
     * before the close job starts.
     */
    private class InactivityResponseTimerTask extends TimerTask {

        @Override
        public void run() {

            mHandler.sendEmptyMessage(HANDLER_DISMISS_INACTIVITY_DIALOG);
            mHandler.sendEmptyMessage(HANDLER_CLOSE_VIDEO_PLAYER);

        }

    }

    /**
     * Runs every timer-driven UI action, and re-enables surface clicks, on the thread that owns
     * mHandler.
     */
    private class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case HANDLER_SHOW_INACTIVITY_DIALOG:

                    showDialog(DIALOG_PLAYBACK_SURPASSED_INACTIVE_PERIOD);

                    break;

                case HANDLER_DISMISS_INACTIVITY_DIALOG:

                    dismissDialog(DIALOG_PLAYBACK_SURPASSED_INACTIVE_PERIOD);

                    break;

                case HANDLER_CLOSE_VIDEO_PLAYER:

                    closeVideoPlayer();

                    break;

                case HANDLER_ENABLE_SURFACE_CLICK:

                    mVideoSurfaceView.setEnabled(true);

                    break;

                default:

                    Log.v(TAG, "Unhandled message: " + msg.what);
                    break;

            }

        }

    }

}
