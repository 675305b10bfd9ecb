/*
 * Bridges Java and native code for photo loading, photo saving and alerts. Native methods hold the
 * scene state and receive the photo. Java methods read an image from a content URI or a camera
 * bitmap, then either pass JPEG bytes to readExifStoreData or decode the image, limit each side to
 * 1024 pixels and hand the pixels to storePhotoImage. Saving turns ARGB pixels into a JPEG under
 * external storage and registers it in the media store. setMainHandler and setContentResolver must
 * be called before the alert, load and save methods, which use these fields without null checks
 * and report errors as messages to the main handler.
 */
package jp.co.dranerex.nvsfurif;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

class Methods {
	int[] bi = new int[4096]; // ImageBuffer for JNI Call
	private Handler mainHandler = null;
	private ContentResolver contentResolver = null;
	
	// Photo URI
	public Uri mImageUri = null;
	public Uri mWriteImageUri = null;

	// Photo Bitmap
	public Bitmap mBitmap = null;

	// Display Messages
	public int alert_type = -1;
	/**
	 * -1 means no answer yet for alert_type; alert_message treats any value of 0 or more as a
	 * finished alert.
	 */
	public int alert_result = -1;
	
	/**
	 * Scene number captured by saveState or read back by restoreState; -1 until either runs.
	 */
	public int mScene = -1;
	public int mModel; // 1: Xperia 1.6, 2: Xperia, 3: IS01/SH-10B/IS03, 4: SC-02B/SC-01C, 5: X06HT
	
	public static final int IO_BUFFER_SIZE = 64*1024;
	
	/**
	 * Sets mModel by matching lower-cased substrings of Build.MODEL; the first matching branch
	 * wins, and any other model keeps MODEL_UNKNOWN. In the first branch, a release string
	 * containing "1.6" replaces MODEL_XPERIA2 with MODEL_XPERIA1.
	 */
	public Methods(Context context){
		PrintDebugString(Build.MODEL);

		// detect model
		mModel = NVSActivity.MODEL_UNKNOWN;
		if(Build.MODEL.toLowerCase().contains("so-01b")){
			mModel = NVSActivity.MODEL_XPERIA2;
			if(Build.VERSION.RELEASE.contains("1.6")){
				//Xperia 1.x
				mModel = NVSActivity.MODEL_XPERIA1;
			}
		}else if(Build.MODEL.toLowerCase().contains("is01") ||
				Build.MODEL.toLowerCase().contains("sh-10b") ||
				Build.MODEL.toLowerCase().contains("is03")){
			mModel = NVSActivity.MODEL_IS01;
		}else if(Build.MODEL.toLowerCase().contains("sc-02b") ||
				Build.MODEL.toLowerCase().contains("sc-01c")){
			mModel = NVSActivity.MODEL_GALAXY;
		}else if(Build.MODEL.toLowerCase().contains("x06ht")){
			mModel = NVSActivity.MODEL_DESIRE;
		}
	}

	public void setMainHandler(Handler handler){
		mainHandler = handler;
	}
	
	public void setContentResolver(ContentResolver resolver){
		contentResolver = resolver;
	}
	
	// Scene
	public static native int getScene();
	public static native int getScene2();
	public static native void setScene(int scene);

	// Loading Photo
	public static native String copyFilename2();
	public static native int readExifStoreData(byte[] data, int x);
	public static native void storePhotoImage(int[] data, int width, int height);
	public static native int copyFilename(String filename);
	
	// Debug Print
	public static final void PrintDebugString(String msg)	{
	}

	// Get System Language
	public int getLanguage(){
		// Returns 0 for Japanese and 1 for any other language.
		String locale = Locale.getDefault().getLanguage();
    	if(locale.equals(Locale.JAPANESE.getLanguage())){
    		return 0;
    	}else{
    		return 1;
    	}
	}
	

