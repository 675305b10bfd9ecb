/*
 * Lets the user write a short status and post it, with the JPEG file named by the launching
 * intent, to Twitter's update_with_media endpoint using OAuth-signed requests. onCreate builds the
 * screen and restores any saved token from the "token" preferences. The login button starts
 * OAuthActivity, and onActivityResult saves or clears the returned token. The post button reads
 * the file into memory and runs PostTwitpicTask, which calls postTwitpic off the UI thread and
 * then drives a Handler that shows a success or error dialog. Posting needs the consumer to hold a
 * token, so the post button stays disabled until one is present.
 */
package jp.co.dranerex.nvsfurif;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Twitterへの投稿クラス
 */
public class TwitterActivity extends Activity implements View.OnClickListener {
    
    /**
     * The consumer key and secret are used both to build the local signer and as extras sent to
     * OAuthActivity. The endpoint URLs below are combined with server() before they are used,
     * except the verify-credentials URL.
     */
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    private static final String CALLBACK = "myapp://mainactivity";
    private static final String REQUEST_TOKEN_ENDPOINT_URL = "https://api.twitter.com/oauth/request_token";
    private static final String ACCESS_TOKEN_ENDPOINT_URL = "https://api.twitter.com/oauth/access_token";
    private static final String AUTHORIZATION_WEBSITE_URL = "https://api.twitter.com/oauth/authorize";
    private static final String TWITTER_VERIFY_CREDENTIALS = "https://api.twitter.com/1/account/verify_credentials.json";
	private static final String TWITTER_UPDATE_WITH_MEDIA = "https://upload.twitter.com/1/statuses/update_with_media.xml";
    private static final String X_AUTH_SERVICE_PROVIDER = "X-Auth-Service-Provider";
    private static final String OAUTH_ECHO_AUTH = "X-Verify-Credentials-Authorization";
    
	private static final String TWITTER_STATUSES_UPDATE = "http://twitter.com/statuses/update.xml";
    private static final String ENCODING = "UTF-8";
	private static final String ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final String TWITPIC_UPLOAD = "http://api.twitpic.com/2/upload.xml";
	private static final String TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";
	/**
	 * Request code for the OAuth login screen; onActivityResult handles results only when they
	 * carry this code.
	 */
	private static final int REQUEST_OAUTH = 1;
	/**
	 * Serves as both the buffer size of the streams in readImageByte and the chunk size of copy().
	 */
	public static final int IO_BUFFER_SIZE = 65536;
	/**
	 * Intent extra key for the image file path; onCreate finishes at once if it is absent.
	 */
	public static final String MEDIA_FILE = "media_file";

	/**
	 * Maximum status length enforced by the editor's LengthFilter; the title counter shows how
	 * many characters remain.
	 */
	private static final int mLimitChars = 112;
	private TextView accountText;
	private Button postButton;
	private Button cancelButton;
	private Button logonButton;
	/**
	 * Stays null until a token is loaded from preferences or returned by login, and the post
	 * button is enabled only once it is set.
	 */
	private CommonsHttpOAuthConsumer consumer;
	private String screenName;
	private int mCurrentChars;
	private EditText editBody;
	private TextView text;
	/**
	 * File path taken from the MEDIA_FILE extra; it is read only when the user presses post, so
	 * the file must still exist then.
	 */
	private String mediafile;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 呼び出し方法チェック
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // Without a file path there is nothing to post, so the activity closes before building any
        // views.
        mediafile = this.getIntent().getStringExtra(MEDIA_FILE);
        if(mediafile == null ){
        	// 呼び出し方不正
        	finish();
        }else{
        	// トークンチェック
            final SharedPreferences pref = getSharedPreferences("token", Context.MODE_PRIVATE);
            // An empty string is stored on logout, so an empty value here and a missing key both
            // mean "not logged in".
            String token =pref.getString("token", "");
            String tokenSecret =pref.getString("tokenSecret", "");
            screenName =pref.getString("screenName", "");
            
    		// 画面構築
    		final LinearLayout rootLayout = new LinearLayout(this);
    		rootLayout.setOrientation(LinearLayout.VERTICAL);
    		setContentView(rootLayout);

    		//タイトル表示
    		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_1 );
    		//文字数制限表示
    		final TextView rightText = (TextView)findViewById(R.id.right_text);
            
