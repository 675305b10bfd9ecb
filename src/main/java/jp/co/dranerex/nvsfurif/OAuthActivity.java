/*
 * Runs an OAuth 1.0a login in a full-screen WebView. onCreate builds the signpost consumer and
 * provider from the intent's extras, then starts an OAuthTask with no verifier; that task fetches
 * a request token and loads the authorization URL it returns. The WebView client watches every
 * navigation for the callback prefix. A denied parameter ends the activity; otherwise a second
 * OAuthTask trades the oauth_verifier for the access token and returns it. Both tasks share the
 * consumer and provider, so the second step must follow the first, which leaves the request token
 * in them.
 */
package jp.co.dranerex.nvsfurif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

/**
 * Twitter login started by TwitterActivity: gets a request token, shows the authorization page and
 * trades the verifier of the callback for an access token. RESULT_OK carries token, token_secret
 * and screen_name; RESULT_FIRST_USER means the user refused (logout); RESULT_CANCELED a failure or
 * back.
 */
public class OAuthActivity extends Activity {
	/**
	 * Holds the consumer key and secret, and after each step the current token and secret; both
	 * tasks read and update this one object.
	 */
	private CommonsHttpOAuthConsumer consumer;
	/**
	 * After the access-token call, its response parameters carry screen_name, which onPostExecute
	 * reads.
	 */
	private CommonsHttpOAuthProvider provider;
	/**
	 * Passed to retrieveRequestToken as the redirect target, and used as the prefix that marks the
	 * end of authorization.
	 */
	private String callback;
	private WebView webView;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent intent = getIntent();
		consumer = new CommonsHttpOAuthConsumer(intent.getStringExtra("consumer_key"), intent.getStringExtra("consumer_secret"));
		provider = new CommonsHttpOAuthProvider(intent.getStringExtra("request_token_endpoint_url"),
				intent.getStringExtra("access_token_endpoint_url"), intent.getStringExtra("authorization_website_url"));
		callback = intent.getStringExtra("callback");

		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL outside the callback returns false, so the WebView loads the service's
				// own pages itself.
				if (!url.startsWith(callback)) return false;
				Uri uri = Uri.parse(url);
				if (uri.getQueryParameter("denied") != null) {
					// 認証拒否はログアウトとして扱う
					setResult(RESULT_FIRST_USER);
					finish();
				} else {
					// Without an oauth_verifier in the query this gets null, and the task then
					// takes the request-token branch again.
					new OAuthTask(uri.getQueryParameter("oauth_verifier")).execute();
				}
				// True keeps the WebView from loading the callback URL itself.
				return true;
			}
		});
		setContentView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The first step starts at once; its result is the page the WebView loads.
		new OAuthTask(null).execute();
	}

	/**
	 * Without a verifier it gets the request token and the authorization page; with one, the access
	 * token. A null result is a failure.
	 */
	class OAuthTask extends AsyncTask<Void, Void, String> {
		/**
		 * Null selects the request-token step; a value selects the access-token step.
		 */
		private final String verifier;
		private ProgressDialog progressDialog;

		OAuthTask(String verifier) {
			this.verifier = verifier;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(OAuthActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getText(R.string.label_network_connecting));
			// Back cannot dismiss the spinner while the request runs; onPostExecute always
			// dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				if (verifier == null) {
					// Stores the request token in consumer and returns the authorization URL,
					// which onPostExecute loads.
					return provider.retrieveRequestToken(consumer, callback);
				}
				// Replaces the request token in consumer with the access token; the returned token
				// only signals success, and the extras are read from consumer again.
				provider.retrieveAccessToken(consumer, verifier);
				return consumer.getToken();
			} catch (OAuthException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// A failure in either step ends the login with a toast and RESULT_CANCELED.
			if (result == null) {
				Toast.makeText(OAuthActivity.this, R.string.label_network_error, Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			} else if (verifier == null) {
				webView.loadUrl(result);
			} else {
				Intent data = new Intent();
				data.putExtra("token", consumer.getToken());
				data.putExtra("token_secret", consumer.getTokenSecret());
				// Taken from the last response the provider received, which is the access-token
				// response.
				data.putExtra("screen_name", provider.getResponseParameters().getFirst("screen_name"));
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
}
