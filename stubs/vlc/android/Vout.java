/*
 * Stand-in for the native VLC video output: a GLSurfaceView renderer that draws nothing. The real
 * one renders the decoded frames, which no library here can do.
 */
package vlc.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Vout implements GLSurfaceView.Renderer {

	public Vout(Context context) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
