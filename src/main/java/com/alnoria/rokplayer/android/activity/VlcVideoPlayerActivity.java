/*
 * Plays one stream URL full-screen in landscape through LibVLC, rendering into a GLSurfaceView
 * that uses a Vout renderer. onCreate reads the title and URL through SavedInstanceStateUtil,
 * setupViews links the surface, Vout and LibVLC and fills the overlay views, then playUrl starts
 * reading the media. LibVLC reports buffering through bufUpdateEvent, which stores the fraction
 * and posts a message so mHandler updates or hides the overlay on the thread that owns the
 * handler. A wake lock is held from onResume to onPause, and pausing or destroying ends playback
 * and exits the process.
 */
package com.alnoria.rokplayer.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoria.rokplayer.android.R;
import com.alnoria.rokplayer.android.util.SavedInstanceStateUtil;

import vlc.android.BufUpdateEvent;
import vlc.android.LibVLC;
import vlc.android.LibVlcException;
import vlc.android.Vout;

public class VlcVideoPlayerActivity extends Activity implements SurfaceHolder.Callback, BufUpdateEvent {
	private static final String TAG = "VlcVideoPlayerActivity";

	private static final String PLAYBACK_STATUS = "com.alnoria.droidsec.cctv.PlaybackStatus";

	private static final int PLAYBACK_STATUS_SUCCESS = 1;

	private static final int PLAYBACK_STATUS_FAILED = -1;

	private static final int PLAYBACK_STATUS_FAILED_NOT_CONNECTED = -2;

	private static final int DIALOG_PLAYBACK_FAILED = 1;

	/**
	 * Set to the newest instance in onCreate and handed out by getActivityContext; nothing here
	 * clears it.
	 */
	private static VlcVideoPlayerActivity sInstance;

	private PowerManager mPowerManager;

	private Context mContext;

	private String mStreamURL;

	private String mStreamTitle;

	/**
	 * Read from the "silent" intent extra, and true when that extra is absent.
	 */
	private boolean mSilent = true;

	private LibVLC mLibVlc;

	private Vout mVout;

	private PowerManager.WakeLock mWakeLock;

	private TextView mHoldingTextView;

	private TextView mStreamTitleView;

	private View mProgressIconView;

	private ImageView mBufferingImageView;

	/**
	 * Format string from R.string.buffering_progress that getBufferingText fills with a whole
	 * percentage, so it has to be loaded before the first call, which setupViews does.
	 */
	private String mBufferingProgress;

	GLSurfaceView mVideoSurfaceView;

	private static final int UPDATE_BUF_OVL = 1;

	private static final int HIDE_BUF_OVL = 2;

	/**
	 * Latest buffering fraction from bufUpdateEvent; the handler reads it when the message runs,
	 * so it shows the newest value rather than the one current when the message was posted.
	 */
	float mBufPerc = 0.0f;

	private int mPlaybackStatus = PLAYBACK_STATUS_SUCCESS;

	private boolean mActivityPaused = false;

	private boolean mMute = false;

	private boolean mOptionMenuOpen = false;

	private boolean mClosing = false;

