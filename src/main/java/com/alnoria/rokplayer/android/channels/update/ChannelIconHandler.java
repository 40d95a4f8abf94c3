/*
 * Forwards file-grabber progress callbacks into this Handler's message queue as bare message
 * codes, so the Looper the handler is bound to receives them in call order. Every callback logs
 * its arguments and then sends an empty message, so the id and filename never reach the queue.
 */
package com.alnoria.rokplayer.android.channels.update;

import android.os.Handler;
import android.util.Log;

import com.alnoria.rokplayer.util.filegrabber.FileGrabberListener;

public class ChannelIconHandler extends Handler implements FileGrabberListener {
	
	private static final String TAG = "ChannelIconHandler";
	
	/**
	 * These are the message what codes, one per callback. Receivers tell the events apart only by
	 * these values, 0 to 5.
	 */
	public static final int GRABBING_ICONS_STARTED = 0;
	public static final int GRABBING_ICONS_PAUSED = 1;
	public static final int GRABBING_ICONS_STOPPED = 2;
	public static final int GRABBING_ICONS_COMPLETE = 3;
	public static final int GRABBING_ICONS_COMPLETE_WITH_ERRORS = 4;
	public static final int ICON_AVAILABLE = 5;
	
	@Override
	public void onFileAvailable(int id, String filename) {
		Log.d(TAG, "onFileAvailable called: id=" + id + ", filename=" + filename);
		// One ICON_AVAILABLE message is sent per call, so a receiver counting these messages
		// counts the files reported.
		sendEmptyMessage(ICON_AVAILABLE);
	}

	@Override
	public void onFileGrabbingStarted() {
		Log.d(TAG, "onFileGrabbingStarted called");
		sendEmptyMessage(GRABBING_ICONS_STARTED);
	}

	@Override
	public void onFileGrabbingPaused(int id, String filename) {
		Log.d(TAG, "onFileGrabbingPaused called: id=" + id + ", filename=" + filename);
		sendEmptyMessage(GRABBING_ICONS_PAUSED);
	}

	@Override
	public void onFileGrabbingComplete() {
		Log.d(TAG, "onFileGrabbingComplete called");
		sendEmptyMessage(GRABBING_ICONS_COMPLETE);
	}

	@Override
	public void onFileGrabbingCompleteWithErrors() {
		Log.d(TAG, "onFileGrabbingCompleteWithErrors called");
		sendEmptyMessage(GRABBING_ICONS_COMPLETE_WITH_ERRORS);
	}

	@Override
	public void onFileGrabbingStopped(int id, String filename) {
		Log.d(TAG, "onFileGrabbingStopped called: id=" + id + ", filename=" + filename);
		sendEmptyMessage(GRABBING_ICONS_STOPPED);
	}
}
