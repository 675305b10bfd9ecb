/*
 * Unit checks of Methods away from a running game. They cover the alert gate that drops repeated
 * messages, model detection from Build.MODEL and Build.VERSION.RELEASE, and photo decoding into
 * the engine.
 */
package jp.co.dranerex.nvsfurif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MethodsTest {
	@Test
	public void alertIsSentForANewTypeOrAfterAnAnswerOnly() {
		final List<Integer> sent = new ArrayList<Integer>();
		Methods methods = new Methods(RuntimeEnvironment.getApplication());
		// Records each msg.what in place of showing dialogs.
		methods.setMainHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				sent.add(msg.what);
			}
		});
		methods.alert_message(NVSActivity.SHOW_GALLERY);
		// An unanswered alert of the same type is dropped, and a new type is sent. Setting
		// alert_result, as an answer would, lets the same type through again, so the list is
		// GALLERY, MARKET, MARKET.
		methods.alert_message(NVSActivity.SHOW_GALLERY);
		methods.alert_message(NVSActivity.SHOW_MARKET);
		methods.alert_result = 0;
		methods.alert_message(NVSActivity.SHOW_MARKET);
		Device.idle();
		assertEquals(List.of(NVSActivity.SHOW_GALLERY, NVSActivity.SHOW_MARKET, NVSActivity.SHOW_MARKET), sent);
		// After the last send, the result reads −1 again.
		assertEquals(-1, methods.getAlertResult());
	}

	@Test
	public void modelIsDetectedFromBuildModelAndRelease() {
		// Each row is model, release and expected mModel; SO-01B maps differently on 1.6 and 2.1.
		String[][] models = {{"SO-01B", "1.6", "1"}, {"SO-01B", "2.1", "2"}, {"IS03", "2.1", "3"},
				{"SH-10B", "2.1", "3"}, {"SC-01C", "2.2", "4"}, {"X06HT", "2.2", "5"}, {"Nexus One", "1.6", "0"}};
		for (String[] model : models) {
			ShadowBuild.setModel(model[0]);
			ShadowBuild.setVersionRelease(model[1]);
			assertEquals(model[0], Integer.parseInt(model[2]), new Methods(RuntimeEnvironment.getApplication()).mModel);
		}
	}

	@Test
	public void nonJpegPhotoIsDecodedAtMost1024ASide() throws Exception {
		Device d = new Device();
		// A PNG takes the non-JPEG path. 3000x2000 halved once is 1500, still over 1024, and
		// halved again gives the expected 750 x 500.
		File png = Device.picture(3000, 2000, Bitmap.CompressFormat.PNG, File.createTempFile("photo", ".png"));
		assertTrue(d.methods.loadImage(Uri.fromFile(png)));
		assertTrue(d.engine().contains("storePhotoImage(750 x 500)"));
		// A missing file makes loadImage return false.
		assertFalse(d.methods.loadImage(Uri.fromFile(new File(png.getPath() + ".missing"))));
	}
}
