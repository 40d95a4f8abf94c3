/*
 * Checked exception for LibVLC failures that writes an Android error-level log entry every time it
 * is constructed.
 */
package vlc.android;

import android.util.Log;

public class LibVlcException extends Exception {
	private static final long serialVersionUID = -1909522348226924189L;
    private static final String TAG = "VLC exception";

	public LibVlcException() {
        // Only a fixed text is logged because there is no message; construction alone logs, even
        // if the exception is never thrown.
        Log.e(TAG, "Empty Error");
	}


	public LibVlcException(String detailMessage) {
		super(detailMessage);
        Log.e(TAG, "Detailed exception " + detailMessage);
	}


	public LibVlcException(Throwable throwable) {
		super(throwable);
        Log.e(TAG, "Throwable");
	}


	public LibVlcException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
        Log.e(TAG, "Super Throwable");
	}
	
}
