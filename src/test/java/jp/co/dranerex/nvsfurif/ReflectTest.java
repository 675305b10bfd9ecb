package jp.co.dranerex.nvsfurif;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReflectTest {
	@Test
	public void modeFollowsModelAndMultiTouchMethods() {
		assertEquals(1, Reflect.getMultitouchType());
		ShadowBuild.setModel("SO-01B");
		assertEquals(2, Reflect.getMultitouchType());
		ShadowBuild.setModel("X06HT");
		assertEquals(3, Reflect.getMultitouchType());
		// Android 1.6: MotionEvent has no multi-touch methods
		Method count = ReflectionHelpers.getStaticField(Reflect.class, "mGetPointerCount");
		ReflectionHelpers.setStaticField(Reflect.class, "mGetPointerCount", null);
		try {
			assertEquals(0, Reflect.getMultitouchType());
		} finally {
			ReflectionHelpers.setStaticField(Reflect.class, "mGetPointerCount", count);
		}
	}

}
