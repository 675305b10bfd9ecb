/*
 * Runs the Twitter login and posting flow against a local TwitterServer, whose address the
 * nvsfurif.twitter system property carries; it is set before each test and cleared after. login
 * plays OAuthActivity by hand and hands its result back to TwitterActivity. It waits for the
 * authorization URL, downloads the page and follows the allow or deny link through the WebView
 * client. The access token and screen name land in the "token" shared preferences, which some
 * tests fill directly to skip the login. Buttons are found by id: 1 posts, 2 cancels, 3 logs in.
 */
package jp.co.dranerex.nvsfurif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import twitter.TwitterServer;

/** Twitter login and posting against the stand-in server of stubs/twitter. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	private TwitterServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server pick a free port, read back through port(); "shaker" is the
		// screen name the tests expect back.
		server = new TwitterServer(0, "shaker");
		System.setProperty("nvsfurif.twitter", "http://127.0.0.1:" + server.port());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("nvsfurif.twitter");
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Each round sleeps 10 ms and advances the main looper by 10 ms, so background tasks can
		// finish and their callbacks run. It fails after about 1000 rounds.
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i > 1000) fail("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("token", Context.MODE_PRIVATE);
	}

	private static Button button(Activity twitter, int id) {
		return twitter.findViewById(id);
	}

	private static ActivityController<TwitterActivity> open(String mediaFile) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class);
		return Robolectric.buildActivity(TwitterActivity.class, mediaFile == null ? intent : intent.putExtra("media_file", mediaFile)).setup();
	}

	/** Logs in through OAuthActivity, playing the WebView: the page's Allow or Deny link goes to its client. */
	private static void login(TwitterActivity twitter, String link) throws Exception {
		button(twitter, 3).performClick();
		// This is the request TwitterActivity started for a result, which OAuthActivity is built
		// from.
		Intent request = shadowOf(twitter).getNextStartedActivityForResult().intent;
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, request).setup().get();
		WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		// Waits until the first OAuthTask has loaded the authorization URL.
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The page is fetched here over HTTP to find the link the user would press.
		String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher href = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(page, href.find());
		// The href is HTML-escaped, so &amp; becomes & before the client sees it; true shows the
		// callback was caught.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href.group(1).replace("&amp;", "&")));
		await(oauth::isFinishing);
		// Delivers OAuthActivity's code and data to TwitterActivity, as the system would.
		shadowOf(twitter).receiveResult(request, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
	}

	private static AlertDialog post(TwitterActivity twitter) throws Exception {
		button(twitter, 1).performClick();
		// The progress dialog stays up while the post runs; the next dialog is the outcome.
		await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void twitterBandSavesThenLoginPostsPictureWithStatus() throws Exception {
		Device d = new Device();
		d.pickPhoto();
		d.save(NVSActivity.SHOW_TWITTER);
		Intent start = d.started();
		assertEquals(TwitterActivity.class.getName(), start.getComponent().getClassName());
		File picture = new File(start.getStringExtra("media_file"));
		assertEquals(d.methods.mWriteImageUri.getPath(), picture.getPath());

		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, start).setup().get();
		TextView counter = twitter.findViewById(R.id.right_text);
		// With a picture and empty text the counter reads 103, and posting is disabled until
		// login.
		assertEquals("103", counter.getText().toString());
		assertFalse(button(twitter, 1).isEnabled());
		login(twitter, "allow");
		assertTrue(button(twitter, 1).isEnabled());
		TextView account = (TextView) ((LinearLayout) ((ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertTrue(account.getText().toString().endsWith("shaker"));
		assertEquals("shaker", prefs().getString("screenName", ""));

		((TextView) ((LinearLayout) account.getParent()).getChildAt(1)).setText("Hello #shakinc");
		assertEquals("98", counter.getText().toString());
		AlertDialog done = post(twitter);
		assertEquals(twitter.getString(R.string.label_network_finish), shadowOf(done).getMessage().toString());
		assertEquals("Hello #shakinc", server.statuses.get(0));
		// The server stored the picture's exact bytes as its first media file.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), server.media.get("/media/1.jpg"));
		done.dismiss();
		Device.idle();
		assertTrue(twitter.isFinishing());

		// without a picture the server refuses (403) and its answer has no media_url
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer("key", "secret");
		// Reuses the access token saved by the login.
		consumer.setTokenWithSecret(prefs().getString("token", ""), prefs().getString("tokenSecret", ""));
		assertFalse(TwitterActivity.postTwitpic(consumer, null, "no picture"));
		// A failed upload posts no status, so the count stays at 1.
		assertEquals(1, server.statuses.size());
	}

	@Test
	public void refusedPostShowsErrorAndKeepsTheScreen() throws Exception {
		// A token the server never issued makes the post fail.
		prefs().edit().putString("token", "not-issued").putString("tokenSecret", "x").putString("screenName", "shaker").commit();
		TwitterActivity twitter = open(Device.jpeg(16, 16).getPath()).get();
		AlertDialog error = post(twitter);
		assertEquals(twitter.getString(R.string.label_network_error), shadowOf(error).getMessage().toString());
		assertFalse(twitter.isFinishing());
		assertTrue(server.statuses.isEmpty());
	}

	@Test
	public void denyLogsOutAndDisablesPosting() throws Exception {
		prefs().edit().putString("token", "t").putString("tokenSecret", "s").putString("screenName", "shaker").commit();
		TwitterActivity twitter = open(Device.jpeg(16, 16).getPath()).get();
		assertTrue(button(twitter, 1).isEnabled());
		login(twitter, "deny");
		// Deny returns RESULT_FIRST_USER, which empties the saved values; the "?" default shows
		// the keys remain, set to "".
		assertEquals("", prefs().getString("token", "?"));
		assertEquals("", prefs().getString("screenName", "?"));
		assertFalse(button(twitter, 1).isEnabled());
	}

	@Test
	public void cancelFinishesAndNoMediaFileFinishesAtOnce() {
		// Without media_file the activity finishes during setup.
		assertTrue(open(null).get().isFinishing());
		TwitterActivity twitter = open("/sdcard/shakinchange/1.jpg").get();
		button(twitter, 2).performClick();
		assertTrue(twitter.isFinishing());
	}

}