         // ログインユーザ表示
    		accountText = makeLabel(getString(R.string.labal_twitter_account)+(screenName.length() == 0?getString(R.string.labal_twitter_account_none):screenName));
    		rootLayout.addView(accountText);
   		
    		// 編集領域
            editBody = makeEditor("",LinearLayout.LayoutParams.FILL_PARENT);
            editBody.setFilters(new InputFilter[] {
            		new InputFilter.LengthFilter(mLimitChars) }
            );
            // The watcher recomputes the counter on every edit. For example, the 9-character
            // default text " #shakinc" leaves 112 − 9 = 103.
            editBody.addTextChangedListener(new TextWatcher() {
            	@Override
            	public void beforeTextChanged(CharSequence s, int start,
            			int count, int after) {
            	}

            	@Override
            	public void onTextChanged(CharSequence s, int start,
            			int before, int count) {
            	}

            	@Override
            	public void afterTextChanged(Editable s) {
            		mCurrentChars = s.length();
            		rightText.setText(String.valueOf(mLimitChars - mCurrentChars));
            	}
            });
            LinearLayout.LayoutParams editBodyLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            editBodyLayout.weight = 1;
            editBody.setLayoutParams(editBodyLayout );
            //ごり押し
            editBody.setText(" #shakinc",BufferType.NORMAL);
            // Selecting the whole text and then collapsing to position 0 leaves the cursor in
            // front of the hashtag, so typed text goes before it.
            editBody.setSelection(0,editBody.getText().length());
            editBody.setSelection(0);
            rootLayout.addView(editBody);
        	
        
    		// 下のボタン
    		final RelativeLayout buttonLayout = new RelativeLayout(this);
    		
    		postButton = new Button(this);
    		// These ids are what the RelativeLayout rules refer to: cancel sits LEFT_OF id 1
    		// (post), post is pinned right and login is pinned left.
    		postButton.setId(1);
    		postButton.setText(R.string.label_twitter_post);
    		postButton.setOnClickListener(this);
    		final RelativeLayout.LayoutParams postButtonLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		postButtonLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		postButton.setLayoutParams(postButtonLayoutParam);
    		
    		cancelButton = new Button(this);
    		cancelButton.setId(2);
    		cancelButton.setText(R.string.label_twitter_cancel);
    		cancelButton.setOnClickListener(this);
    		final RelativeLayout.LayoutParams cancelButtonLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		cancelButtonLayoutParam.addRule(RelativeLayout.LEFT_OF,1);
    		cancelButton.setLayoutParams(cancelButtonLayoutParam);
    		
    		logonButton = new Button(this);
    		logonButton.setId(3);
    		logonButton.setText(R.string.label_twitter_login);
    		logonButton.setOnClickListener(this);
    		final RelativeLayout.LayoutParams logonButtonLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		logonButtonLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		logonButton.setLayoutParams(logonButtonLayoutParam);