	////////////////////////////////////////////////////////
	// Alert System between JNI and Java
	////////////////////////////////////////////////////////
	// Show Alert Message (it takes bit time for user to response)
	public void alert_message(int type){
		// A message is posted only for a new type or once the previous alert has an answer;
		// calling again with the same type while the result is still -1 does nothing, so a pending
		// alert is not reposted.
		if(alert_type!=type || alert_result>=0){
			alert_type = type;
			alert_result = -1; // reset alert result
			mainHandler.sendMessage(mainHandler.obtainMessage(type));
		}
	}
	
	// Get Alert Result
	public int getAlertResult(){
		return alert_result;
	}

	////////////////////////////////////////////////////////
	// Photo system
	////////////////////////////////////////////////////////
	// save to gallery
	public int machine_saveToGallery(int[] data, int width, int height){
		// Returns 1 on success, 0 on failure. Both an unmounted card and any exception send
		// SHOW_SAVING_ERROR.
		int stat = 1;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    		mainHandler.sendMessage(mainHandler.obtainMessage(NVSActivity.SHOW_SAVING_ERROR));
    		stat = 0;
    	}else{
    		System.gc();
    		try{
    			// The folder is created only if it does not exist yet; the result of mkdir is not
    			// checked.
    			File sddir=new File(Environment.getExternalStorageDirectory().getPath(), "shakinchange");
    			if(!sddir.exists()){
    				sddir.mkdir();
    			}

    			/////////////////////////////
    			File file=new File(sddir.getPath(), String.valueOf(Calendar.getInstance().getTimeInMillis())+".jpg");
    			// The file name is the current time in milliseconds plus ".jpg"; the URI is kept
    			// in mWriteImageUri so saveState can persist it.
    			mWriteImageUri = Uri.fromFile(file);

    			System.gc();

    			// data must hold at least width*height ARGB pixels, row by row.
    			Bitmap photo = Bitmap.createBitmap(data,width,height,Bitmap.Config.ARGB_8888);

    			OutputStream outputStream = contentResolver.openOutputStream(mWriteImageUri);
    			// JPEG quality 90 on a 0 to 100 scale.
    			photo.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
    			outputStream.close();

    			// release the photo bitmap
    			photo.recycle();
    			photo = null;
    			data = null;
    			System.gc();

    			// The timestamp is in milliseconds, but IS01 stores seconds.
    			long nDate = System.currentTimeMillis();
    			// IS01 needs to /1000L
    			if(mModel==NVSActivity.MODEL_IS01){
    				nDate /= 1000L;
    			}
    			
    			// do the final step to insert the photo into the gallery with other information
    			ContentValues values = new ContentValues();

    	        values.put(Media.TITLE, "SHAKIN'CHANGE PHOTO");
    	        values.put(Media.DESCRIPTION, "taken with Android");
    	        values.put(Media.MIME_TYPE, "image/jpeg");
    	        values.put(Media.DATA, mWriteImageUri.getPath());
    	        // The size is read after the stream is closed, so it is the length of the written
    	        // JPEG.
    	        values.put(Media.SIZE, file.length());
    	        values.put(Media.DATE_ADDED, nDate);
    	        values.put(Media.DATE_TAKEN, nDate);
    	        values.put(Media.DATE_MODIFIED, nDate);

    	        // The media store row carries the file path, size and the same timestamp for
    	        // added, taken and modified.
    	        contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values);
    		}catch(Exception e){
    			PrintDebugString(e.toString());
    			mainHandler.sendMessage(mainHandler.obtainMessage(NVSActivity.SHOW_SAVING_ERROR));
    			stat = 0;
    		}
    	}

		return stat;
	}
	
	/**
	 * Copies in 64 KB chunks until read returns -1; neither stream is closed here.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}	
	
	/**
	 * Reads the whole content at uri into memory. Returns null for a null uri, a missing target or
	 * an I/O error; the BufferedOutputStream is flushed before the bytes are taken, so the array
	 * holds everything copied.
	 */
	byte[] readImageByte(Uri uri){
		if( uri == null){
        	return null;
        }
    	
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        
        try {
			 inputStream = new BufferedInputStream( contentResolver.openInputStream(uri), IO_BUFFER_SIZE);
			 outputStream = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			 copy(inputStream, outputStream);
			 outputStream.flush();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				}
			catch (IOException e) {}
			try {
				if (outputStream != null) {
						outputStream.close();
				}
			}
			catch (IOException e) {}
		}
        return dataStream.toByteArray();
	}
	
	/**
	 * Decodes only the header: with inJustDecodeBounds set, only outWidth, outHeight and
	 * outMimeType are filled in and no pixels are allocated; undecodable data leaves the sizes at
	 * -1, which loadImage rejects.
	 */
	private Options getImageInfo(byte[] data){
		if( data == null){
			return null;
		}
        
        Options opt = new Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        
        return opt; 
	}
	
	public boolean loadImage(Uri uri){
		boolean stat = true;
		byte[] data = readImageByte(uri);
		if( data == null){
        	stat = false;
        }else{
        	Options bm_opt = getImageInfo(data);
        	if(bm_opt == null){
        		stat = false;
        	}else if (bm_opt.outWidth < 0 || bm_opt.outHeight < 0){
        		stat = false;
        	}else{
        		// JPEG bytes go to native code as they are, and only a negative orientation result
        		// fails; other formats are decoded and downsampled here.
        		if(bm_opt.outMimeType.equals("image/jpeg")){
        			// read exif and store the data in native code
        			int exif_orientation = readExifStoreData(data, data.length);
        			if (exif_orientation < 0){
        				stat = false;
        			}
        			PrintDebugString("file size = " + data.length);
        			PrintDebugString("exif orientation = " + exif_orientation);
        		}else{
            		// calculate scale
            		int sx = 0;
            		while(bm_opt.outWidth >> sx > 1024) sx++;
            		int sy = 0;
            		while(bm_opt.outHeight >> sy > 1024) sy++;
            		// sx and sy count halvings until each side is at most 1024, and the larger
            		// count wins. For 3000x2000: sx=2 (750), sy=1 (1000), scale=2, inSampleSize=4,
            		// giving about 750x500.
            		int scale = sx > sy ? sx : sy;            	
                	bm_opt.inSampleSize = 1 << scale;

                	// and decode
                	bm_opt.inJustDecodeBounds = false;
                	Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, bm_opt);
                	data = null;
                	System.gc();

                	if(bm == null){
                		stat = false;
                	}else{
                		// The decoded size is checked again, and a side over 1024 fails the load
                		// before any pixel buffer is allocated.
                		int width = bm.getWidth();
                		int height = bm.getHeight();
                		// recheck loaded image 
                		if(width > 1024 || height > 1024){
                    		stat = false;
                		}else{
                    		// initialize ImageBuffer
                    		int[] bi = new int[width*height];
                    		// Pixels are copied row-major with a stride of width, the layout
                    		// storePhotoImage receives.
                    		bm.getPixels(bi,0,width,0,0,width,height);

                    		// release bitmap
                    		bm.recycle();
                    		bm = null;
                    		System.gc();

                    		storePhotoImage(bi,width,height);
                    		bi = null;
                		}
                	}
        		}	
        	}
        }
		data = null;
		return stat;
	}
	
	// Load photo from gallery
	public int machine_loadFromGallery(){
		int stat = 1;
		// No URI returns 0 with no message; a failed load also sends SHOW_READ_ERROR.
		if( mImageUri == null ){
			stat = 0;
		}else{
			PrintDebugString("loadFromGallery: "+mImageUri.toString());
			System.gc();
			// A failed load sends SHOW_READ_ERROR; success returns 1.
			if(!loadImage(mImageUri)){
        		mainHandler.sendMessage(mainHandler.obtainMessage(NVSActivity.SHOW_READ_ERROR));
        		stat = 0;
			}else{
				System.gc();
			}
		}
		return stat;
	}

	// Load photo from camera
	public int machine_loadFromCamera(){
		int stat = 1;
		System.gc();
		// A camera bitmap in mBitmap takes priority; without one, this falls back to loading
		// mImageUri from the gallery.
		if(mBitmap != null){
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			PrintDebugString("XY("+width+","+height+")");
			int[] bi;
			if(width > 1024 || height > 1024){
    			// recreate bitmap
	    		float scale = (float)1024 / Math.max(mBitmap.getWidth(), mBitmap.getHeight());
	    		// The factor maps the longer side to 1024: 2048x1536 gives 0.5 and a 1024x768
	    		// result; filtering is on for the resize.
	    		Matrix matrix = new Matrix();
	    		matrix.postScale(scale, scale);
	    		matrix.postRotate(0); //rotate image
	    		try{
		    		// If memory runs out, this returns 0 without posting an error message.
		    		Bitmap resizedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
		
		    		mBitmap.recycle();
		    		mBitmap = null;
		    		System.gc();
		    		
		    		width = resizedBitmap.getWidth();
		    		height = resizedBitmap.getHeight();
		    		
		    		// initialize ImageBuffer
		    		bi = new int[width*height];
		    		resizedBitmap.getPixels(bi,0,width,0,0,width,height);
		
		    		resizedBitmap.recycle();
		    		resizedBitmap = null;
		    		System.gc();
	    		}catch(OutOfMemoryError e){
	    			// loading failure
	    			return 0;
	    		}
			}else{
				// initialize ImageBuffer
				bi = new int[width*height];
				mBitmap.getPixels(bi,0,width,0,0,width,height);				
			
	    		// release bitmap
				mBitmap.recycle();
				mBitmap = null;
	    		System.gc();
			}

    		// On either path the bitmap has been recycled and mBitmap cleared before native code
    		// gets the pixels.
    		storePhotoImage(bi,width,height);
    		bi = null;
    		System.gc();
		}else{
    		stat = machine_loadFromGallery();
		}
		
		return stat;
	}

	// set mImageUri from the native file name
	public int setFileURI(){
    	// mImageUri is replaced before the check, so it changes even when 0 is returned. The
    	// stream is opened only to test that the target exists and is closed at once.
    	String image = copyFilename2();
		mImageUri = Uri.parse(image);
		InputStream inputStream = null;
        try {
			 inputStream = contentResolver.openInputStream(mImageUri);
		} catch (FileNotFoundException e) {
			return 0;
		} finally {
			try {
				if (inputStream != null) inputStream.close();
				}
			catch (IOException e) {}
		}
        return 1;
	}
	
	// Store state into the bundle
	public Bundle saveState(Bundle icicle){
		// The scene is read from native code; the URIs are stored only when set, under "image" and
		// "writeimage".
		mScene = getScene();
		icicle.putInt("scene", mScene);
        if( mImageUri != null){
	        icicle.putString("image", mImageUri.toString());
        }
        if( mWriteImageUri != null){
	        icicle.putString("writeimage", mWriteImageUri.toString());
        }
		return icicle;
	}
	
	public void restoreState(Bundle icicle){
		// getInt yields 0 when "scene" is absent; a URI already set is kept when its key is
		// missing from the bundle.
		mScene = icicle.getInt("scene"); 
		PrintDebugString("restore scene = " + mScene);
		String image = icicle.getString("image");
		if(image != null){
			PrintDebugString("restore image = " + image);
			mImageUri = Uri.parse(image);
		}
		String writeimage = icicle.getString("writeimage");
		if(writeimage != null){
			PrintDebugString("restore writeimage = " + writeimage);
			mWriteImageUri = Uri.parse(writeimage);
		}
	}
}
