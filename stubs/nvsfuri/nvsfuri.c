/*
 * Stand-in for the native engine libnvsfuri (the real engine and renderer are not rebuilt here).
 * It draws nothing. It gives every native method that NVSActivity, NVSRenderer, NVSGLSurfaceView
 * and Methods declare, prints each call but nativeRender as one line through Java's System.out,
 * and plays the engine's part towards Methods:
 * - scenes: 0 title, 1 a photo is being picked or taken, 2 a photo is loaded;
 * - a single finger's tap (touch up) at y falls in band y*13/height, one band per request constant
 *   of NVSActivity (0 SHOW_WEB_ALERT .. 12 SHOW_TWITTER): web, exit, gallery, camera and market
 *   send their request; with a photo, saving, mail and Twitter start a save (SHOW_SAVING_WAIT);
 *   nothing happens while a request waits for its answer;
 * - nativeRender follows up the waiting request once getAlertResult() is 0 or more: loads the
 *   picked photo, saves the photo's pixels, or drops the photo on exit;
 * - the photo is kept as pixels: storePhotoImage copies them, readExifStoreData decodes the JPEG
 *   with android.graphics.BitmapFactory.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SHOW_WEB_ALERT 0
#define SHOW_EXIT_ALERT 1
#define SHOW_GALLERY 2
#define TAKE_PHOTO 3
#define SEND_MAIL 4
#define SHOW_MARKET 5
#define SHOW_READ_WAIT 6
#define SHOW_SAVING_WAIT 8
#define SHOW_SAVING_FINISH 9
#define SHOW_TOAST_FINISH 11
#define SHOW_TWITTER 12
#define BANDS 13

static jobject g_methods;
static int disp_w, disp_h, surf_w, surf_h;
static jlong archive_len;
static int scene, pending = -1, save_from = -1, shakes;
static jint *photo;
static int photo_w, photo_h;
static jbyte *jpeg;
static jsize jpeg_len;
static char filename[1024];
static int has_filename;

/* One line to System.out, so that it lands in order with what Java prints. */
static void say(JNIEnv *env, const char *fmt, ...)
{
	char buf[1200];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, sys,
		(*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	jstring line = (*env)->NewStringUTF(env, buf);
	(*env)->CallVoidMethod(env, out, println, line);
	(*env)->DeleteLocalRef(env, line);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, sys);
}

static void drop_photo(void)
{
	free(photo);
	photo = NULL;
	photo_w = photo_h = 0;
	free(jpeg);
	jpeg = NULL;
	jpeg_len = 0;
}

static void keep_photo(const jint *pixels, int width, int height)
{
	free(photo);
	photo = malloc(sizeof(jint) * (size_t)width * (size_t)height);
	memcpy(photo, pixels, sizeof(jint) * (size_t)width * (size_t)height);
	photo_w = width;
	photo_h = height;
}

static jint call_int(JNIEnv *env, jobject methods, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, methods);
	jint r = (*env)->CallIntMethod(env, methods, (*env)->GetMethodID(env, cls, name, "()I"));
	(*env)->DeleteLocalRef(env, cls);
	return (*env)->ExceptionCheck(env) ? 0 : r;
}

static void alert(JNIEnv *env, jobject methods, int type)
{
	jclass cls = (*env)->GetObjectClass(env, methods);
	(*env)->CallVoidMethod(env, methods, (*env)->GetMethodID(env, cls, "alert_message", "(I)V"), type);
	(*env)->DeleteLocalRef(env, cls);
}