    		buttonLayout.addView(postButton);
    		buttonLayout.addView(cancelButton);
    		buttonLayout.addView(logonButton);
    		rootLayout.addView(buttonLayout,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            // Only a token and secret that are both non-empty produce a signer; otherwise posting
            // stays disabled until login succeeds.
            if(token.length() > 0 && tokenSecret.length() > 0) {
            	consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
                consumer.setTokenWithSecret(token, tokenSecret);
            }else{
            	postButton.setEnabled(false);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        default:
        	break;
        // RESULT_OK delivers new credentials, which are applied to the signer and saved.
        // RESULT_FIRST_USER means logout, which blanks all three preference values. Any other
        // result code changes nothing.
        case REQUEST_OAUTH:
        	if(resultCode == RESULT_OK) {
        		String token = data.getStringExtra("token");
        		String tokenSecret = data.getStringExtra("token_secret");
        		String screenName = data.getStringExtra("screen_name");
        		// The signer is created here only when onCreate found no saved token.
        		if(consumer == null) consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        		consumer.setTokenWithSecret(token, tokenSecret);
        		accountText.setText(getString(R.string.labal_twitter_account)+(screenName.length() == 0?getString(R.string.labal_twitter_account_none):screenName));
        		postButton.setEnabled(true);
                //トークンをSharedPreferencesに保存
                final SharedPreferences pref = getSharedPreferences("token", Context.MODE_PRIVATE);
                final Editor editor = pref.edit();
                editor.putString("token", token);
                editor.putString("tokenSecret", tokenSecret);
                editor.putString("screenName", screenName);
                // The saved values are what onCreate reads on the next launch to skip login.
                editor.commit(); 
        	}else if(resultCode == RESULT_FIRST_USER) {
        		// ログアウト
        		final SharedPreferences pref = getSharedPreferences("token", Context.MODE_PRIVATE);
                final Editor editor = pref.edit();
                editor.putString("token", "");
                editor.putString("tokenSecret", "");
                editor.putString("screenName", "");
                editor.commit();
        		accountText.setText(getString(R.string.labal_twitter_account)+getString(R.string.labal_twitter_account_none));
        		postButton.setEnabled(false);
        		
        	}
        	break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies in chunks of up to IO_BUFFER_SIZE bytes until read returns -1. It closes neither
     * stream; the caller owns both.
     */
    private static void copy(InputStream in,OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}
    /**
     * Returns the whole content behind the URI as a byte array. It returns null for a null URI or
     * when opening or reading fails, and the post body then carries no image part.
     */
    byte[] readImageByte(final Uri imageUri) {
    	if (imageUri == null) {
			return null;
		}
        
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		BufferedOutputStream dataOut = null;
		BufferedInputStream dataIn = null;
		try {
			dataIn = new BufferedInputStream(getContentResolver().openInputStream(imageUri),IO_BUFFER_SIZE);
			dataOut = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(dataIn, dataOut);
			// The buffered stream may still hold the last partial chunk, so it must be flushed
			// before the ByteArrayOutputStream is read.
			dataOut.flush();
		} catch (FileNotFoundException f) {
			return null;
		} catch (IOException io) {
			return null;
		} finally {
			// Close failures are ignored so that one stream failing to close does not stop the
			// other from closing or discard the bytes already read.
			if (dataIn != null) {
				try {
					dataIn.close();
				} catch (IOException io) {
					// empty
				}
			}
			if (dataOut != null) {
				try {
					dataOut.close();
				} catch (IOException e) {
					// empty
				}
			}
		}
				
		return dataStream.toByteArray();
    }
    /**
     * Holds the most recent upload task so the progress dialog's dismiss listener can cancel it.
     */
    private PostTwitpicTask task;
	@Override
	public void onClick(final View v) {
		// The soft keyboard is hidden before the progress dialog appears. The file is read on the
		// UI thread, and only the network work runs in the task.
		if(v == postButton){
            final InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            final File f = new File(mediafile);
	            byte[] jpegimage = readImageByte(Uri.fromFile(f));
	            task = new PostTwitpicTask(consumer,jpegimage,editBody.getText().toString());
	            task.execute();
		}else if(v == cancelButton){
            final InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			finish();
		}else if(v == logonButton){
			intentOAuth();
		}
	}
    
    @Override
	public void onConfigurationChanged(final Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
	}

	private TextView makeLabel(final String text) {
		final TextView label = new TextView(this);
		label.setText(text);
		label.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        return label;
    }

    private EditText makeEditor(final String text,final int h) {
        EditText editor = new EditText(this);
        editor.setText(text, BufferType.NORMAL);
        editor.setGravity(Gravity.TOP|Gravity.LEFT);
        editor.setHorizontallyScrolling(false);
        editor.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, h));
        return editor;
    }

    /** The system property nvsfurif.twitter (a base URL) takes the place of Twitter's servers when set. */
    private static String server(final String url) {
        final String base = System.getProperty("nvsfurif.twitter");
        return base == null ? url : url.replaceFirst("https://(api|upload)\\.twitter\\.com", base);
    }

