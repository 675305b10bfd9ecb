/*
 * Test harness that builds NVSActivity under Robolectric and drives its renderer by hand. attach
 * calls onSurfaceCreated, onSurfaceChanged at 320x1300 and one frame; tests then call frame after
 * taps and answers so another draw runs. A static hook on System.out copies everything the engine
 * prints into printed, which engine returns for assertions. MediaStore is registered under the
 * "media" authority, so picks and saves go through its rows; these are static and cleared for each
 * new Device.
 */
package jp.co.dranerex.nvsfurif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the device for NVSActivity: the GL thread's calls, taps on the engine's bands (a 1300 px
 * high surface, so band = y / 100), the SD card, a media store and the answers of started
 * activities. Collects what the engine prints.
 */
class Device {
	/**
	 * Static and shared by all Devices; the constructor resets it, so engine covers only output
	 * since the latest Device.
	 */
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static {
		final PrintStream out = System.out;
		// Each byte goes both to the real stdout and to printed; the PrintStream flushes
		// automatically.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				printed.write(b);
			}
		}, true));
	}

	ActivityController<NVSActivity> controller;
	NVSActivity activity;
	NVSGLSurfaceView view;
	Methods methods;

	Device() {
		printed.reset();
		// Cleared so row ids start again at 1 in every test.
		MediaStore.rows.clear();
		Robolectric.setupContentProvider(MediaStore.class, "media");
		controller = Robolectric.buildActivity(NVSActivity.class).setup();
		attach();
	}

	/**
	 * Kept apart from the constructor so a test can call it again after controller.recreate to
	 * pick up the new activity, view and Methods.
	 */
	void attach() {
		activity = controller.get();
		// The GL view is the first child of the content frame.
		view = (NVSGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		methods = view.mRenderer.methods;
		view.mRenderer.onSurfaceCreated(null, null);
		// Height 1300 gives 13 bands of 100 px; tap(3) touches y = 350, the middle of band 3.
		view.mRenderer.onSurfaceChanged(null, 320, 1300);
		frame();
	}

	String engine() {
		return printed.toString();
	}

	void frame() {
		view.mRenderer.onDrawFrame(null);
		idle();
	}

	static void idle() {
		// Runs the work posted to the main looper, such as handler messages, dialogs and toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(int action, float x, float y) {
		// Arguments are down time, event time, action, x, y and meta state.
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void tap(int band) {
		touch(MotionEvent.ACTION_DOWN, 10, band * 100 + 50);
		touch(MotionEvent.ACTION_UP, 10, band * 100 + 50);
		idle();
	}

	Intent started() {
		// Pops the oldest started intent, so each call consumes one.
		return shadowOf(activity).getNextStartedActivity();
	}

	void answer(Intent request, int result, Intent data) {
		shadowOf(activity).receiveResult(request, result, data);
		idle();
	}

	/** A photo from the gallery: a JPEG in the media store, picked and loaded by the engine. */
	void pickPhoto() throws IOException {
		tap(NVSActivity.SHOW_GALLERY);
		// The answer carries the content URI of the new row, as a gallery would.
		answer(started(), Activity.RESULT_OK, new Intent().setData(MediaStore.add(jpeg(64, 48))));
		frame();
	}

	/** A save from the band of SHOW_SAVING_WAIT, SEND_MAIL or SHOW_TWITTER, with room on the SD card. */
	void save(int band) {
		// 100000 free blocks is far above the space limit NVSActivityTest probes at 2560.
		sdCard(Environment.MEDIA_MOUNTED, 100000);
		tap(band);
		frame();
	}

	static void sdCard(String state, int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(state);
		// Total blocks, then free and available blocks, both set to the same count.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
	}

	static File picture(int width, int height, Bitmap.CompressFormat format, File file) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// A blank ARGB bitmap at quality 90; only the size and format matter to the engine.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
		}
		return file;
	}

	static File jpeg(int width, int height) throws IOException {
		return picture(width, height, Bitmap.CompressFormat.JPEG, File.createTempFile("photo", ".jpg"));
	}

	/** A media store of images: _id and _data; inserts add rows. */
	public static class MediaStore extends ContentProvider {
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		static Uri add(File file) {
			ContentValues values = new ContentValues();
			values.put("_data", file.getPath());
			rows.add(values);
			// Ids are 1-based: the first add gives …/1, matching how query numbers rows.
			return ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
			String last = uri.getLastPathSegment();
			for (int i = 0; i < rows.size(); i++) {
				// A last segment that is not a number (the table URI) returns every row; ".../2"
				// returns only rows[1], and ".../99" an empty cursor.
				if (!last.matches("\\d+") || Integer.parseInt(last) == i + 1) {
					cursor.addRow(new Object[] {i + 1, rows.get(i).getAsString("_data")});
				}
			}
			return cursor;
		}

		/** The media scan that Android makes of a camera's output file. */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(path)));
			return out;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Unlike add, the returned URI is built on the URI given to insert.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
