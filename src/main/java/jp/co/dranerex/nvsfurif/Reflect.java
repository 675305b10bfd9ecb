/*
 * Looks up MotionEvent's pointer methods once, in a static initializer, and calls them through
 * Method.invoke so the class still loads where they are absent. Callers should use the four
 * accessors only when getMultitouchType is not 0.
 */
package jp.co.dranerex.nvsfurif;

import android.os.Build;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * Reaches MotionEvent's multi-touch methods by reflection, since Android 1.6 does not have them,
 * and picks the touch mode that NVSGLSurfaceView switches on.
 */
class Reflect {
	private static Method mGetPointerCount;
	private static Method mGetPointerId;
	private static Method mGetX;
	private static Method mGetY;

	static {
		try {
			mGetPointerCount = MotionEvent.class.getMethod("getPointerCount");
			mGetPointerId = MotionEvent.class.getMethod("getPointerId", int.class);
			mGetX = MotionEvent.class.getMethod("getX", int.class);
			mGetY = MotionEvent.class.getMethod("getY", int.class);
		} catch (NoSuchMethodException e) {
			// Any missing method lands here, even after mGetPointerCount was found, and clearing
			// this one field is enough because getMultitouchType checks only it.
			mGetPointerCount = null;
		}
	}

	/**
	 * 0: single touch (no multi-touch methods), 1: multi-touch, 2: SO-01B (one pointer, a pinch
	 * from the touch size), 3: X06HT (a pinch from the fingers' distance around a fixed centre).
	 */
	public static int getMultitouchType() {
		if (mGetPointerCount == null) {
			return 0;
		}
		// Match is a case-insensitive substring of the model, e.g. "SO-01B" becomes "so-01b"; this
		// test runs before X06HT, so it wins if both match.
		if (Build.MODEL.toLowerCase().contains("so-01b")) {
			return 2;
		}
		if (Build.MODEL.toLowerCase().contains("x06ht")) {
			return 3;
		}
		return 1;
	}

	public static int getPointerCount(MotionEvent e) {
		// invoke returns a boxed Integer or Float, which the cast unboxes.
		return (Integer) invoke(mGetPointerCount, e);
	}

	public static int getPointerId(MotionEvent e, int index) {
		return (Integer) invoke(mGetPointerId, e, index);
	}

	public static float getX(MotionEvent e, int index) {
		return (Float) invoke(mGetX, e, index);
	}

	public static float getY(MotionEvent e, int index) {
		return (Float) invoke(mGetY, e, index);
	}

	private static Object invoke(Method method, MotionEvent e, Object... args) {
		try {
			return method.invoke(e, args);
		} catch (Exception ex) {
			// Reflection failures and exceptions from the called method become unchecked, so the
			// accessors declare none.
			throw new RuntimeException(ex);
		}
	}
}