    /**
     * Passes every endpoint and consumer value to OAuthActivity as extras and waits for its result
     * under REQUEST_OAUTH.
     */
    private void intentOAuth() {
        Intent intent = new Intent(this, OAuthActivity.class);
        intent.putExtra("request_token_endpoint_url", server(REQUEST_TOKEN_ENDPOINT_URL));
        intent.putExtra("access_token_endpoint_url", server(ACCESS_TOKEN_ENDPOINT_URL));
        String locale = Locale.getDefault().getLanguage();
        // Adds the device language to the authorize page, for example
        // ".../oauth/authorize/?lang=ja" when the default locale's language is "ja".
        if(locale != null) intent.putExtra("authorization_website_url", server(AUTHORIZATION_WEBSITE_URL) + "/?lang=" + locale);
        else intent.putExtra("authorization_website_url", server(AUTHORIZATION_WEBSITE_URL));
        intent.putExtra("consumer_key", CONSUMER_KEY);
        intent.putExtra("consumer_secret", CONSUMER_SECRET);
        intent.putExtra("callback", CALLBACK);
        startActivityForResult(intent, REQUEST_OAUTH);
    }
    /**
     * Runs a single upload. onPreExecute shows a non-cancelable spinner, doInBackground posts, and
     * onPostExecute or onCancelled sends the outcome to the handler. Message 1 means success and 0
     * means failure.
     */
    class PostTwitpicTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Records the start time so the outcome message is delivered no sooner than one second
    	 * after the spinner appeared.
    	 */
    	private long uptimeMillis;
    	private CommonsHttpOAuthConsumer consumer;
    	private byte[] jpegImage; 
        private ProgressDialog progressDialog;
        private String status;
        /**
         * Reset to false in onPreExecute. Any exception in doInBackground leaves it false, so
         * errors show as failure.
         */
        private boolean result ;
        public PostTwitpicTask(final CommonsHttpOAuthConsumer consumer,final byte[] jpegImage,final String status){
        	this.consumer = consumer;
        	this.jpegImage = jpegImage;
        	this.status = status;
        	// The dialog is created here, on the thread that builds the task (the UI thread in
        	// onClick), and is only shown in onPreExecute.
        	progressDialog = new ProgressDialog(TwitterActivity.this);
        }
		@Override
		protected Void doInBackground(Void... param) {
            try {
            	// Twitterに画像付きで送信
            	result = postTwitpic(consumer,jpegImage,status);
            } catch ( OAuthMessageSignerException e) {
                e.printStackTrace();
            } catch ( OAuthExpectationFailedException e) {
                e.printStackTrace();
            } catch ( OAuthCommunicationException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
			return null ;
		}
		@Override
		protected void onPostExecute(final Void param) {
			super.onPostExecute(param);
			// 投稿結果を通知
	        handler.sendMessageAtTime(handler.obtainMessage(result?1:0),uptimeMillis + 1000);
		}
		@Override
		protected void onCancelled() {
			handler.sendMessageAtTime(handler.obtainMessage(0),uptimeMillis + 1000);
			super.onCancelled();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	        result = false ;
	        uptimeMillis = SystemClock.uptimeMillis();
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getText(R.string.label_network_waiting));
            progressDialog.setCancelable(false);
            // Dismissing the spinner cancels the task through the activity's task field, so this
            // listener runs every time dismissdialog is called.
            progressDialog.setOnDismissListener(new OnDismissListener() {
                public void onDismiss(final DialogInterface arg0) {
                	TwitterActivity.this.task.cancel(true);
                }
            });
            progressDialog.show();
		}
		/**
		 * Nulling the field makes a second call do nothing, so the spinner is dismissed at most
		 * once.
		 */
		private void dismissdialog() {
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog  = null ;
			}
		}
        /**
         * Created while the task is constructed on the UI thread, so messages are handled on that
         * thread and may touch views. The handling takes two steps: 1 and 0 dismiss the spinner
         * and re-post as 3 (success) or 2 (failure).
         */
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                case 1:
                	dismissdialog() ;
                	handler.sendMessage(handler.obtainMessage(msg.what+2));
                    break;
                // The activity finishes only when this success dialog is dismissed, which happens
                // through its OK button because the dialog cannot be canceled.
                case 3: // OK
	                //successのダイアログを出す
                    AlertDialog.Builder ad = new AlertDialog.Builder(TwitterActivity.this);
                    ad.setTitle(R.string.app_name);
                    ad.setMessage(R.string.label_network_finish);
                    ad.setCancelable(false);
                    ad.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() { 
                    	@Override
                    	public void onClick(final DialogInterface dialog, final int which) { 
                        }
                    });
                    AlertDialog dialog = ad.create();
        			dialog.setOnDismissListener(new OnDismissListener() {
                        public void onDismiss(final DialogInterface arg0) {
                        	finish();
                        }
                    });
        			dialog.show();
                	break;
                // The error dialog leaves the activity open, so the user can edit the text and
                // post again.
                case 2: // NG
	                //エラーのダイアログを出す
	                AlertDialog.Builder adc = new AlertDialog.Builder(TwitterActivity.this);
	                adc.setTitle(R.string.app_name);
	                adc.setMessage(R.string.label_network_error);
	                adc.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() { 
	                    public void onClick(final DialogInterface dialog, final int which) { 
	                    }
	                });
	                adc.setCancelable(false);
	                adc.create();
	                adc.show();
                    break;
                default:
                	dismissdialog() ;
                	handler.sendMessage(handler.obtainMessage(msg.what+2));
                    break;
                }
            }
        };		
	}
    
    /**
     * Sends a plain form-encoded status with no media, signed by the consumer. The response is
     * never read and every exception is swallowed, so the caller gets no outcome.
     */
    private static void updateStatus(final CommonsHttpOAuthConsumer consumer,final String status){
        HttpPost post;
        try {
        	post = new HttpPost(TWITTER_STATUSES_UPDATE);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("status", status));
            post.setEntity(new UrlEncodedFormEntity(params, ENCODING));
            // Turning off Expect: 100-continue makes the client send the body at once instead of
            // waiting for the server's interim reply.
            post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            consumer.sign(post);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            httpclient.execute(post);
		} catch (Exception e) {
		}
    }
    
    /**
     * Builds a multipart boundary of len characters, each picked uniformly from the 62 letters and
     * digits. Math.random() * 62 lies in [0, 62), so the index truncates to 0..61 and stays in
     * range.
     */
    static private String generateBoundaryString(final int len) {
	    StringBuffer sb = new StringBuffer(len);
	    for( int i=0 ; i<len ; i++ ) {
	        sb.append( ALLOWED_CHARS.charAt( (int)(Math.random() * ALLOWED_CHARS.length()) ) );
	    }
	    return sb.toString();
    }
    
    /**
     * Signs a GET to the verify-credentials URL and rebuilds its Authorization header with a
     * realm. Splitting on spaces and dropping each piece that contains "OAuth" removes the scheme
     * word. The lowercase oauth_… parameters survive because contains is case-sensitive. The
     * result keeps a trailing space.
     */
    private static String getVerifyCredentialsAuthString(final CommonsHttpOAuthConsumer consumer) throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException {
        HttpGet httpget = new HttpGet(TWITTER_VERIFY_CREDENTIALS);
        consumer.sign(httpget);
    	String[] authHeaderData = httpget.getHeaders("Authorization")[0].getValue().split(" ");
        StringBuilder authorization = new StringBuilder();
        authorization.append("OAuth realm=\"http://api.twitter.com/\", ");
        for( String data : authHeaderData ) {
            if( !data.contains("OAuth") ) {
                authorization.append(data).append(' ');
            }
        }
        return authorization.toString();
    }
    
    /**
     * Writes a multipart/form-data body by hand. For {"status":"hi"} with boundary B and a byte[]
     * image, it writes "--B\r\n", the status disposition, "hi\r\n--B\r\n", then the image headers,
     * the raw bytes and "\r\n--B--\r\n".
     */
    private static byte[] generatePostBody(final Map<String,String> postParams,final Object image,final String boundary) throws UnsupportedEncodingException, IOException {
    	final String boundaryMessage = "--" + boundary + "\r\n";
        final String endBoundary = "\r\n--" + boundary + "\r\n";
        final String endBoundaryImg = "\r\n--" + boundary + "--\r\n";

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write( boundaryMessage.getBytes("UTF-8") );

        // Each text field is followed by a separator that also opens the next part, so the image
        // part needs no opening separator of its own.
        for( Map.Entry<String,String> entry : postParams.entrySet() ) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            final String m = "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n";
            baos.write( m.getBytes("UTF-8") );
            baos.write( value.getBytes("UTF-8") );
            baos.write( endBoundary.getBytes("UTF-8") );
        }

        // A Bitmap is compressed to PNG, and a byte[] is sent as-is, labeled JPEG. Any other
        // object, or null, adds no image part, and the closing "--B--" marker is written only with
        // an image.
        if( image != null ) {
            if( image instanceof Bitmap ) {
                final String m = "Content-Disposition: form-data; name=\"media[]\"; filename=\"media\"\r\n";
                final String n = "Content-Type: image/png\r\n\r\n";
                final Bitmap a = (Bitmap)image;
                baos.write(m.getBytes("UTF-8"));
                baos.write(n.getBytes("UTF-8"));
                // PNG is lossless, so the quality argument 0 does not lower image quality.
                a.compress(Bitmap.CompressFormat.PNG, 0, baos);
                // end boundary of data
                baos.write( endBoundaryImg.getBytes("UTF-8") );
	        } else if( image instanceof byte[]) {
	            final String m = "Content-Disposition: form-data; name=\"media[]\"; filename=\"media\"\r\n";
	            final String n = "Content-Type: image/jpeg\r\n\r\n";
	            final byte[] a = (byte[]) image;
	            baos.write(m.getBytes("UTF-8"));
	            baos.write(n.getBytes("UTF-8"));
	            baos.write(a);
	            // end boundary of data
	            baos.write( endBoundaryImg.getBytes("UTF-8") );
	        }
        }
        return baos.toByteArray();
    }

    /**
     * Posts the status and image in one signed multipart request and returns true only if the XML
     * reply contains a non-blank media_url element. Signing and I/O errors propagate to the
     * caller, while XML parse errors do not.
     */
    public static boolean postTwitpic(final CommonsHttpOAuthConsumer consumer,final byte[] jpegImage,final String body) 
    		throws OAuthMessageSignerException, OAuthExpectationFailedException, 
    		OAuthCommunicationException, UnsupportedEncodingException, IOException {
        final String boundary = generateBoundaryString(20);
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpPost request = new HttpPost(server(TWITTER_UPDATE_WITH_MEDIA));
        // The socket-read, connect and connection-pool waits are each limited to 15 seconds.
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), 15000);
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);
        ConnManagerParams.setTimeout(httpclient.getParams(), 15000);
        request.getParams().setBooleanParameter("http.protocol.expect-continue", false);
        // The header's boundary must match the one generatePostBody writes into the body, which is
        // why the same string is passed to both.
        request.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);

        final Map<String,String> params = new HashMap<String, String>();
        params.put("status", body);

        final byte[] postBody = generatePostBody(params, jpegImage, boundary);
        request.setEntity(new ByteArrayEntity(postBody));
        
        // Signing happens after the entity is set, so the request is complete when the consumer
        // adds its Authorization header.
        consumer.sign(request);
        
        HttpResponse response = httpclient.execute(request);
        String res = EntityUtils.toString(response.getEntity(),ENCODING);
        // The response body has already been read into res, so the connection can be shut down
        // before parsing.
        httpclient.getConnectionManager().shutdown();
        Methods.PrintDebugString(res);
        
        String url = null;
        	// parser
            try {
				final XmlPullParser xmlParser = Xml.newPullParser();
				xmlParser.setInput(new StringReader(res));
				String name = "";
				while(true){
					switch(xmlParser.next()) {
		            case XmlPullParser.START_TAG:
		            	// name keeps the most recent start tag, so text counts as media_url only
		            	// when it follows that tag. Whitespace-only text is skipped, so
		            	// indentation between tags cannot overwrite the match.
		            	name = xmlParser.getName();
		                break;
		            case XmlPullParser.TEXT:
		           		if(xmlParser.getText().trim().length() != 0){
			            	if(name.equals("media_url")){
		           				url = xmlParser.getText();
		           			}
		           		}
		                break;
		            case XmlPullParser.END_TAG:
		            	break;
		            case XmlPullParser.END_DOCUMENT:
		                return url != null;
		            default:
		            	break;
		            }
				}
			} catch (Exception e) {
				// empty
			}
		// Reached when parsing throws. A media_url found before the error still counts as success.
		return url != null;
    }
}
