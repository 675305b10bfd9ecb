/*
 * Gets the launcher intent from the package manager and builds that activity with Robolectric. It
 * then takes the GL view from the content frame and calls its renderer's created, changed and draw
 * hooks once, in that order. Finally it drains the main looper and prints the decor view tree.
 */
package jp.co.dranerex.nvsfurif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: launches the manifest's launcher activity, makes the GL
 * thread's first calls that Robolectric can't, and prints what the window holds. The engine's
 * lines ("nvsfuri: ...") are printed by the engine itself.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// getLaunchIntentForPackage gives null when the manifest has no launcher activity, and the
		// next line would then throw NullPointerException.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		System.out.println("launcher: " + launch.getComponent().getClassName());
		// Class.forName does not check that the class is an Activity, so this cast is unchecked;
		// that is why the method suppresses the warning.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() runs create, start, resume and visible, so the content view exists before it is
		// read.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// This relies on the first content child being NVSGLSurfaceView; any other view makes the
		// cast throw and the test fails.
		NVSGLSurfaceView glView = (NVSGLSurfaceView) content.getChildAt(0);
		// The GL10 and EGLConfig are passed as null, so these calls work only while the renderer
		// does not use them.
		glView.mRenderer.onSurfaceCreated(null, null);
		glView.mRenderer.onSurfaceChanged(null, content.getWidth(), content.getHeight());
		glView.mRenderer.onDrawFrame(null);
		// Runs what the calls above posted to the main looper, so their effects show in the
		// printout.
		shadowOf(Looper.getMainLooper()).idle();
		print(activity.getWindow().getDecorView(), "");
	}

	/**
	 * Walks the tree depth first and indents two spaces per level; "(hidden)" marks both INVISIBLE
	 * and GONE.
	 */
	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