/* NVSRenderer */

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_NVSRenderer_nativeInit(JNIEnv *env, jclass c,
	jobject methods, jint width, jint height, jobject fd, jlong offset, jlong length)
{
	say(env, "nvsfuri: nativeInit(%d, %d, archive %lld bytes at %lld)", width, height, (long long)length, (long long)offset);
	if (g_methods != NULL) (*env)->DeleteGlobalRef(env, g_methods);
	g_methods = (*env)->NewGlobalRef(env, methods);
	disp_w = width;
	disp_h = height;
	surf_w = surf_h = 0;
	archive_len = length;
	scene = 0;
	pending = save_from = -1;
	shakes = 0;
	has_filename = 0;
	drop_photo();
}

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_NVSRenderer_nativeSurfaceLost(JNIEnv *env, jclass c)
{
	say(env, "nvsfuri: nativeSurfaceLost()");
}

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_NVSRenderer_nativeResume(JNIEnv *env, jclass c, jobject methods, jint type)
{
	say(env, "nvsfuri: nativeResume(%d)", type);
	if (type < 0) return;
	scene = type;
	if (scene == 2 && photo == NULL) {
		// the photo is read again from where it came from
		if (has_filename) call_int(env, methods, "setFileURI");
		if (call_int(env, methods, "machine_loadFromGallery") != 1) scene = 0;
	}
}

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_NVSRenderer_nativeResize(JNIEnv *env, jclass c, jint width, jint height)
{
	say(env, "nvsfuri: nativeResize(%d, %d)", width, height);
	surf_w = width;
	surf_h = height;
}

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_NVSRenderer_nativeRender(JNIEnv *env, jclass c, jobject methods)
{
	if (pending < 0) return;
	int result = call_int(env, methods, "getAlertResult");
	if (result < 0) return;
	int request = pending;
	pending = -1;
	switch (request) {
	case SHOW_GALLERY:
	case TAKE_PHOTO:
		if (result == 1) {
			alert(env, methods, SHOW_READ_WAIT);
			if (call_int(env, methods, request == SHOW_GALLERY ? "machine_loadFromGallery" : "machine_loadFromCamera") == 1
					&& photo != NULL) {
				scene = 2;
				alert(env, methods, SHOW_TOAST_FINISH);
				break;
			}
		}
		scene = 0;
		drop_photo();
		break;
	case SHOW_SAVING_WAIT:
		if (result == 0 && photo != NULL) {
			jintArray pixels = (*env)->NewIntArray(env, photo_w * photo_h);
			(*env)->SetIntArrayRegion(env, pixels, 0, photo_w * photo_h, photo);
			jclass cls = (*env)->GetObjectClass(env, methods);
			jint saved = (*env)->CallIntMethod(env, methods,
				(*env)->GetMethodID(env, cls, "machine_saveToGallery", "([III)I"), pixels, photo_w, photo_h);
			(*env)->DeleteLocalRef(env, pixels);
			if (!(*env)->ExceptionCheck(env) && saved == 1) {
				alert(env, methods, save_from == SEND_MAIL ? SEND_MAIL : save_from == SHOW_TWITTER ? SHOW_TWITTER : SHOW_SAVING_FINISH);
			}
		}
		save_from = -1;
		break;
	case SHOW_EXIT_ALERT:
		if (result == 0) {
			drop_photo();
			scene = 0;
		}
		break;
	}
}

/* NVSGLSurfaceView */

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_NVSGLSurfaceView_nativeDone(JNIEnv *env, jclass c)
{
	say(env, "nvsfuri: nativeDone()");
}

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_NVSGLSurfaceView_setTouchResume(JNIEnv *env, jclass c)
{
	say(env, "nvsfuri: setTouchResume()");
}

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_NVSGLSurfaceView_setTouchWork(JNIEnv *env, jclass c,
	jint count, jint type, jint cx, jint cy, jint px, jint py)
{
	say(env, "nvsfuri: setTouchWork(%d, %d, %d, %d, %d, %d)", count, type, cx, cy, px, py);
	int height = surf_h > 0 ? surf_h : disp_h;
	if (count != 0 || type != 2 || height <= 0 || g_methods == NULL || pending >= 0) return;
	int band = cy * BANDS / height;
	switch (band) {
	case SHOW_GALLERY:
	case TAKE_PHOTO:
		scene = 1;
		/* fall through */
	case SHOW_WEB_ALERT:
	case SHOW_EXIT_ALERT:
	case SHOW_MARKET:
		pending = band;
		alert(env, g_methods, band);
		break;
	case SHOW_SAVING_WAIT:
	case SEND_MAIL:
	case SHOW_TWITTER:
		if (photo == NULL) break;
		pending = SHOW_SAVING_WAIT;
		save_from = band;
		alert(env, g_methods, SHOW_SAVING_WAIT);
		break;
	}
}

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_NVSGLSurfaceView_setTouchWork2(JNIEnv *env, jclass c,
	jint count, jint type, jint cx0, jint cy0, jint px0, jint py0, jint cx1, jint cy1, jint px1, jint py1)
{
	say(env, "nvsfuri: setTouchWork2(%d, %d, %d, %d, %d, %d, %d, %d, %d, %d)",
		count, type, cx0, cy0, px0, py0, cx1, cy1, px1, py1);
}