	/**
	 * Built during construction with no looper argument, so it binds to the thread that creates
	 * the activity and touches the views there, whatever thread calls bufUpdateEvent.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the percentage text and spinner; the title and buffering image are left as
			// they are.
			case UPDATE_BUF_OVL:
				Log.i(TAG, "Buffering handler with bufperc " + mBufPerc);
				mHoldingTextView.setText(getBufferingText(mBufPerc));
				mHoldingTextView.setVisibility(View.VISIBLE);
				mProgressIconView.setVisibility(View.VISIBLE);
				break;
			// Hides every overlay view, title and image included, once buffering reaches 1.0.
			case HIDE_BUF_OVL:
				mHoldingTextView.setVisibility(View.GONE);
				mStreamTitleView.setVisibility(View.GONE);
				mProgressIconView.setVisibility(View.GONE);
				mBufferingImageView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VlcVideoPlayerActivity.sInstance = this;
		mContext = getApplicationContext();

		Log.d(TAG, "onCreate called");
		mSilent = getIntent().getBooleanExtra("silent", true);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Status, title and URL are read before setupViews and playUrl, which use the title and
		// URL.
		mPlaybackStatus = SavedInstanceStateUtil.getInt(this, savedInstanceState, PLAYBACK_STATUS,
				PLAYBACK_STATUS_SUCCESS);
		mStreamTitle = SavedInstanceStateUtil.getString(this, savedInstanceState,
				"com.alnoria.rokplayer.android.ChannelTitle", "");
		mStreamURL = SavedInstanceStateUtil.getString(this, savedInstanceState,
				"com.alnoria.rokplayer.android.ChannelURL", "");

		setContentView(R.layout.vlc_video_player_activity);
		mPowerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		setupViews();
		// playUrl calls into mLibVlc, so setupViews has to run first.
		playUrl();
	}

	public void setupViews() {
		mVideoSurfaceView = (GLSurfaceView) findViewById(R.id.glsurface_view);
		mVout = new Vout(mContext);
		mVideoSurfaceView.setRenderer(mVout);
		// With RENDERMODE_WHEN_DIRTY the surface draws only when a render is requested, not
		// continuously.
		mVideoSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mLibVlc = LibVLC.getInstance(this, mVideoSurfaceView, mVout);

		mBufferingImageView = (ImageView) findViewById(R.id.buffering_image);
		mBufferingImageView.setVisibility(View.VISIBLE);

		mBufferingProgress = getString(R.string.buffering_progress);
		mHoldingTextView = (TextView) findViewById(R.id.holding_text);
		// Starts the overlay at 0 percent before any buffering event arrives.
		mHoldingTextView.setText(getBufferingText(0.0f));

		mStreamTitleView = (TextView) findViewById(R.id.stream_title);
		mStreamTitleView.setText(mStreamTitle);
		mProgressIconView = findViewById(R.id.progress_icon);
	}

	@Override
	public void onResume() {
		super.onResume();
		mVideoSurfaceView.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Each resume takes a new wake lock, which onPause releases.
		enableKeepScreenOn();
	}

	@Override
	public void onPause() {
		super.onPause();
		disableKeepScreenOn();
		// Pausing goes straight to onDestroy, so leaving the screen destroys LibVLC and exits the
		// process instead of keeping a paused player.
		onDestroy();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "VLC is exiting - onDestroy() called");
		if (mLibVlc != null) {
			mLibVlc.destroy();
		}
		mVideoSurfaceView = null;
		// Ends the whole process with status -1 after LibVLC is destroyed, so nothing after this
		// runs.
		System.exit(-1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back destroys LibVLC before finish(), and the key is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "back button pressed, stopping playback");
			if (mLibVlc != null) {
				mLibVlc.destroy();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates the VLC playback failure dialog.
	 * */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PLAYBACK_FAILED:
			// Build the alert dialog and set the properties.
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.playback_failed_title)
					.setMessage(
							String.format(getString(R.string.playback_falied_message),
									mStreamTitle))
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK and cancel both close the activity, so the failure dialog always
							// leads out of the player.
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	private void enableKeepScreenOn() {
		// FULL_WAKE_LOCK keeps the screen bright, and ON_AFTER_RELEASE resets the user activity
		// timer on release so the screen stays on for a while after.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		mWakeLock.acquire();
	}

	private void disableKeepScreenOn() {
		// Relies on enableKeepScreenOn having run in onResume, which the lifecycle orders before
		// onPause.
		mWakeLock.release();
	}

	public static Context getActivityContext() {
		// Returns the activity itself as a Context, or null before any onCreate.
		return sInstance;
	}

	private String getBufferingText(float percent) {
		// The fraction is scaled and truncated, so 0.425 gives 42 and 0.999 gives 99; only 1.0 or
		// more reaches 100, and bufUpdateEvent hides the overlay then.
		return String.format(mBufferingProgress, (int) (100.0f * percent));
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		// Runs init and readMedia on the current URL again each time a surface is created.
		playUrl();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	private void playUrl() {
		try {
			// init has to succeed before readMedia; a LibVlcException from either shows the
			// failure dialog, whose buttons finish the activity.
			mLibVlc.init();
			mLibVlc.readMedia(mStreamURL);
		} catch (LibVlcException lve) {
			Log.e(TAG, "Could not load underlying libvlc library: " + lve);
			showDialog(DIALOG_PLAYBACK_FAILED);
		}
	}

	@Override
	public void bufUpdateEvent(float bufperc) {
		mBufPerc = bufperc;
		// Any fraction below 1.0 refreshes the overlay and 1.0 or more hides it, so a later value
		// below 1.0 shows the text and spinner again, but not the title or image.
		if (bufperc < 1.0f) {
			mHandler.sendEmptyMessage(UPDATE_BUF_OVL);
		} else {
			mHandler.sendEmptyMessage(HIDE_BUF_OVL);
		}
	}

}
