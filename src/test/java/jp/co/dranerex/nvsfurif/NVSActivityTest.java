/*
 * Drives NVSActivity end to end through Device. Each test taps an engine band, answers the
 * activity that was started, runs a frame, and reads what the engine printed or what is on screen.
 * It covers start-up and pause, shaking, gallery and camera photos (with the per-model camera
 * paths), saving with its card and space checks, mail, the market, the exit question and
 * recreation. fade reads the height of the content's second child, the layer that covers the
 * screen while a save runs.
 */
package jp.co.dranerex.nvsfurif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.ads.AdView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NVSActivityTest {
	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static AlertDialog dialog(int message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks the message first, so a different dialog fails here instead of on a later button.
		assertEquals(text(message), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the click run.
		Device.idle();
	}

	private static boolean back(Device d) {
		// Returns whether the down event was consumed; the up event completes the key press.
		boolean handled = d.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return handled;
	}

	private static int fade(Device d) {
		return ((ViewGroup) d.activity.findViewById(android.R.id.content)).getChildAt(1).getLayoutParams().height;
	}

	@Test
	public void startShowsGameFadeLayerAndAdAndPushesDataOnFinish() {
		Device d = new Device();
		ViewGroup content = d.activity.findViewById(android.R.id.content);
		// The fade layer starts collapsed to height 0.
		assertEquals(0, fade(d));
		// The content's third child holds the ad view.
		assertTrue(((ViewGroup) content.getChildAt(2)).getChildAt(0) instanceof AdView);
		assertTrue((d.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(d.engine().contains("nvsfuri: nativeInit(320, 470, archive 75 bytes"));
		// Pauses without finishing must not push storage data; only the pause after finish does.
		d.controller.pause().resume().pause();
		assertFalse(d.engine().contains("pushStorageData"));
		d.controller.resume();
		d.activity.finish();
		d.controller.pause();
		assertTrue(d.engine().contains("nvsfuri: pushStorageData()"));
	}

	@Test
	public void shakePastThresholdReachesEngineAtMostEvery500ms() throws Exception {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).addSensor(accelerometer);
		Device d = new Device();
		// filtered: 7.5 leaves 6.75 past the gravity estimate, under 7; 20 leaves 17.3
		float[][] shakes = {{7.5f, 0, 0}, {20, 0, 0}, {20, 0, 0}};
		for (float[] values : shakes) {
			shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
		}
		// Split length minus one counts occurrences. Only the first 20 reaches the engine: 7.5
		// stays under the threshold, and the second 20 falls inside the 500 ms wait.
		assertEquals(1, d.engine().split("updateFaceParts").length - 1);
		// Sleeps past the 500 ms wait, so the next shake is accepted again.
		Thread.sleep(510);
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, shakes[1]).build());
		assertTrue(d.engine().contains("shake 2"));
	}

	@Test
	public void galleryPickResolvesContentUriAndLoadsPhoto() throws Exception {
		Device d = new Device();
		d.tap(NVSActivity.SHOW_GALLERY);
		Intent pick = d.started();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		File photo = Device.jpeg(64, 48);
		d.answer(pick, Activity.RESULT_OK, new Intent().setData(Device.MediaStore.add(photo)));
		// The content URI is resolved through the row's _data into a file URI.
		assertEquals("file:///" + photo.getPath(), d.methods.mImageUri.toString());
		assertEquals(text(R.string.label_load_photo), ShadowToast.getTextOfLatestToast());
		d.frame();
		assertTrue(d.engine().contains("readExifStoreData(" + photo.length() + " bytes) = 1 (64 x 48)"));
		// Scene 2 follows a loaded photo.
		assertEquals(2, Methods.getScene2());
	}

	@Test
	public void galleryLoadErrorShowsToastAndEngineBackToTitle() throws Exception {
		Device d = new Device();
		d.tap(NVSActivity.SHOW_GALLERY);
		File notImage = File.createTempFile("photo", ".txt");
		// A text file cannot be decoded, so the engine shows the load-failed toast and returns to
		// scene 0.
		d.answer(d.started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notImage)));
		d.frame();
		assertEquals(text(R.string.label_load_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Methods.getScene2());

		// a content URI that the media store has no file path for is kept as it is
		d.tap(NVSActivity.SHOW_GALLERY);
		// Id 99 is in no row, so the query is empty and the URI is kept unresolved.
		Uri unknown = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99");
		d.answer(d.started(), Activity.RESULT_OK, new Intent().setData(unknown));
		assertEquals(unknown, d.methods.mImageUri);
	}

	@Test
	public void cameraWritesToSdCardAndRegistersTheFile() throws Exception {
		Device d = new Device();
		d.tap(NVSActivity.TAKE_PHOTO);
		Intent capture = d.started();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertTrue(capture.hasExtra(MediaStore.EXTRA_OUTPUT));
		Uri output = d.methods.mWriteImageUri;
		// The camera is told to write into the shakinchange folder on external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "shakinchange").getPath(), new File(output.getPath()).getParent());
		// Writes the picture in place of the camera, before the result arrives.
		Device.picture(40, 30, Bitmap.CompressFormat.JPEG, new File(output.getPath()));
		d.answer(capture, Activity.RESULT_OK, null);
		ContentValues inserted = Device.MediaStore.rows.get(1);
		assertEquals(output.getPath(), inserted.getAsString(MediaStore.Images.Media.DATA));
		assertEquals(new File(output.getPath()).length(), (long) inserted.getAsLong(MediaStore.Images.Media.SIZE));
		d.frame();
		assertEquals(2, Methods.getScene2());
	}

	@Test
	public void xperia16CameraReturnsBitmapScaledTo1024() {
		// With this model and release, the camera is asked for a bitmap in the result through
		// return-data, not for a file.
		ShadowBuild.setModel("SO-01B");
		ShadowBuild.setVersionRelease("1.6");
		Device d = new Device();
		d.tap(NVSActivity.TAKE_PHOTO);
		Intent capture = d.started();
		assertTrue(capture.getBooleanExtra("return-data", false));
		d.answer(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888)));
		d.frame();
		// 2000x1500 scaled to a longer side of 1024 gives 1500 × 1024 / 2000 = 768.
		assertTrue(d.engine().contains("storePhotoImage(1024 x 768)"));
		assertEquals(2, Methods.getScene2());
	}

	@Test
	public void galaxyCameraFindsTheNewPictureInTheMediaStore() throws Exception {
		// For this model, the capture intent carries no extras, and the picture is found as the
		// newest media store row.
		ShadowBuild.setModel("SC-02B");
		Device d = new Device();
		// The row added before the tap stands for an older picture; the one added after is the new
		// picture.
		Device.MediaStore.add(Device.jpeg(8, 8));
		d.tap(NVSActivity.TAKE_PHOTO);
		Intent capture = d.started();
		assertNull(capture.getExtras());
		File taken = Device.jpeg(32, 24);
		Device.MediaStore.add(taken);
		d.answer(capture, Activity.RESULT_OK, null);
		assertEquals("file:///" + taken.getPath(), d.methods.mImageUri.toString());
		d.frame();
		assertTrue(d.engine().contains("(32 x 24)"));

		// the camera answers OK but took no picture: the last one is not loaded again
		d.tap(NVSActivity.TAKE_PHOTO);
		d.answer(d.started(), Activity.RESULT_OK, null);
		d.frame();
		// A second OK with no new row must not load the 32 x 24 picture again, so it appears once.
		assertEquals(d.engine().indexOf("(32 x 24)"), d.engine().lastIndexOf("(32 x 24)"));
	}

	@Test
	public void saveChecksCardAndSpaceThenWritesJpegAndMediaStoreRow() throws Exception {
		Device d = new Device();
		d.pickPhoto();
		// An unmounted card fails before any space check.
		Device.sdCard(Environment.MEDIA_UNMOUNTED, 100000);
		d.tap(NVSActivity.SHOW_SAVING_WAIT);
		d.frame();
		ok(dialog(R.string.label_save_failed));
		// 10 MB is 2560 blocks of 4 KB: the space must be more than that
		Device.sdCard(Environment.MEDIA_MOUNTED, 2560);
		d.tap(NVSActivity.SHOW_SAVING_WAIT);
		d.frame();
		ok(dialog(R.string.label_storage_free));
		assertEquals(0, fade(d));
		// 2561 blocks passes. The fade layer then covers the screen while the save waits for the
		// next frame.
		Device.sdCard(Environment.MEDIA_MOUNTED, 2561);
		d.tap(NVSActivity.SHOW_SAVING_WAIT);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fade(d));
		// Back during the save reports not handled and does not finish the activity.
		assertFalse(back(d));
		assertFalse(d.activity.isFinishing());
		d.frame();
		File saved = new File(d.methods.mWriteImageUri.getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "shakinchange"), saved.getParentFile());
		assertTrue(saved.length() > 0);
		// Row 0 is the picked photo, so the saved JPEG's row is index 1.
		assertEquals(saved.getPath(), Device.MediaStore.rows.get(1).getAsString("_data"));
		// After the frame, the save dialog shows and the fade layer is collapsed again.
		dialog(R.string.label_save);
		assertEquals(0, fade(d));
	}

	@Test
	public void mailSendsSavedPictureAndResultClearsIt() throws Exception {
		Device d = new Device();
		d.pickPhoto();
		d.save(NVSActivity.SEND_MAIL);
		Intent chooser = d.started();
		// The send intent is wrapped in a chooser and found under EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(d.methods.mWriteImageUri, mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(text(R.string.label_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		d.answer(chooser, Activity.RESULT_OK, null);
		// The result of the chooser clears the saved file's URI.
		assertNull(d.methods.mWriteImageUri);
	}

	@Test
	public void marketAsksThenOpensMarketOrToastsWhenNotFound() {
		Device d = new Device();
		d.tap(NVSActivity.SHOW_MARKET);
		ok(dialog(R.string.label_market));
		assertEquals("market://details?id=jp.co.dranerex.nvsfuri", d.started().getDataString());
		d.frame();
		// From here, starting an intent with no matching activity throws, so the second attempt
		// ends in the not-found toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		d.tap(NVSActivity.SHOW_MARKET);
		ok(dialog(R.string.label_market));
		assertEquals(text(R.string.label_not_found_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitQuestionDropsPhotoAndBackAsksOnlyPastFirstScenes() throws Exception {
		Device d = new Device();
		d.pickPhoto();
		// Past the first scenes, back asks the question instead of finishing; the negative button
		// keeps the game.
		assertFalse(back(d));
		dialog(R.string.label_are_you_sure).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		d.tap(NVSActivity.SHOW_EXIT_ALERT);
		ok(dialog(R.string.label_exit));
		d.frame();
		// Confirming exit drops the photo and returns to scene 0, where back finishes at once.
		assertEquals(0, Methods.getScene2());
		back(d);
		assertTrue(d.activity.isFinishing());
	}

	@Test
	public void sceneAndPhotoUrisSurviveRecreation() throws Exception {
		Device d = new Device();
		d.pickPhoto();
		Uri photo = d.methods.mImageUri;
		// Set by hand, so the test proves that a write URI also survives recreation.
		d.methods.mWriteImageUri = Uri.parse("file:///sdcard/shakinchange/1.jpg");
		d.controller.recreate();
		// Fetches the new activity and replays the surface calls on its renderer.
		d.attach();
		assertEquals(photo, d.methods.mImageUri);
		assertEquals("file:///sdcard/shakinchange/1.jpg", d.methods.mWriteImageUri.toString());
		assertEquals(2, Methods.getScene2());
		// The photo is read twice: once when picked and once after recreation.
		assertEquals(2, d.engine().split("readExifStoreData").length - 1);
	}
}
