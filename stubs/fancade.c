/* Stand-in for the native game engine (libfancade.so), which is not rebuilt here.
 * It implements the native methods of Fancade and RendererWrapper, does no game work and calls
 * nothing back: it appends each call it gets, as "name arg arg ...", to engine.log in the files
 * directory that init_globals hands it. on_back answers false. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static char log_path[4096];

static void record(const char *fmt, ...) {
  FILE *f = log_path[0] ? fopen(log_path, "a") : NULL;
  if (!f) return;
  va_list ap;
  va_start(ap, fmt);
  vfprintf(f, fmt, ap);
  va_end(ap);
  fputc('\n', f);
  fclose(f);
}

static void record_strings(JNIEnv *env, const char *name, jstring a, jstring b) {
  const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
  const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
  if (b) record("%s %s %s", name, sa ? sa : "null", sb);
  else record("%s %s", name, sa ? sa : "null");
  if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
  if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
}

#define F(name) JNICALL Java_com_lorvetra_fancade_Fancade_##name
#define R(name) JNICALL Java_com_lorvetra_fancade_RendererWrapper_##name

void F(init_1globals)(JNIEnv *env, jclass c, jobject activity, jobject assets, jstring files_dir) {
  const char *dir = (*env)->GetStringUTFChars(env, files_dir, NULL);
  snprintf(log_path, sizeof log_path, "%s/engine.log", dir);
  (*env)->ReleaseStringUTFChars(env, files_dir, dir);
  record_strings(env, "init_globals", files_dir, NULL);
}
jboolean F(on_1back)(JNIEnv *env, jclass c) { record("on_back"); return JNI_FALSE; }
void F(on_1destroy)(JNIEnv *env, jclass c) { record("on_destroy"); }
void F(on_1pause)(JNIEnv *env, jclass c) { record("on_pause"); }
void F(on_1resume)(JNIEnv *env, jclass c) { record("on_resume"); }
void F(set_1screen_1size)(JNIEnv *env, jclass c, jint w, jint h, jfloat scale) {
  record("set_screen_size %d %d %g", w, h, scale);
}
void F(set_1screen_1insets)(JNIEnv *env, jclass c, jfloat a, jfloat b, jfloat d, jfloat e,
                            jfloat f, jfloat g, jfloat h, jfloat i) {
  record("set_screen_insets %g %g %g %g %g %g %g %g", a, b, d, e, f, g, h, i);
}
void F(add_1touch)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { record("add_touch %d %g %g", id, x, y); }
void F(update_1touch)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { record("update_touch %d %g %g", id, x, y); }
void F(remove_1touch)(JNIEnv *env, jclass c, jint id) { record("remove_touch %d", id); }
void F(cancel_1touch)(JNIEnv *env, jclass c) { record("cancel_touch"); }
void F(accelerometer_1set)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) {
  record("accelerometer_set %g %g %g", x, y, z);
}
void F(menu_1deeplink_1open)(JNIEnv *env, jclass c, jstring s) { record_strings(env, "menu_deeplink_open", s, NULL); }
void F(keyboard_1set_1layout)(JNIEnv *env, jclass c, jint layout) { record("keyboard_set_layout %d", layout); }
void F(share_1file_1finished)(JNIEnv *env, jclass c, jboolean ok) { record("share_file_finished %s", ok ? "true" : "false"); }
void F(app_1info)(JNIEnv *env, jclass c, jstring s) { record_strings(env, "app_info", s, NULL); }
void F(app_1error)(JNIEnv *env, jclass c, jstring s) { record_strings(env, "app_error", s, NULL); }
void F(notification_1show_1inapp)(JNIEnv *env, jclass c, jstring title, jstring text) {
  record_strings(env, "notification_show_inapp", title, text);
}
void F(firebase_1iap_1verify)(JNIEnv *env, jclass c, jstring sku, jstring token) {
  record_strings(env, "firebase_iap_verify", sku, token);
}
void F(iap_1purchased)(JNIEnv *env, jclass c, jint i) { record("iap_purchased %d", i); }
void F(iap_1cancelled)(JNIEnv *env, jclass c) { record("iap_cancelled"); }
void F(iap_1price)(JNIEnv *env, jclass c, jint i, jstring price) {
  char name[32];
  snprintf(name, sizeof name, "iap_price %d", i);
  record_strings(env, name, price, NULL);
}

void R(on_1surface_1created)(JNIEnv *env, jclass c) { record("on_surface_created"); }
void R(on_1surface_1changed)(JNIEnv *env, jclass c, jint w, jint h) { record("on_surface_changed %d %d", w, h); }
void R(on_1draw_1frame)(JNIEnv *env, jclass c) { record("on_draw_frame"); }
