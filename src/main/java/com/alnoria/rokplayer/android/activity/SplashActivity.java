/*
 * Shows a full-screen splash image and, the first time the window gains focus, starts a background
 * task that sets up the channel configuration and connection manager. The splash stays up until at
 * least three seconds have passed since init began, unless a tap on the image or the centre D-pad
 * key wakes the task early. The task's completion then opens either the terms screen or the
 * channel list and finishes this activity.
 */
package com.alnoria.rokplayer.android.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alnoria.rokplayer.android.R;
import com.alnoria.rokplayer.android.channels.ChannelConfigManager;
import com.alnoria.rokplayer.android.config.ApplicationConfig;
import com.alnoria.rokplayer.android.config.ApplicationPreferences;
import com.alnoria.rokplayer.android.util.ConnectionManager;

public class SplashActivity extends Activity {
	private static final String TAG = "SplashActivity";
	
	private static final int SPLASH_TIMEOUT = 3000; //milliseconds
	
	/**
	 * Set when the task is started, so later focus changes don't start another task.
	 */
	private boolean mInitTaskStarted = false;
	
	private InitTask mInitTask;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		 WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.splash_activity);
		setupViews();
	}
	
	private void setupViews() {
		ImageView splashImage = (ImageView) findViewById(R.id.splash);
		splashImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				skipSleep();
			}

		});
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			skipSleep();
		}
		// The key is still passed on, so default handling such as Back keeps working.
		return super.onKeyDown(keyCode, event);
	}
	
	// Wakes the init task so the splash screen ends early
	private void skipSleep() {
		// Notify only wakes a task already in its timed wait; before that point it has no effect
		// and the full remaining delay still applies.
		if (mInitTask != null) {
			synchronized(mInitTask) {
				mInitTask.notify();
			}
		}
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	Log.d(TAG, "onWindowFocusChanged: " + hasFocus);
    	if (!mInitTaskStarted) {
    		mInitTaskStarted = true;
    		mInitTask = new InitTask();
    		mInitTask.execute();
    	}
    }
    
	private class InitTask extends AsyncTask<Void,Void,Void> {
		private long startTime;
		/**
		 * Runs on the UI thread, which a WebView needs; the user agent is saved before any network
		 * init happens.
		 */
		@Override
		protected void onPreExecute() {
			//Set the user agent similar to how the browser would
			String userAgentOverride = ApplicationConfig.getUserAgentOverride(SplashActivity.this);
			if (userAgentOverride != null && userAgentOverride.length() > 0) {
				ApplicationPreferences.setUserAgent(SplashActivity.this, userAgentOverride);
			} else {
			    WebView wv = new WebView(SplashActivity.this);
			    String userAgent = wv.getSettings().getUserAgentString();
			    Log.d(TAG, "getUserAgentString: " + userAgent);
			    ApplicationPreferences.setUserAgent(SplashActivity.this, userAgent);
			}
		}
		@Override
		public Void doInBackground(Void... params) {
			startTime = System.currentTimeMillis();
			if (!ChannelConfigManager.getInstance().isInitialized()) {
			    ChannelConfigManager.getInstance().init(SplashActivity.this);
			}
	        ConnectionManager.init(SplashActivity.this);
			long timeTakenToInit = System.currentTimeMillis() - startTime;
			Log.d(TAG,"timeTakenToInit = " + timeTakenToInit);
			// Keep the splash screen up for the rest of the timeout unless skipped
			if (timeTakenToInit < SPLASH_TIMEOUT) {
				Log.d(TAG,"sleeping for = " + (SPLASH_TIMEOUT - timeTakenToInit));
				try {
					// Waits on the task's own monitor, the same object skipSleep notifies.
					synchronized(this) {
						this.wait(SPLASH_TIMEOUT - timeTakenToInit);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void param) {
			// A splash closed with Back while waiting opens nothing.
			if (!isFinishing()) {
				showNextActivity();
			}
		}
	}
	
	public void showNextActivity() {
		// Terms are shown only when enabled in config and not yet accepted.
		if (ApplicationConfig.showTermsAndConditions(this) &&
			!ApplicationPreferences.termsAndConditionsAccepted(this, false)) {
			TermsAndConditionsActivity.show(this);
		} else {
			ChannelListActivity.show(this);
		}
		// Finishing removes the splash from the back stack, so Back from the next screen doesn't
		// return here.
		finish();
	}
	
}
