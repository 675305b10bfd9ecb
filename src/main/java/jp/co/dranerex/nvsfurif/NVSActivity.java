/*
 * Hosts the app's full-screen GL view and acts as the UI-thread side of its renderer. The
 * renderer's methods object gets the MainHandler, and it posts message codes there; each case
 * shows a dialog or toast, starts the gallery, camera, mail chooser or another activity, and
 * writes the outcome into methods.alert_result. onActivityResult copies a picked or captured image
 * into the methods fields (mImageUri, mBitmap), so a launch and its result are split across two
 * methods. Accelerometer events pass through a low-pass filter, and a strong enough change calls
 * native updateFaceParts. Renderer state survives recreation through a Bundle stored under the
 * app-name key.
 */
package jp.co.dranerex.nvsfurif;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class NVSActivity extends Activity implements SensorEventListener {
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int GALLERY_ACTIVITY = 1;
	private static final int CAMERA_ACTIVITY = 2;
	private static final int MAIL_ACTIVITY = 3;

	/**
	 * Unit is kilobytes: checkStorageFree divides bytes by 1024 before comparing, so 1024 * 10 KB
	 * means more than 10 MB must be free.
	 */
	static final int FREESIZE = 1024 * 10;	// 10MB

	// 広告用ID
	public static final String ADMOB_UNIT_ID = "YOUR_ADMOB_UNIT_ID";
	
	// シェイク検出用
	private static final float kFilteringFactor = 0.1f;
	/**
	 * Limit for the length of the high-pass acceleration vector (sensor units) worked out in
	 * onSensorChanged.
	 */
	private static final float kAccelerationThreshold = 7.0f;
	/**
	 * Minimum milliseconds between two shake triggers, so a continued shake calls updateFaceParts
	 * at most about twice a second.
	 */
	private static final long kMinEraseInterval = 500;

	// スレッドから外部への通信用定数
	public static final int SHOW_WEB_ALERT = 0;
	/**
	 * Values of Message.what that MainHandler switches on; most cases end by writing
	 * methods.alert_result.
	 */
	public static final int SHOW_EXIT_ALERT = 1;
	public static final int SHOW_GALLERY = 2;
	public static final int TAKE_PHOTO = 3;
	public static final int SEND_MAIL = 4;
	public static final int SHOW_MARKET = 5;
	public static final int SHOW_READ_WAIT = 6;
	public static final int SHOW_READ_ERROR = 7;
	public static final int SHOW_SAVING_WAIT = 8;
	public static final int SHOW_SAVING_FINISH = 9;
	public static final int SHOW_SAVING_ERROR = 10;
	public static final int SHOW_TOAST_FINISH = 11;
	public static final int SHOW_TWITTER = 12;

	/**
	 * Created during field setup on the thread that builds the activity, so handleMessage runs on
	 * the UI thread, where dialogs and activity launches are allowed; onCreate hands it to the
	 * renderer's methods object.
	 */
	private Handler mHandler = new MainHandler();

	// 機種種別
	public static final int MODEL_UNKNOWN = 0;
	/**
	 * Compared against methods.mModel to choose the gallery intent, the camera extras and how the
	 * camera result is read back.
	 */
	public static final int MODEL_XPERIA1 = 1;
	public static final int MODEL_XPERIA2 = 2;
	public static final int MODEL_IS01 = 3;
	public static final int MODEL_GALAXY = 4;
	public static final int MODEL_DESIRE = 5;

	// カメラ起動前の画像数
	int prev_picture_num;

	// Activity の ライフサイクルにしたがってGLSurfaceViewのライフサイクルも制御する
	private NVSGLSurfaceView	mGLView;
	/**
	 * Only one status toast is kept; each new one cancels the previous one so they do not queue
	 * up.
	 */
	private Toast mToast;
	private AdView av;
	/**
	 * Black layer whose height is 0 when hidden and MATCH_PARENT while saving; it is added after
	 * the GL view and so draws over it.
	 */
	private LinearLayout fadeLayout;
	/**
	 * While true, onKeyDown ignores the back key; set when saving starts and cleared when the save
	 * finishes, fails, or hands off to mail or TwitterActivity.
	 */
	public boolean mDisableBack;

	/**
	 * Stacks three layers in the content frame: the GL view, the fade layer, then a full-screen
	 * relative layout holding the banner; later addContentView calls draw above earlier ones, so
	 * the banner stays visible over the fade layer.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mDisableBack = false;
        
		//フルスクリーンにする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before any setContentView, or the platform throws, so
		// these calls run first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		// GLSurfaceViewの作成
        mGLView = new NVSGLSurfaceView(this);
        // The handler and content resolver are handed to the renderer's methods object before the
        // view is put on screen.
        mGLView.mRenderer.methods.setMainHandler(mHandler);
        mGLView.mRenderer.methods.setContentResolver(getContentResolver());
        setContentView(mGLView);

		// フェード用Layoutの作成
	    fadeLayout = new LinearLayout(this);
	    fadeLayout.setBackgroundColor(Color.BLACK);
	    // Starts at height 0 so the layer is hidden; the save-related handler cases switch it
	    // between 0 and MATCH_PARENT.
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
	    	(LayoutParams.MATCH_PARENT, 0);	// ここが0であること要チェック。
	    addContentView(fadeLayout, params);

	    // 広告バナーの作成
	    av = new AdView(this, AdSize.BANNER, ADMOB_UNIT_ID); 
	    av.loadAd(new AdRequest());
		
		// 広告バナーのパラメータ
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams
			(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Pins the banner to the bottom edge of the full-screen relative layout it is placed in.
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		av.setLayoutParams(adParams);
		
		// 広告バナーを画面下部に表示させる為のLayoutを作成
		RelativeLayout adLayout = new RelativeLayout(this);
		adLayout.addView(av);
		
		// 広告を載せたLayoutを最上位Layoutと仮定して追加
		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams
			(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    addContentView(adLayout, adLayoutParams);

		// シェイク検出関連の初期化
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// The filtered estimate starts at zero; on a device lying flat the first reading gives
		// deltaZ = 9.8 - 0.98 = 8.82 in onSensorChanged.
		myAccelerometer[0] = 0.0f;
		myAccelerometer[1] = 0.0f;
		myAccelerometer[2] = 0.0f;
		List<Sensor> lstSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// With no accelerometer the field stays null and onResume skips registering, so shake
		// detection is off.
		if (lstSensor.size() > 0) {
			accelerometer = lstSensor.get(0);
		}

		// パラメータの復帰をします
		if (icicle != null) {
			// Reads the sub-bundle that onSaveInstanceState wrote under the same app-name key.
			Bundle bundle = icicle.getBundle(getString(R.string.app_name));
			if (bundle != null) {
				mGLView.mRenderer.methods.restoreState(bundle);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GL view must follow the activity's resume and pause so its render thread and GL
		// context are handled with it.
		mGLView.onResume();
		if (accelerometer != null) {	// シェイク検出
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onPause() {
		// Unregistered before pausing so no sensor events arrive while paused; onResume registers
		// the listener again.
		sensorManager.unregisterListener(this);	// シェイク検出
		super.onPause();
		mGLView.onPause();
		// pushStorageData runs only when the activity is really finishing, not on every pause such
		// as a camera or gallery launch.
		if (isFinishing()) {
			pushStorageData();
		}
	}
	
	@Override
	protected void onDestroy() {
	    // Releases the banner's resources before the activity is torn down.
	    if (av != null) {
	      av.destroy();
	    }
	    super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returns without calling super, so the default back handling in super.onKeyDown is
			// skipped while a save is running.
			if (mDisableBack) return false;
			int scene2 = Methods.getScene2();
			// In scenes above 1 the key asks for confirmation, and only the OK button's finish()
			// ends the activity; in other scenes it falls through to super.
			if (scene2 > 1) {
				AlertDialog.Builder ad = new AlertDialog.Builder(this);

				ad.setTitle(R.string.app_name);
				ad.setMessage(R.string.label_are_you_sure);
				ad.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					      finish();
					}
				});
				ad.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				// Non-cancelable, so the dialog can only be closed with one of its buttons.
				ad.setCancelable(false);
				ad.create();
				ad.show();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// show() returns at once: a dialog's answer arrives later through its button listener,
			// and that listener is where alert_result is written.
			switch (msg.what) {
			// スレッドから要求があった場合は、警告ダイアログを表示します
			case SHOW_EXIT_ALERT:
			{
				// OK writes alert_result 0, Cancel writes 1.
				AlertDialog.Builder ad = new AlertDialog.Builder(NVSActivity.this);

				ad.setTitle(R.string.app_name);
				ad.setMessage(R.string.label_exit);

				ad.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					  	mGLView.mRenderer.methods.alert_result = 0;
					}
				});

				ad.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					  	mGLView.mRenderer.methods.alert_result = 1;
					}
				});

				ad.setCancelable(false);
				ad.create();
				ad.show();
			}break;
			// alert_result is set to 0 before the launch, so it is set even if InfoActivity cannot
			// be started and the toast appears.
			case SHOW_WEB_ALERT:
			{
				mGLView.mRenderer.methods.alert_result = 0;
				Intent intent = new Intent(NVSActivity.this, InfoActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT).show();
				}
			}break;
			// OK records 0 and opens the store page for the id in the URL; Cancel records 1.
			case SHOW_MARKET:
			{
				AlertDialog.Builder ad = new AlertDialog.Builder(NVSActivity.this);

				ad.setTitle(R.string.app_name);
				ad.setMessage(R.string.label_market);

				ad.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mGLView.mRenderer.methods.alert_result = 0;
						final String url = "market://details?id=jp.co.dranerex.nvsfuri";
						Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT).show();
						}
					}
				});

				ad.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					  	mGLView.mRenderer.methods.alert_result = 1;
					}
				});

				ad.setCancelable(false);
				ad.create();
				ad.show();
			}break;
			// On a successful launch alert_result is left alone and set later in onActivityResult;
			// only a failed launch sets it to 0 here.
			case SHOW_GALLERY:
			{
				// MODEL_IS01 targets a named picker component, MODEL_XPERIA2 uses GET_CONTENT and
				// pins a named gallery only if its package is installed, and other models use a
				// plain ACTION_PICK for images.
				if (mGLView.mRenderer.methods.mModel == MODEL_IS01)
				{
					// マルチメディアカードアプリを使用
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					intent.setClassName("jp.co.sharp.android.cm", "jp.co.sharp.android.cm.main.view.ContentManagerActivity");
					intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
					intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					try {
						startActivityForResult(intent, GALLERY_ACTIVITY);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT).show();
				  		mGLView.mRenderer.methods.alert_result = 0;
					}
				}
				else if (mGLView.mRenderer.methods.mModel == MODEL_XPERIA2)
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

					// Gallery3Dが立ち上がるようにパラメータを加える
					final String GALLERY_PACKAGE = "com.cooliris.media";
					boolean installedGallery = false;
					PackageManager pm = getPackageManager();
					try {
						// getPackageInfo throws NameNotFoundException when the package is missing,
						// so reaching the next line means it is installed.
						pm.getPackageInfo(GALLERY_PACKAGE, PackageManager.GET_ACTIVITIES);
						installedGallery = true;
					} catch (PackageManager.NameNotFoundException e) {
					}
					if (installedGallery) {
						intent.setClassName(GALLERY_PACKAGE, "com.cooliris.media.Gallery");
					}

					try {
						startActivityForResult(intent, GALLERY_ACTIVITY);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT).show();
				  		mGLView.mRenderer.methods.alert_result = 0;
					}
				}
				else
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					intent.setType("image/*");
					intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					try {
						startActivityForResult(intent, GALLERY_ACTIVITY);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT).show();
				  		mGLView.mRenderer.methods.alert_result = 0;
					}
				}
			}break;
			case TAKE_PHOTO:
			{
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				// MODEL_XPERIA1 asks for the image in the result extras, MODEL_GALAXY counts
				// media-store images before launching, and every other model gets an output file
				// Uri to write to.
				switch(mGLView.mRenderer.methods.mModel) {
				case	MODEL_XPERIA1:
					intent.putExtra("return-data", true);
					break;
				case	MODEL_GALAXY:
					// Galaxy系の内カメラ暫定対応
					startCamera();
					break;
				default:
					// 保存領域の確保
					File dir = new File(Environment.getExternalStorageDirectory().getPath(), "shakinchange");
					if (!dir.exists()) {
						dir.mkdir();
					}
					// 自動連番ファイル名生成
					// The file name is the current time in milliseconds plus ".jpg".
					File file = new File(dir.getPath(), String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".jpg");
					// Kept in mWriteImageUri so onActivityResult can use the file the camera
					// wrote; SEND_MAIL and SHOW_TWITTER also read it later.
					mGLView.mRenderer.methods.mWriteImageUri = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mGLView.mRenderer.methods.mWriteImageUri);
					break;
				}
				try {
					startActivityForResult(intent, CAMERA_ACTIVITY);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT).show();
			  		mGLView.mRenderer.methods.alert_result = 0;
				}
			}break;
			case SHOW_READ_ERROR:
			{
				Toast.makeText(NVSActivity.this, R.string.label_load_failed, Toast.LENGTH_SHORT).show();
				mGLView.mRenderer.methods.alert_result = 0;
			}break;
			case SHOW_READ_WAIT:
			{
				// Cancels any toast still showing so the loading message appears at once.
				if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(NVSActivity.this, R.string.label_load_photo, Toast.LENGTH_SHORT);
				mToast.show();
				mGLView.mRenderer.methods.alert_result = 0;
			}break;
			// If storage is not mounted, the alert is shown and the save steps below are skipped.
			case SHOW_SAVING_WAIT:
			{
				// 外部ストレージへのアクセスが許可されていることを確認してから保存します。
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 外部ストレージの状況を調べて、保存できなかった場合はアラートを出します。
					AlertDialog.Builder ad = new AlertDialog.Builder(NVSActivity.this);
	
					ad.setTitle(R.string.app_name);
					ad.setMessage(R.string.label_save_failed);
	
					ad.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						  	mGLView.mRenderer.methods.alert_result = 0;
						}
					});
	
					ad.setCancelable(false);
					ad.create();
					ad.show();
					// Runs right after show() and before any button press, so 1 (failure) stays in
					// place until OK sets it to 0.
					mGLView.mRenderer.methods.alert_result = 1;	//　保存の失敗
					break;
				}
				// 必要な空き容量（10MB）を確認します。
				if (!checkStorageFree()) break;

				// 保存中は戻るキーを無効にし、画面をフェードで覆う
				mDisableBack = true;
				// When space is short, checkStorageFree has already shown its alert and set
				// alert_result. Here the fade layer grows to full height; the LayoutParams object
				// is changed in place, so requestLayout is needed for the change to show.
				fadeLayout.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			    fadeLayout.requestLayout();

			    if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(NVSActivity.this, R.string.label_save_photo, Toast.LENGTH_SHORT);
				mToast.show();
				mGLView.mRenderer.methods.alert_result = 0;
			}break;
			// Undoes the SHOW_SAVING_WAIT state (layer hidden, back key enabled, toast dropped)
			// and sets alert_result to -1 until OK sets it to 0.
			case SHOW_SAVING_ERROR:
			{
				fadeLayout.getLayoutParams().height = 0;
			    fadeLayout.requestLayout();

			    mGLView.mRenderer.methods.alert_result = -1;
			    mDisableBack = false;
			    if (mToast != null) {
					mToast.cancel();
					mToast = null;
				}
				AlertDialog.Builder ad = new AlertDialog.Builder(NVSActivity.this);

				ad.setTitle(R.string.app_name);
				ad.setMessage(R.string.label_save_failed);

				ad.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					  	mGLView.mRenderer.methods.alert_result = 0;
					}
				});

				ad.setCancelable(false);
				ad.create();
				ad.show();
			}break;
			// Only closes the status toast; the fade layer and back key are left as they are.
			case SHOW_TOAST_FINISH:
			{
			    if (mToast != null) {
					mToast.cancel();
					mToast = null;
				}
			}break;
			// Same undo as the error case, then a confirmation; alert_result is written only when
			// OK is pressed, and then to 0.
			case SHOW_SAVING_FINISH:
			{
				mDisableBack = false;
				fadeLayout.getLayoutParams().height = 0;
			    fadeLayout.requestLayout();

			    if (mToast != null) {
					mToast.cancel();
					mToast = null;
				}
				AlertDialog.Builder ad = new AlertDialog.Builder(NVSActivity.this);

				ad.setTitle(R.string.app_name);
				ad.setMessage(R.string.label_save);

				ad.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					  	mGLView.mRenderer.methods.alert_result = 0;
					}
				});

				ad.setCancelable(false);
				ad.create();
				ad.show();
			}break;
			// Ends the saving state, then offers the saved file as an attachment through a
			// chooser; the return clears mWriteImageUri in onActivityResult.
			case SEND_MAIL:
			{
				mDisableBack = false;
			    fadeLayout.getLayoutParams().height = 0;
			    fadeLayout.requestLayout();

			    if (mToast != null) {
					mToast.cancel();
					mToast = null;
				}

				Intent send_mail = new Intent(Intent.ACTION_SEND);
				send_mail.setType("image/jpg");
				send_mail.putExtra(Intent.EXTRA_STREAM, mGLView.mRenderer.methods.mWriteImageUri);
				send_mail.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.label_subject));	// 件名
				send_mail.putExtra(Intent.EXTRA_TEXT, getText(R.string.label_body));		// 本文

				try {
					startActivityForResult(Intent.createChooser(send_mail, getResources().getText(R.string.app_name)), MAIL_ACTIVITY);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT).show();
				  	mGLView.mRenderer.methods.alert_result = 0;
				}
			}break;
			// Passes the saved file's path, not its Uri; started with startActivity, so no result
			// comes back to onActivityResult.
			case SHOW_TWITTER:
			{
				mDisableBack = false;
			    fadeLayout.getLayoutParams().height = 0;
			    fadeLayout.requestLayout();

			    if (mToast != null) {
					mToast.cancel();
					mToast = null;
				}

				Intent intent = new Intent(NVSActivity.this, TwitterActivity.class);
				intent.putExtra(TwitterActivity.MEDIA_FILE, mGLView.mRenderer.methods.mWriteImageUri.getPath());
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT).show();
			  		mGLView.mRenderer.methods.alert_result = 0;
				}
			}break;
			}
		}
	}

	// SDカードの必要容量を見る
	boolean checkStorageFree() 
	{
		// Free KB = block size times available blocks, divided by 1024. Example: 4096-byte blocks
		// with 2000 free gives 8000 KB, below 10240, so the alert is shown, alert_result becomes 1
		// and false is returned; OK later sets 0.
		boolean bFree = false;

		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs stat = new StatFs(sdcardPath);
		long blockSize = stat.getBlockSize();
		long availableBlockCount = stat.getAvailableBlocks();
		long freeSize = (blockSize * availableBlockCount) / 1024;
		if (freeSize > FREESIZE) {
			bFree = true;
		} else {
			AlertDialog.Builder ad = new AlertDialog.Builder(NVSActivity.this);

			ad.setTitle(R.string.app_name);
			ad.setMessage(R.string.label_storage_free);

			ad.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				  	mGLView.mRenderer.methods.alert_result = 0;
				}
			});

			ad.setCancelable(false);
			ad.create();
			ad.show();
			mGLView.mRenderer.methods.alert_result = 1;	//　保存の失敗
		}
		return bFree;
	}

	// 各種カメラアプリを制御します。
	private void startCamera() {
		// Only the row count is used; no columns or sort order are requested.
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor imageCursor = getContentResolver().query(images, null, null, null, null);
		Methods.PrintDebugString("picture num  = " + imageCursor.getCount());
		prev_picture_num = imageCursor.getCount();
		imageCursor.close();
	}

	/**
	 * Rows are sorted by DATE_TAKEN ascending, so if the count has grown past prev_picture_num the
	 * last row is taken as the new photo and its _ID is appended to the external images Uri.
	 * alert_result ends as 1 when a new image is found and 0 otherwise.
	 */
	private void stopCamera() {
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		Cursor imageCursor = getContentResolver().query(images, null, null,
				null, MediaStore.Images.Media.DATE_TAKEN + " ASC");
		Methods.PrintDebugString("picture num  = " + imageCursor.getCount());
		mGLView.mRenderer.methods.alert_result = 0;
		if (imageCursor.getCount() > prev_picture_num) {
			imageCursor.moveToLast();
			mGLView.mRenderer.methods.mImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageCursor.getString(
					imageCursor.getColumnIndex(MediaStore.MediaColumns._ID)));
			mGLView.mRenderer.methods.alert_result = 1;
		}
		imageCursor.close();
	}

	String contentIdtoFilename(Uri imageuri)
	{
		// uriが空であれば何もしません。
		if (imageuri == null) return null;
		// Xperiaの場合、file:///始まりの可能性があります。
		if (imageuri.toString().toLowerCase().contains("file:///")) return null;

		String imageFilename = null;
		Cursor c = null;
		try {
		    c= getContentResolver().query(imageuri, null, null, null, null);
		    if (c != null && c.moveToFirst()) {
		        int index = c.getColumnIndex(MediaStore.Images.Media.DATA);
		        if (index >= 0) imageFilename = c.getString(index);
		    }
		} finally {
		    if (c != null) {
		        c.close();
		    }
		}
		return imageFilename;
	}

	// アクッティビティ達から抜けた後の処理をします。
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	 	// Each branch sets alert_result: 1 when an image is ready, 0 when the user cancels, no new
	 	// image is found, or the mail chooser returns.
	 	super.onActivityResult(requestCode, resultCode, intent);
	  	Methods.PrintDebugString("onActivityResult: " + resultCode);
	  	String imageFilename;
	  	
	  	switch(requestCode) {
		case GALLERY_ACTIVITY:
			// フォトギャラリーからの戻り値
	    	if (resultCode == RESULT_OK) {
		      	mGLView.mRenderer.methods.mImageUri = intent.getData();
				mGLView.mRenderer.methods.alert_result = 1;

				// すべてのアクセスがコンテントURIになるわけではない
				imageFilename = contentIdtoFilename(mGLView.mRenderer.methods.mImageUri);
				if (imageFilename != null)
				{
					mGLView.mRenderer.methods.mImageUri = Uri.parse("file:///" + imageFilename);
				}
			    if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(NVSActivity.this, R.string.label_load_photo, Toast.LENGTH_LONG);
				mToast.show();
	    	} else {
		  		mGLView.mRenderer.methods.alert_result = 0;
	    	}
	    	break;
		case CAMERA_ACTIVITY:
			// カメラアプリとの実装はシンプルですが、機種差を強く反映したものになります。
	    	if (resultCode == RESULT_OK) {
	    		switch(mGLView.mRenderer.methods.mModel) {
				// The image comes back either as a Uri in the result data or, when that is null,
				// as a Bitmap under the "data" extra; mBitmap is cleared first so an earlier
				// bitmap is not reused.
				case MODEL_XPERIA1:	// Xpria1 の 起動が来た場合はBitmap
					mGLView.mRenderer.methods.mBitmap = null;
					mGLView.mRenderer.methods.mImageUri = intent.getData();
			    	if (mGLView.mRenderer.methods.mImageUri == null) {
						Bundle extras = intent.getExtras();
						mGLView.mRenderer.methods.mBitmap = (Bitmap) extras.get("data");
						if (extras.containsKey(MediaStore.EXTRA_OUTPUT)) {
							Methods.PrintDebugString("This is a large image: ");
						} else {
							Methods.PrintDebugString("This is a small image: ");
						}
			    	}
					break;
				case	MODEL_GALAXY:
					// Galaxy系の内カメラ暫定対応
					stopCamera();
					break;
				// The camera wrote to mWriteImageUri, so that file becomes the image and a
				// media-store row describing it is inserted.
				default:
					// カメラで撮影した場合は、ImageUriに格納した値をそのまま利用します。
					mGLView.mRenderer.methods.mBitmap = null;
					mGLView.mRenderer.methods.mImageUri = mGLView.mRenderer.methods.mWriteImageUri;
					File file = new File(mGLView.mRenderer.methods.mImageUri.getPath());
					
					long nDate = System.currentTimeMillis();
					// For MODEL_IS01 the date columns get seconds; for other models they get
					// milliseconds.
					if (mGLView.mRenderer.methods.mModel == MODEL_IS01) nDate = nDate / 1000;
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "SHAKIN'CHANGE PHOTO");
					values.put(MediaStore.Images.Media.DESCRIPTION, "taken with Android");
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.Media.DATA, mGLView.mRenderer.methods.mImageUri.getPath());
					values.put(MediaStore.Images.Media.SIZE, file.length());
					values.put(MediaStore.Images.Media.DATE_ADDED, nDate);
					values.put(MediaStore.Images.Media.DATE_TAKEN, nDate);
					values.put(MediaStore.Images.Media.DATE_MODIFIED, nDate);
					getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					break;
				}
		    	// This is set for every model once RESULT_OK arrives, after the model-specific
		    	// branch has run; on Galaxy, stopCamera has set it from the media store.
		    	if (mGLView.mRenderer.methods.mModel != MODEL_GALAXY) mGLView.mRenderer.methods.alert_result = 1;

				// すべてのアクセスがコンテントURIになるわけではない
				imageFilename = contentIdtoFilename(mGLView.mRenderer.methods.mImageUri);
				if (imageFilename != null)
				{
					mGLView.mRenderer.methods.mImageUri = Uri.parse("file:///" + imageFilename);
				}
	    	} else {
		  		mGLView.mRenderer.methods.alert_result = 0;
	    	}
			break;
		case MAIL_ACTIVITY:
	   		mGLView.mRenderer.methods.alert_result = 0;
	   		mGLView.mRenderer.methods.mWriteImageUri = null;		// 保存ファイル名を消して二重保存を防ぎます。
			break;
		default:
			break;
		}
  }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Methods.PrintDebugString("onSaveInstanceState");
		// Stored under the app-name key that onCreate reads back.
		outState.putBundle(getString(R.string.app_name), mGLView.mRenderer.methods.saveState(new Bundle()));
	}

	// シェイク検出
    private Sensor accelerometer;
    private SensorManager sensorManager;
	/**
	 * Per-axis low-pass estimate of the steady part of the acceleration, mostly gravity.
	 */
	private float[] myAccelerometer = new float[3];
	/**
	 * Time of the last trigger in milliseconds; it starts at 0, so the first reading above the
	 * threshold always passes the interval test.
	 */
	private long lastTime;

	@Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == accelerometer) {
		    // Each axis keeps 10% of the new reading and 90% of the old estimate; each delta below
		    // is the reading minus that estimate. Example: estimate (0, 0, 9.8) and reading (8, 0,
		    // 9.8) give an x estimate of 0.8, deltaX 7.2 and length 7.2, which is at least 7.0, so
		    // updateFaceParts runs if more than 500 ms have passed.
		    myAccelerometer[0] = event.values[0] * kFilteringFactor
		                        + myAccelerometer[0] * (1.0f - kFilteringFactor);
		    myAccelerometer[1] = event.values[1] * kFilteringFactor
		                        + myAccelerometer[1] * (1.0f - kFilteringFactor);
		    myAccelerometer[2] = event.values[2] * kFilteringFactor
		                        + myAccelerometer[2] * (1.0f - kFilteringFactor);
		    float deltaX = event.values[0] - myAccelerometer[0];
		    float deltaY = event.values[1] - myAccelerometer[1];
		    float deltaZ = event.values[2] - myAccelerometer[2];
		    float acceleration = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
		    if (acceleration >= kAccelerationThreshold && System.currentTimeMillis() > lastTime + kMinEraseInterval) {
				updateFaceParts(deltaX, deltaY, deltaZ, acceleration);
				// The time is read again after the native call, so the call's own run time counts
				// toward the 500 ms gap.
				lastTime = System.currentTimeMillis();
		    }
 		}
	}
        
	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
	}

	/**
	 * Native functions from the library loaded in the static block below.
	 */
	private static native void updateFaceParts(float x, float y, float z, float acceleration);
    private static native void pushStorageData();

    static {
      // Loaded in the static initializer, so the native methods are bound before any instance code
      // can call them.
      System.loadLibrary("nvsfuri");
    }
}
