/*
 * Shows an about screen laid out on a fixed 480x800 design grid that is scaled to the display: a
 * base image, a close button, a license button, a version label and a web page. onCreate computes
 * one scale factor and a centring offset, then places every view at its grid position multiplied
 * by that factor. The license button opens a dialog that showLicense builds from a raw text
 * resource. The showingLicense flag, cleared by the dialog's OK and cancel handlers, stops a
 * second dialog from stacking on repeated taps. onDestroy releases drawables and tears the web
 * view down.
 */
package jp.co.dranerex.nvsfurif;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class InfoActivity extends Activity {
	private ProgressDialog progressDialog;
	/**
	 * True while the license dialog is open; the license button's touch handler checks it before
	 * opening another.
	 */
	private boolean showingLicense;
	private long uptimeMillis;
	
	private ImageView image;
	private ImageButton closeButton;
	private ImageButton licenseButton;
	private TextView label;
	private WebView webView;
	
    /**
     * Reads the raw license resource line by line, adding a newline after each line, and shows the
     * text in a fullscreen alert dialog. If reading throws, the dialog still opens with whatever
     * was appended before the error, possibly nothing.
     */
    private void showLicense() {
    	StringBuilder sb = new StringBuilder();
		try {
			 Resources res = getResources();
			 InputStream is = null;
			 BufferedReader br = null;
			 try {
		         is = res.openRawResource(R.raw.license);
		          br = new BufferedReader(new InputStreamReader(is), 16*1024);
		          String str;
		          while ((str = br.readLine()) != null) {
		           sb.append(str + "\n");
		          }

		         }
		         finally {
		          // The finally block closes the streams even when readLine throws, before the
		          // outer catch swallows the exception.
		          if (br != null) br.close();
		          if (is != null) is.close();
		         }

		}
		catch (IOException e) {
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this ) ;
        dialogBuilder.setTitle("License");
        dialogBuilder.setMessage(sb.toString());
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		// OK, like the back key below, clears the flag that lets the license button open
        		// the dialog again.
        		showingLicense = false;
        	}
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel(DialogInterface dialog) {
        		showingLicense = false;
        	}
        });
        AlertDialog dialog = dialogBuilder.create() ;
        Window dialog_window = dialog.getWindow();
        // Setting the fullscreen flag on the dialog's own window keeps the status bar hidden while
        // the dialog is shown.
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // 480x800 を基準にスケールとオフセットを計算する
        AbsoluteLayout layout = new AbsoluteLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        setContentView(layout);
    	Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	// x and y are the ratios of the display to the 480x800 grid; the smaller one becomes the
    	// scale so the whole grid fits.
    	float x = (float)disp.getWidth() / 480;
    	float y = (float)disp.getHeight() / 800;
    	int offx = 0;
    	int offy = 0;
    	float scale = x;
    	
    	// Example on a 720x1280 display: x=1.5, y=1.6, so scale=1.5 and
    	// offy=(1280-800*720/480)/2=(1280-1200)/2=40, offx stays 0. When the ratios are equal,
    	// both offsets stay 0.
    	if(x < y){
        	scale = x;
    		offy = (disp.getHeight() - 800 * disp.getWidth() / 480 ) / 2;
    	}else if (y < x){
        	scale = y;
    		offx = (disp.getWidth() - 480 * disp.getHeight() / 800 ) / 2;    		
    	}

        // ベース画像部分の設定
        image = new ImageView(this);
        image.setImageResource(R.drawable.about_base);
        image.setLayoutParams(new LayoutParams((int)(480*scale), (int)(800*scale), offx, offy));
        layout.addView(image);
        
        // 閉じるボタン部分の設定
        closeButton = new ImageButton(this);
        closeButton.setBackgroundResource(R.drawable.common_bt_cancel);
        // Each view is its grid size and position times scale plus the offset; at scale 1.5 with
        // offx 0 the close button is 82x84 at x=636, y=6+offy.
        closeButton.setLayoutParams(new LayoutParams((int)(55*scale), (int)(56*scale), (int)(424*scale)+offx, (int)(4*scale)+offy));
        closeButton.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
		        if(event.getAction() == MotionEvent.ACTION_DOWN ){
		            v.setBackgroundResource(R.drawable.common_bt_cancel_press);
		        }else if(event.getAction() == MotionEvent.ACTION_UP){
		            v.setBackgroundResource(R.drawable.common_bt_cancel);
		            // Any ACTION_UP closes the activity, wherever the finger lifted; returning
		            // false leaves the event unconsumed.
		            finish();
		        }
				return false;
			}
        });
        layout.addView(closeButton);

        // ライセンスボタン部分の設定
        licenseButton = new ImageButton(this);
        licenseButton.setBackgroundResource(R.drawable.license);
        licenseButton.setLayoutParams(new LayoutParams((int)(67*scale), (int)(36*scale), (int)(402*scale)+offx, (int)(124*scale)+offy));
        licenseButton.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
		        if(event.getAction() == MotionEvent.ACTION_DOWN ){
		            v.setBackgroundResource(R.drawable.license_press);
		        }else if(event.getAction() == MotionEvent.ACTION_UP){
		            v.setBackgroundResource(R.drawable.license);
		            // The flag is set before the dialog is built, so further taps do nothing until
		            // OK or back clears it.
		            if(!showingLicense){
		            	showingLicense = true;
		            	showLicense();
		            } 
		        }
				return false;
			}
        });
        layout.addView(licenseButton);
        
        // バージョン情報の設定
        String ver = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo("jp.co.dranerex.nvsfurif", PackageManager.GET_META_DATA);
            // If the package lookup throws, ver stays empty and the label reads just "Ver ".
            ver = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        label = new TextView(this);
    	String locale = Locale.getDefault().getLanguage();
    	// Japanese locales get the Japanese title; every other language gets the English one.
    	if(locale.equals(Locale.JAPANESE.getLanguage())){
	        label.setText("フルット・カワール"+"FREE\n"+
	        					"Ver "+ver);
    	}else{
	        label.setText("SHAKIN'Change!"+"FREE\n"+
					"Ver "+ver);
    	}
        label.setTextColor(Color.WHITE);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setLayoutParams(new LayoutParams((int)(348*scale), (int)(80*scale), (int)(112*scale)+offx, (int)(20*scale)+offy));
        layout.addView(label);
        
        // WebViewの設定
        webView = new WebView(this);
        // No cache mode makes the page load from the network each time the screen opens.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setLayoutParams(new LayoutParams((int)(444*scale), (int)(602*scale), (int)(18*scale)+offx, (int)(179*scale)+offy));
        layout.addView(webView);
    	webView.loadUrl("http://www.app-info.example/about/android.html");
    	
		// The flag starts false, so the first tap on the license button always opens the dialog.
		showingLicense = false;
    }
    

    @Override
    protected void onDestroy(){
   	 super.onDestroy();
   	 image.setImageDrawable(null);
   	 image.setBackgroundDrawable(null);
   	 image = null;
   	 licenseButton.setImageDrawable(null);
   	 licenseButton.setBackgroundDrawable(null);
   	 licenseButton = null;
   	 closeButton.setImageDrawable(null);
   	 closeButton.setBackgroundDrawable(null);
   	 closeButton = null;
   	 label = null;
   	 // Loading is stopped and both clients are detached before destroy, so no callbacks reach the
   	 // activity during teardown.
   	 webView.stopLoading();
   	 webView.setWebChromeClient(null);
   	 webView.setWebViewClient(null);
   	 unregisterForContextMenu(webView);
   	 webView.destroy();
   	 webView = null;
    }

}
