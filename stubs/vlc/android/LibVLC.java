/*
 * Stand-in for the native LibVLC player, which can't be had here: it decodes no media. It checks
 * the URL it is given and reports buffering rising to 1.0 to the activity, from a background
 * thread, as the native library does while it reads a stream.
 */
package vlc.android;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import java.net.URI;
import java.net.URISyntaxException;

public class LibVLC {

	private static final String TAG = "LibVLC";

	private static LibVLC sInstance;

	private BufUpdateEvent bufUpdateEvent;

	private Surface surface;

	private volatile boolean destroyed = false;

	/**
	 * Returns the one instance, bound to the newest activity, and registers a SurfaceCallback on
	 * the view's holder so the surface reaches setSurface.
	 */
	public static synchronized LibVLC getInstance(Activity activity, GLSurfaceView view, Vout vout) {
		if (sInstance == null) {
			sInstance = new LibVLC();
		}
		sInstance.bufUpdateEvent = (activity instanceof BufUpdateEvent) ? (BufUpdateEvent) activity : null;
		view.getHolder().addCallback(new SurfaceCallback(sInstance));
		return sInstance;
	}

	public void init() throws LibVlcException {
		destroyed = false;
	}

	/**
	 * An empty or malformed URL, or one with no scheme, gives LibVlcException.
	 */
	public void readMedia(String url) throws LibVlcException {
		try {
			if (url == null || url.length() == 0 || new URI(url).getScheme() == null) {
				throw new LibVlcException("Invalid media location: " + url);
			}
		} catch (URISyntaxException e) {
			throw new LibVlcException("Invalid media location: " + url, e);
		}
		Log.d(TAG, "readMedia: " + url);
		final BufUpdateEvent listener = bufUpdateEvent;
		new Thread(new Runnable() {
			public void run() {
				for (int step = 1; step <= 4 && !destroyed; step++) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
					if (listener != null && !destroyed) {
						listener.bufUpdateEvent(step / 4.0f);
					}
				}
			}
		}).start();
	}

	public void setSurface(Surface surface) {
		this.surface = surface;
	}

	public void destroy() {
		destroyed = true;
		surface = null;
	}
}
