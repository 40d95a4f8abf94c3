/*
 * Runs subclass network work in the background only once a data connection is available.
 * onPreExecute runs the subclass hook and then registers a phone-state listener, built with this
 * task, for data-connection changes. doInBackground sets up connections for the configured APN. If
 * that reset the connection, it blocks on mMonitor until onDataConnectionStateChanged reports
 * DATA_CONNECTED or a configured timeout passes. mConnected and mMonitor are shared between the
 * background thread and that callback, and the subclass work runs only when connected, otherwise
 * the result is -2.
 */
package com.alnoria.rokplayer.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alnoria.rokplayer.android.config.ApplicationConfig;

/**
 * Abstract class for background network activities
 */
public abstract class NetworkAsyncTask<Params, Progress, Result>  extends AsyncTask<Object, Object, Object> implements DataStateListener {
	
	/**
	 * Class name for logging
	 */
	private static final String TAG = "NetworkAsyncTask";
	
	/**
	 * Flag to inicate whether the network activity is connected or not
	 */
	private volatile boolean mConnected = false;
	
	/**
	 * Monitor for synchronization
	 */
	private final Object mMonitor = new Object();
	
	/**
	 * Logic triggered by NetworkAsyncTask before execution logic is run on the
	 * background thread.
	 */
	public abstract void onCustomPreExecute();
	
	/**
	 * Background logic implemention custom activities. Only invoked when the
	 * device is connected.
	 * 
	 * @param params Comming from doInBackground().
	 * 
	 * @return status The status of the task execution.
	 */
	public abstract Integer doCustomInBackground(Object... params);

	/**
	 * Custom logic run after the background work has finished.
	 * 
	 * @param taskStatus The result of the background work
	 */
	public abstract void onCustomPostExecute(Object taskStatus);

	/**
	 * This method is never overriden by childs classes. It starts up the phone
	 * state listener and invokes the custom pre execte logic implemented by
	 * child classes
	 * 
	 * @see onCustomPreExecute()
	 */
	@Override
	public final void onPreExecute() {
		// The subclass hook runs before the listener is registered and before getActivity() is
		// first used here.
		onCustomPreExecute();
		// The listener is built once per task and kept in the field so onPostExecute can
		// unregister the same instance.
		if (mAndroidPhoneStateListener == null) {
			mAndroidPhoneStateListener = new AndroidPhoneStateListener(this);
		}
		((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(mAndroidPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}
	
	/**
	 * This method is never overriden by child class. It takes care of setting up
	 * network connection and invokes the backgond networking tasks defined by
	 * the child class
	 */
	@Override
	public final Integer doInBackground(Object... params) {
		
		// Cleared before the setup so that, in the reset branch, the task goes on only if the
		// data-connection callback sets it to true, also when that comes during the setup.
		mConnected = false;
		
		// Setup connection.
		boolean connectionReset = ConnectionManager.setupConnections(getActivity(), ApplicationConfig.getChannelUpdateAPN(getActivity()));
		
		// Connection has been reset thus we need to wait for it.
		if (connectionReset) {
			// The wait ends either on notifyAll from onDataConnectionStateChanged or when the
			// configured timeout passes. The two cases are told apart only by mConnected, so a
			// timeout with no DATA_CONNECTED report leads to the -2 result.
			Log.d(TAG,"Waiting for connection to re-connect");
			try {
				synchronized (mMonitor) {
					// A report that came before this point has been seen already.
					if (!mConnected) {
						mMonitor.wait(ApplicationConfig.getConnectionResetTimeout(getActivity()));
					}
				}
				Log.d(TAG,"Waiting for connection to re-connect COMPLETE");
				
			} catch (InterruptedException e) {
				// An interrupt is only printed; control falls through to the mConnected check just
				// as after a timeout.
				e.printStackTrace();
			}
		} else {
			// Connection has not been reset. We can just use that one as.
			mConnected = ConnectionManager.isConnected(getActivity());
		}
		// Run customized background network activities if the device has a Network/3G connection
		return mConnected ? doCustomInBackground(params) : Integer.valueOf(-2);
	}
	
	/**
	 * Invoked after doInBackground. This method will remove the registred
	 * phonestate listener which is listening for changes in the device data
	 * connection.
	 * 
	 * @param taskStatus
	 * 
	 * @see doInBackground
	 * @see onCustomPostExecute
	 */
	@Override
	public final void onPostExecute(Object taskStatus) {
		// The subclass hook runs while the listener is still registered; unregistering with
		// LISTEN_NONE follows.
		this.onCustomPostExecute(taskStatus);
		if (mAndroidPhoneStateListener != null) {
			((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(mAndroidPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	/**
	 * Will get invoked when the task is cancelled.
	 */
	@Override
	public final void onCancelled() {
		// No subclass hook is called here; the listener is unregistered as in onPostExecute.
		Log.d(TAG,"onCancelled called");
		if (mAndroidPhoneStateListener != null) {
			((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(mAndroidPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	/**
	 * This method must be overriden by child-classes of
	 * NetworkAsyncTask. It defines the activity which will be called when this
	 * tasks is beeing setup on different platforms.
	 * 
	 * @return activity
	 */
	public abstract Activity getActivity();
	
	
	/**
	 * Created lazily in onPreExecute and unregistered, but not cleared, in onPostExecute or
	 * onCancelled.
	 */
	private AndroidPhoneStateListener mAndroidPhoneStateListener;

	/**
	 * Data activity changes are ignored.
	 */
	@Override
	public final void onDataActivity(int direction) {
	}
	
	/**
	 * Defines logic for what should happen when the phone 
	 * changes the data connection state.
	 * 
	 * Note that this method may get called from a anonymous
	 * thread.
	 * 
	 *  If this method get invoked, the boolean mConnected indicates
	 *  whether the device is conneted or not. mConnected = true 
	 *  means that the device is connected to a 3G/Network. mConnection = fals
	 *  means that the device is not connected to a 3G/Network.
	 *  
	 *  When the device gets connected, the thread waiting in
	 *  doInBackground is woken up.
	 **/
	@Override
	public final void onDataConnectionStateChanged(int state) {
		Log.d(TAG,"onDataConnectionStateChanged BEFORE state=" + state + ", connected=" + mConnected);
		
		// Only DATA_CONNECTED counts as connected; every other state sets the flag to false
		// without waking the waiting thread.
		if (state == TelephonyManager.DATA_CONNECTED) {
			mConnected = true;
			synchronized(mMonitor) {
				// Wakes the thread waiting in doInBackground; mConnected is set first so the woken
				// thread sees true.
				mMonitor.notifyAll();
			}
		} else {
			mConnected = false;	
		}
		
		Log.d(TAG,"onDataConnectionStateChanged AFTER state=" + state + ", connected=" + mConnected);
	}
}