/* NVSActivity */

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_NVSActivity_updateFaceParts(JNIEnv *env, jclass c,
	jfloat x, jfloat y, jfloat z, jfloat acceleration)
{
	shakes++;
	say(env, "nvsfuri: updateFaceParts(%.2f, %.2f, %.2f, %.2f) shake %d", x, y, z, acceleration, shakes);
}

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_NVSActivity_pushStorageData(JNIEnv *env, jclass c)
{
	say(env, "nvsfuri: pushStorageData()");
}

/* Methods */

JNIEXPORT jint JNICALL Java_jp_co_dranerex_nvsfurif_Methods_getScene(JNIEnv *env, jclass c)
{
	say(env, "nvsfuri: getScene() = %d", scene);
	return scene;
}

JNIEXPORT jint JNICALL Java_jp_co_dranerex_nvsfurif_Methods_getScene2(JNIEnv *env, jclass c)
{
	say(env, "nvsfuri: getScene2() = %d", scene);
	return scene;
}

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_Methods_setScene(JNIEnv *env, jclass c, jint s)
{
	say(env, "nvsfuri: setScene(%d)", s);
	scene = s;
}

JNIEXPORT jstring JNICALL Java_jp_co_dranerex_nvsfurif_Methods_copyFilename2(JNIEnv *env, jclass c)
{
	say(env, "nvsfuri: copyFilename2() = %s", filename);
	return (*env)->NewStringUTF(env, filename);
}

JNIEXPORT jint JNICALL Java_jp_co_dranerex_nvsfurif_Methods_copyFilename(JNIEnv *env, jclass c, jstring name)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(filename, sizeof filename, "%s", s);
	(*env)->ReleaseStringUTFChars(env, name, s);
	has_filename = 1;
	say(env, "nvsfuri: copyFilename(%s)", filename);
	return 1;
}

JNIEXPORT void JNICALL Java_jp_co_dranerex_nvsfurif_Methods_storePhotoImage(JNIEnv *env, jclass c,
	jintArray data, jint width, jint height)
{
	say(env, "nvsfuri: storePhotoImage(%d x %d)", width, height);
	jint *pixels = (*env)->GetIntArrayElements(env, data, NULL);
	keep_photo(pixels, width, height);
	(*env)->ReleaseIntArrayElements(env, data, pixels, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_jp_co_dranerex_nvsfurif_Methods_readExifStoreData(JNIEnv *env, jclass c, jbyteArray data, jint length)
{
	free(jpeg);
	jpeg_len = length;
	jpeg = malloc(length > 0 ? length : 1);
	(*env)->GetByteArrayRegion(env, data, 0, length, jpeg);

	jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	jobject bitmap = (*env)->CallStaticObjectMethod(env, factory,
		(*env)->GetStaticMethodID(env, factory, "decodeByteArray", "([BII)Landroid/graphics/Bitmap;"), data, 0, length);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	if (bitmap == NULL) {
		say(env, "nvsfuri: readExifStoreData(%d bytes) = -1", length);
		return -1;
	}
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	int width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	jintArray pixels = (*env)->NewIntArray(env, width * height);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
		pixels, 0, width, 0, 0, width, height);
	jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
	keep_photo(p, width, height);
	(*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
	(*env)->DeleteLocalRef(env, pixels);
	say(env, "nvsfuri: readExifStoreData(%d bytes) = 1 (%d x %d)", length, width, height);
	return 1;
}
