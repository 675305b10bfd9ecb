/*
 * Checks InfoActivity's about screen: how its 480x800 layout is scaled onto the 320x470 display,
 * the text and page it shows, and the license dialog. The AbsoluteLayout's children are read by
 * index: 0 the base, 1 close, 2 license, 3 the text, 4 the web view. The dialog may be open only
 * once at a time, and may be opened again after OK or back closes it.
 */
package jp.co.dranerex.nvsfurif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	/**
	 * Down then up at (1,1), inside the view, so its click listener fires.
	 */
	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void aboutShowsVersionLicenseOnceAndCloses() {
		InfoActivity info = Robolectric.setupActivity(InfoActivity.class);
		AbsoluteLayout layout = (AbsoluteLayout) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		// 320x470 display: the 480x800 grid scales by 470/800 and is centred across
		AbsoluteLayout.LayoutParams base = (AbsoluteLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
		// 480 × 470 / 800 = 282.0, so the width is 282.
		assertEquals((int) (480 * 470 / 800f), base.width);
		// In integer math 480 × 470 / 800 = 282, and (320 − 282) / 2 = 19.
		assertEquals((320 - 480 * 470 / 800) / 2, base.x);
		assertTrue(((TextView) layout.getChildAt(3)).getText().toString().endsWith("FREE\nVer 1.0"));
		assertEquals("http://www.app-info.example/about/android.html", shadowOf((WebView) layout.getChildAt(4)).getLastLoadedUrl());

		View close = layout.getChildAt(1), license = layout.getChildAt(2);
		tap(license);
		// A second tap while the dialog is open must not show another, so the count stays at 1.
		tap(license);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Apache License, Version 2.0"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dismissal run before the next tap, which must then open a second dialog.
		shadowOf(Looper.getMainLooper()).idle();
		tap(license);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		// the back key closes it as well, and the button opens it again
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		tap(license);
		assertEquals(3, ShadowDialog.getShownDialogs().size());

		tap(close);
		assertTrue(info.isFinishing());
	}
}
