/*
 * Passes the Android surface to a LibVLC instance once the holder reports it created, and logs
 * creation and destruction.
 */
package vlc.android;

import android.util.Log;
import android.view.SurfaceHolder;

public class SurfaceCallback implements SurfaceHolder.Callback {

    private static final String TAG = "VLC lib surface callback";

    private LibVLC libvlc;
    public SurfaceCallback( LibVLC libvlc )
    {
    this.libvlc = libvlc;
    }

    @Override 
    public void surfaceChanged(SurfaceHolder holder, int format, int width, 
      int height) { 
    }

    @Override 
    public void surfaceCreated(SurfaceHolder holder) 
    {
    	// Hands the new surface to libvlc, but surfaceDestroyed only logs and never clears it.
    	libvlc.setSurface(holder.getSurface());
        Log.i(TAG, "OPENGL Surface created");
    }

    @Override 
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        Log.i(TAG, "OPENGL Surface destroyed");
    } 
}
