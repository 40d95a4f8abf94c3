/*
 * Logger over android.util.Log, handed to code that is not tied to Android such as the file
 * grabber. Fatal messages go to the error level.
 */
package com.alnoria.rokplayer.android.util;

import android.util.Log;

import com.alnoria.rokplayer.util.log.Logger;

/**
 * Holds no fields, so one instance can be shared; each method passes its tag and message unchanged
 * to the android.util.Log call of the matching level.
 */
public class LogUtil implements Logger {

	public void logDebug(String _tag, String _message) {
		Log.d(_tag, _message);
	}

	public void logInfo(String _tag, String _message) {
		Log.i(_tag, _message);
	}

	public void logWarn(String _tag, String _message) {
		Log.w(_tag, _message);
	}

	public void logError(String _tag, String _message) {
		Log.e(_tag, _message);
	}

	public void logVerbose(String _tag, String _message) {
		Log.v(_tag, _message);
	}

	/**
	 * Written with Log.e, so in logcat a fatal message has error priority and cannot be told apart
	 * from logError output by level alone.
	 */
	public void logFatal(String _tag, String _message) {
		Log.e(_tag, _message);
	}

	/**
	 * The overloads taking a Throwable hand it to Log, which appends its stack trace after the
	 * message.
	 */
	public void logDebug(String _tag, String _message, Throwable _exception) {
		Log.d(_tag, _message, _exception);
	}

	public void logInfo(String _tag, String _message, Throwable _exception) {
		Log.i(_tag, _message, _exception);
	}

	public void logWarn(String _tag, String _message, Throwable _exception) {
		Log.w(_tag, _message, _exception);
	}

	public void logError(String _tag, String _message, Throwable _exception) {
		Log.e(_tag, _message, _exception);
	}

	public void logVerbose(String _tag, String _message, Throwable _exception) {
		Log.v(_tag, _message, _exception);
	}

	/**
	 * Like the two-argument logFatal, this goes to the error level.
	 */
	public void logFatal(String _tag, String _message, Throwable _exception) {
		Log.e(_tag, _message, _exception);
	}
}
