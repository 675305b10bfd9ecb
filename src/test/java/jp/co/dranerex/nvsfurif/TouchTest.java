/*
 * Feeds MotionEvents to NVSGLSurfaceView and checks the setTouchWork and setTouchWork2 lines the
 * engine prints. It covers each mode Reflect picks: plain multi-touch, single touch with the
 * reflection lookup removed, and the SO-01B and X06HT models, which are set through ShadowBuild
 * before the Device is built. In each expected line, a pointer's current position comes before its
 * previous one.
 */
package jp.co.dranerex.nvsfurif;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** What reaches the engine in each of the four touch modes that Reflect picks for the device. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
	private static MotionEvent two(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] xy = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		xy[0].x = x0;
		xy[0].y = y0;
		xy[1].x = x1;
		xy[1].y = y1;
		// Arguments are down time, event time, action, pointer count, ids, coordinates, meta
		// state, button state, x and y precision, device id, edge flags, source and flags.
		return MotionEvent.obtain(0, 0, action, 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void sent(Device d, String call) {
		// The trailing newline makes the whole call match, so a longer line that starts the same
		// way does not pass.
		assertTrue(call, d.engine().contains("nvsfuri: " + call + "\n"));
	}

	@Test
	public void multiTouchSendsBothPointersWithTheirPreviousPositions() {
		Device d = new Device();
		d.touch(MotionEvent.ACTION_DOWN, 10, 20);
		sent(d, "setTouchWork(0, 0, 10, 20, 10, 20)");
		d.view.onTouchEvent(two(MotionEvent.ACTION_POINTER_2_DOWN, 10, 20, 110, 220));
		d.view.onTouchEvent(two(MotionEvent.ACTION_MOVE, 0, 10, 120, 230));
		// Each pointer's previous position comes from the earlier event, e.g. pointer 0 moves from
		// (10,20) to (0,10).
		sent(d, "setTouchWork2(2, 4, 0, 10, 10, 20, 120, 230, 110, 220)");
		d.view.onTouchEvent(two(MotionEvent.ACTION_POINTER_2_UP, 0, 10, 130, 240));
		// After the second pointer lifts, a single-touch line reports the pointer at (130,240)
		// with its previous (120,230).
		sent(d, "setTouchWork(1, 2, 130, 240, 120, 230)");
	}

	@Test
	public void singleTouchWithoutMultiTouchMethods() {
		Device d = new Device();
		Method count = ReflectionHelpers.getStaticField(Reflect.class, "mGetPointerCount");
		// A null field makes getMultitouchType return 0. The finally block restores it because the
		// static field outlives this test.
		ReflectionHelpers.setStaticField(Reflect.class, "mGetPointerCount", null);
		try {
			d.touch(MotionEvent.ACTION_DOWN, 5, 6);
			d.touch(MotionEvent.ACTION_MOVE, 7, 8);
			d.touch(MotionEvent.ACTION_UP, 9, 10);
		} finally {
			ReflectionHelpers.setStaticField(Reflect.class, "mGetPointerCount", count);
		}
		// Each line pairs the event's position with the one before it, e.g. (7,8) after the down
		// at (5,6).
		sent(d, "setTouchWork(0, 1, 7, 8, 5, 6)");
		sent(d, "setTouchWork(0, 2, 9, 10, 7, 8)");
	}

	@Test
	public void so01bPinchFollowsTheTouchSize() {
		ShadowBuild.setModel("SO-01B");
		Device d = new Device();
		// Arguments are down time, event time, action, x, y, pressure and size. The size, 0.5
		// here, drives the pinch.
		d.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 300, 1, 0.5f, 0, 1, 1, 0, 0));
		sent(d, "setTouchWork2(2, 4, 214, 120, 214, 120, 640, 360, 640, 360)");
		d.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 300, 1, 0.25f, 0, 1, 1, 0, 0));
		// At size 0.25 the points move inward, but the centre stays at (427,240): (214+640)/2 and
		// (321+533)/2 both give 427.
		sent(d, "setTouchWork2(2, 4, 321, 180, 214, 120, 533, 300, 640, 360)");
		d.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 310, 1, 0, 0, 1, 1, 0, 0));
		sent(d, "setTouchWork(1, 2, 300, 310, 300, 310)");
	}

	@Test
	public void x06htPinchBecomesPointsAroundAFixedCentre() {
		ShadowBuild.setModel("X06HT");
		Device d = new Device();
		d.view.onTouchEvent(two(MotionEvent.ACTION_MOVE, 0, 0, 200, 0));
		d.view.onTouchEvent(two(MotionEvent.ACTION_MOVE, 0, 0, 300, 0));
		// The points sit around the fixed centre (240,427). Their spread on each axis follows the
		// fingers' distance: 200 before, as 140 to 340, and 300 now, as 90 to 390.
		sent(d, "setTouchWork2(2, 4, 90, 277, 140, 327, 390, 577, 340, 527)");
	}
}
