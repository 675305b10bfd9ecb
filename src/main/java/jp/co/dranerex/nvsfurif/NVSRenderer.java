/*
 * Drives the native engine from GLSurfaceView's renderer callbacks. The constructor initializes
 * native code with the display size, a Methods object and the location of the raw archive
 * resource. After that, each surface creation resumes native state and resets touch handling, each
 * size change resizes, and each frame renders, all on the GL thread.
 */
package jp.co.dranerex.nvsfurif;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.WindowManager;

import java.io.FileDescriptor;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class NVSRenderer implements GLSurfaceView.Renderer {
	public Methods methods;

	public NVSRenderer(Context context) {
		super();
		Display disp = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		methods = new Methods(context);

		// openRawResourceFd gives a file descriptor plus the archive's offset and length within
		// it, so native code can read it in place; a null result skips nativeInit.
		AssetFileDescriptor RawAssetsDescriptor = context.getResources().openRawResourceFd(R.raw.archive);
		if (null != RawAssetsDescriptor) {
			FileDescriptor  fd  = RawAssetsDescriptor.getFileDescriptor ();
			long			off = RawAssetsDescriptor.getStartOffset ();
			long			len = RawAssetsDescriptor.getLength	     ();
			nativeInit(methods, disp.getWidth(), disp.getHeight(), fd, off, len);
		}
		
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new surface comes with a new GL context, so native code resumes using the scene value
		// held in methods before touch state is reset.
		nativeResume(methods, methods.mScene);
		NVSGLSurfaceView.setTouchResume();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeResize(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		nativeRender(methods);
	}

	private static native void nativeInit(Methods methods, int nDispWidth, int nDispHeight, FileDescriptor fd, long offset, long length);
	private static native void nativeSurfaceLost();
	private static native void nativeResume(Methods methods, int type);
	private static native void nativeResize(int width, int height);
	private static native void nativeRender(Methods methods);
}
