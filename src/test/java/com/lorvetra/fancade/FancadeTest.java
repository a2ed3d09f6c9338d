/*
 * Robolectric tests for the Fancade activity and its two GL helpers. Each test launches the
 * activity through launch(), which sets the device's OpenGL ES version before setup runs. The test
 * then drives lifecycle calls, touches, sensors, intents and billing. It checks the lines that
 * appear in engine.log under the files directory against the engine calls it expects. engine()
 * reads and deletes that log, so each call returns only what arrived since the previous one. Tests
 * call it once right after launch to drop the startup lines.
 */
package com.lorvetra.fancade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@RunWith(RobolectricTestRunner.class)
public class FancadeTest {
  /**
   * Kept from the last launch() so a test can pause, resume, stop, destroy or send new intents to
   * the same activity. A second launch in one test replaces it.
   */
  private ActivityController<Fancade> controller;
  private Fancade activity;

  /**
   * BillingClient keeps its products and purchases in static lists that live for the whole JVM.
   * Without this clearing, one test's purchases would still be owned in the next test.
   */
  @Before
  public void clear_store() {
    BillingClient.products.clear();
    BillingClient.purchases.clear();
  }

  /** Creates the activity as the host does, on a device with the given GL ES version. */
  private Fancade launch(Intent intent, int gl_es_version) {
    controller = Robolectric.buildActivity(Fancade.class, intent);
    ConfigurationInfo info = new ConfigurationInfo();
    info.reqGlEsVersion = gl_es_version;
    // The configuration has to be set on the ActivityManager shadow before setup() runs onCreate.
    // reqGlEsVersion holds the major version in the upper 16 bits and the minor version in the
    // lower 16 bits, so 0x20000 is 2.0.
    shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    // setup() runs create, start, postCreate, resume and visible. The log therefore already holds
    // the startup calls when this returns.
    activity = controller.setup().get();
    return activity;
  }

  private Fancade launch() {
    // OpenGL ES 2.0, the version the GL view is built for.
    return launch(null, 0x20000);
  }

  /** What the engine stand-in received since the last call. */
  private List<String> engine() throws Exception {
    File log = new File(activity.getFilesDir(), "engine.log");
    // A missing file means nothing has arrived yet and gives an empty list instead of an
    // exception.
    List<String> lines = log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<>();
    // Deleting the log is what makes the next engine() call return only newer lines.
    log.delete();
    return lines;
  }

  @Test
  public void launch_sets_up_the_engine_and_the_gl_view() throws Exception {
    launch();
    List<String> received = engine();
    // Printed only to help read a failing run; the assertion below is what checks the lines.
    System.out.println("Engine stand-in received:\n  " + String.join("\n  ", received));

    // The startup order is init_globals with the files directory, then the screen size, then
    // on_resume. The size values are what Robolectric's default display yields.
    assertEquals(Arrays.asList("init_globals " + activity.getFilesDir(), "set_screen_size 320 470 1", "on_resume"), received);
    int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
    // Only the two immersive bits are masked in, so other visibility flags the activity sets
    // cannot fail the test.
    assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    // The activity stays locked to portrait until on_did_init reports that the engine is ready.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(content instanceof GLSurfaceView);
    // GLSurfaceView keeps its chooser and renderer in private fields, so reflection is used to
    // check which classes the activity installed.
    assertTrue(ReflectionHelpers.getField(content, "mEGLConfigChooser") instanceof MyConfigChooser);
    assertTrue(ReflectionHelpers.getField(content, "mRenderer") instanceof RendererWrapper);
  }

  @Test
  public void launch_below_gl_es_2_shows_a_toast_and_no_gl_view() {
    // 0x10000 is ES 1.0. The activity must show the error toast and add no view to the content.
    launch(null, 0x10000);
    assertEquals("Error\n\nThis device does not support OpenGL ES 2.0", ShadowToast.getTextOfLatestToast());
    assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
  }

  @Test
  public void renderer_callbacks_reach_the_engine() throws Exception {
    launch();
    engine();
    // The wrapper's constructor keeps nothing, so a fresh instance reaches the same native
    // functions as the one the GL view holds.
    RendererWrapper renderer = new RendererWrapper(activity);
    // The wrapper never reads the GL or config arguments, so null is enough.
    renderer.onSurfaceCreated(null, null);
    renderer.onSurfaceChanged(null, 640, 480);
    renderer.onDrawFrame(null);
    assertEquals(Arrays.asList("on_surface_created", "on_surface_changed 640 480", "on_draw_frame"), engine());
  }

  /**
   * An EGL that offers configs given as {red, green, blue, depth} and checks the ES 2 request. A
   * class, not a Proxy: a Proxy initializes EGL10, whose native EGL is missing here.
   */
  static class OfferingEgl implements EGL10 {
    /**
     * One {red, green, blue, depth} row per config. Row i describes element i of offered.
     */
    final int[][] configs;
    /**
     * Distinct anonymous EGLConfig objects. eglGetConfigAttrib finds a config's row by its
     * position here, which relies on identity equality.
     */
    final List<EGLConfig> offered = new ArrayList<>();

    OfferingEgl(int[]... configs) {
      this.configs = configs;
      for (int i = 0; i < configs.length; i++)
        offered.add(new EGLConfig() {});
    }

    public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] num) {
      // 4 is the value of EGL14.EGL_OPENGL_ES2_BIT, so a chooser that stops asking for ES 2 fails
      // here.
      assertEquals(Arrays.asList(EGL10.EGL_RENDERABLE_TYPE, 4), Arrays.asList(spec[0], spec[1]));
      num[0] = configs.length;
      // The count is always filled, but configs are copied only when an array is passed, which
      // matches the chooser's two-pass query. toArray fills out only because the chooser sizes it
      // to exactly the count; a smaller array would be left untouched.
      if (out != null)
        offered.toArray(out);
      return true;
    }
    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
      int[] config = configs[offered.indexOf(c)];
      // Any attribute other than the three colour sizes answers with the depth column.
      value[0] = attribute == EGL_RED_SIZE ? config[0] : attribute == EGL_GREEN_SIZE ? config[1] : attribute == EGL_BLUE_SIZE ? config[2] : config[3];
      return true;
    }
    /**
     * The remaining methods only satisfy the EGL10 interface; MyConfigChooser never calls them.
     */
    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] a) { return null; }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
    public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] num) { return false; }
    public EGLContext eglGetCurrentContext() { return null; }
    public EGLDisplay eglGetCurrentDisplay() { return null; }
    public EGLSurface eglGetCurrentSurface(int which) { return null; }
    public EGLDisplay eglGetDisplay(Object native_display) { return null; }
    public int eglGetError() { return 0; }
    public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return false; }
    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return false; }
    public String eglQueryString(EGLDisplay d, int name) { return null; }
    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return false; }
    public boolean eglReleaseThread() { return false; }
    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
    public boolean eglTerminate(EGLDisplay d) { return false; }
    public boolean eglWaitGL() { return false; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
  }

  @Test
  public void config_chooser_prefers_rgb888_with_depth_else_the_first_es2_config() {
    MyConfigChooser chooser = new MyConfigChooser(null);
    // Config 0 is 565 with depth and config 1 is 888 without depth. Only config 2 (888 with 24-bit
    // depth) passes all four checks.
    OfferingEgl egl = new OfferingEgl(new int[] {5, 6, 5, 16}, new int[] {8, 8, 8, 0}, new int[] {8, 8, 8, 24});
    assertEquals(egl.offered.get(2), chooser.chooseConfig(egl, null));
    // With no 888-plus-depth config, the chooser falls back to element 0 even though it is only
    // 565.
    egl = new OfferingEgl(new int[] {5, 6, 5, 16}, new int[] {8, 8, 8, 0});
    assertEquals(egl.offered.get(0), chooser.chooseConfig(egl, null));

    try {
      // With no configs, num[0] is 0, so the chooser throws before it builds any array.
      chooser.chooseConfig(new OfferingEgl(), null);
      // An AssertionError is not an IllegalArgumentException, so reaching this line escapes the
      // catch and fails the test.
      throw new AssertionError("no config offered, none chosen");
    } catch (IllegalArgumentException expected) {
    }
  }

  private static Context with_locale(Context context, Locale locale) {
    // Copying the current configuration keeps every other setting; only the locale changes in the
    // context that on_did_init receives.
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocale(locale);
    return context.createConfigurationContext(configuration);
  }

  @Test
  public void engine_ready_unlocks_orientation_and_sets_the_keyboard_layout_by_language() throws Exception {
    launch();
    engine();
    activity.on_did_init(with_locale(activity, Locale.FRANCE));
    assertTrue(Fancade.did_init);
    // Once the engine is ready, the portrait lock from launch is dropped.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    activity.on_did_init(with_locale(activity, Locale.GERMAN));
    activity.on_did_init(with_locale(activity, Locale.ITALIAN));
    // Three calls give only two lines. One of these languages sends no layout, and the other two
    // send 1 and 2 in call order.
    assertEquals(Arrays.asList("keyboard_set_layout 1", "keyboard_set_layout 2"), engine());
  }

  @Test
  public void lifecycle_reaches_the_engine_and_destroy_only_after_init() throws Exception {
    launch();
    engine();
    controller.pause();
    // is_foreground is a static flag that pause and resume flip.
    assertFalse(Fancade.is_foreground);
    controller.resume();
    assertTrue(Fancade.is_foreground);
    activity.onBackPressed();
    controller.pause().stop().destroy();
    // Before on_did_init, destroy sends nothing to the engine. on_back is forwarded at once, and
    // the final on_pause is the only trace of the shutdown.
    assertEquals(Arrays.asList("on_pause", "on_resume", "on_back", "on_pause"), engine());

    launch();
    // Marking the engine ready is what lets destroy reach it as on_destroy. The next engine() call
    // drops this launch's startup lines.
    activity.on_did_init(activity);
    engine();
    controller.pause().stop().destroy();
    assertEquals(Arrays.asList("on_pause", "on_destroy"), engine());
  }

  /**
   * Builds a MotionEvent whose pointers take ids 0, 1, … from consecutive x, y pairs. For example,
   * touch(ACTION_MOVE, 11, 21, 31, 41) puts pointer 0 at (11, 21) and pointer 1 at (31, 41). An
   * odd trailing value is dropped by the integer division.
   */
  private static MotionEvent touch(int action, float... xy) {
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // The trailing arguments are zero meta and button state, 1 for x and y precision, and zero
    // device id, edge flags, source and flags.
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void touches_reach_the_engine_after_init_only() throws Exception {
    launch();
    engine();
    // Before init the event is still consumed (true), but nothing reaches the engine.
    assertTrue(activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
    assertEquals(new ArrayList<String>(), engine());

    activity.on_did_init(activity);
    activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
    // The pointer index is packed into the action above ACTION_POINTER_INDEX_SHIFT, so this adds
    // only pointer 1 at (30, 40).
    activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
    activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
    activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
    activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
    activity.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 11, 21));
    // Move updates every pointer, and pointer-up removes pointer 1. Up and cancel together give
    // remove_touch 0 twice and a single cancel_touch.
    assertEquals(Arrays.asList("add_touch 0 10 20", "add_touch 1 30 40", "update_touch 0 11 21", "update_touch 1 31 41",
        "remove_touch 1", "remove_touch 0", "remove_touch 0", "cancel_touch"), engine());
  }

  @Test
  public void tilt_is_remapped_for_each_display_rotation() throws Exception {
    launch();
    engine();
    SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    // Registers the activity itself as the listener for the accelerometer added above.
    activity.accelerometer_start();
    assertTrue(activity.accelerometer_is_on());
    assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));

    for (int rotation : new int[] {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270}) {
      shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
      // The same raw reading {1, 2, 3} is sent at each rotation, so only the remapping differs.
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
    }
    // Traced from x=1, y=2, z=3. Rotation 0 gives (-x, -z, -y) = (-1, -3, -2), 90 gives (y, -z,
    // -x) = (2, -3, -1), 180 gives (x, -z, y) = (1, -3, 2), and 270 gives (-y, -z, x) = (-2, -3,
    // 1). The middle value is always -z.
    assertEquals(Arrays.asList("accelerometer_set -1 -3 -2", "accelerometer_set 2 -3 -1", "accelerometer_set 1 -3 2",
        "accelerometer_set -2 -3 1"), engine());

    activity.accelerometer_stop();
    assertFalse(activity.accelerometer_is_on());
    // hasListener without a sensor looks across all sensors, so stop must have unregistered the
    // activity completely.
    assertFalse(shadowOf(sensors).hasListener(activity));
  }

  @Test
  public void orientation_locks_to_the_current_one_or_landscape_and_unlocks() {
    launch();
    // With true, the lock is landscape.
    activity.orientation_lock(true);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    assertTrue(activity.orientation_is_locked());
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
    activity.orientation_lock(false);
    // With false, the lock follows the display, and rotation 180 becomes reverse portrait.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
    activity.orientation_unlock();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    assertFalse(activity.orientation_is_locked());
  }

  @Test
  public void screen_insets_are_zero_without_a_cutout() throws Exception {
    launch();
    engine();
    // Robolectric's display has no cutout, so all eight inset values are zero.
    activity.get_screen_insets();
    assertEquals(Arrays.asList("set_screen_insets 0 0 0 0 0 0 0 0"), engine());
  }

  @Test
  public void deeplinks_open_at_once_for_a_new_intent_and_once_for_the_launch_link() throws Exception {
    launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/play?id=1")), 0x20000);
    engine();
    activity.handle_oncreate_deeplink();
    // The second call checks that the launch link opens only once.
    activity.handle_oncreate_deeplink();
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/play?id=2")));
    // An ACTION_MAIN intent is ignored even when it carries a data URI, so only VIEW intents open
    // links.
    controller.newIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("https://example.com/play?id=3")));
    assertEquals(Arrays.asList("menu_deeplink_open https://example.com/play?id=1", "menu_deeplink_open https://example.com/play?id=2"), engine());
  }

  @Test
  public void share_opens_a_chooser_and_reports_the_result() throws Exception {
    launch();
    engine();
    // A null path shares text only: text/plain with the message in EXTRA_TEXT.
    activity.share_file(null, "Play my game");
    // The send intent is wrapped in a chooser started for a result, and the inner intent sits in
    // the chooser's EXTRA_INTENT.
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("Play my game", send.getStringExtra(Intent.EXTRA_TEXT));

    File shot = new File(activity.getFilesDir(), "shot.png");
    // The file has to exist in the files directory. It is then offered as a content URI under the
    // app's provider authority, as the expected URI shows.
    shot.createNewFile();
    activity.share_file(shot.getPath(), "Look");
    send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", send.getType());
    assertEquals(Uri.parse("content://com.lorvetra.fancade.provider/files/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));

    // Both results are delivered against the chooser intent. RESULT_OK reports true and
    // RESULT_CANCELED reports false.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
    assertEquals(Arrays.asList("share_file_finished true", "share_file_finished false"), engine());
  }

  @Test
  public void notifications_are_scheduled_per_slot_and_cancelled() {
    launch();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    // Slot 1, due 60 seconds from now.
    activity.notification_schedule(60, 1, "World unlocked", "Come back!");
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
    // The delay in seconds becomes milliseconds on the elapsed-realtime clock, so 60 gives
    // elapsedRealtime() + 60000. Robolectric's clock does not advance on its own, so the sum
    // compares equal.
    assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);
    Intent fired = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(Fancade.NotificationReceiver.class.getName(), fired.getComponent().getClassName());
    assertEquals("Come back!", fired.getStringExtra("text"));

    // A negative delay cancels a slot. Slot 2 had nothing scheduled, so slot 1's alarm stays.
    activity.notification_schedule(-1, 2, "Other", "slot");
    assertEquals(1, alarms.getScheduledAlarms().size());
    activity.notification_schedule(-1, 1, "World unlocked", "Come back!");
    // Cancelling slot 1 leaves no alarm at all.
    assertNull(alarms.peekNextScheduledAlarm());
  }

  @Test
  public void received_notification_shows_in_app_when_running_else_in_the_system() throws Exception {
    launch();
    engine();
    Intent intent = new Intent(activity, Fancade.NotificationReceiver.class).putExtra("title", "World unlocked").putExtra("text", "Come back!");
    // While the engine is not ready, the receiver posts a system notification. Here "World
    // unlocked" gives the channel world_unlocked.
    new Fancade.NotificationReceiver().onReceive(activity, intent);
    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("world_unlocked", notification.getChannelId());
    assertEquals(R.drawable.notification, notification.getSmallIcon().getResId());
    assertEquals("Come back!", notification.extras.getString(Notification.EXTRA_TEXT));

    activity.on_did_init(activity);
    new Fancade.NotificationReceiver().onReceive(activity, intent);
    assertEquals(1, shadowOf(manager).getAllNotifications().size());
    // After on_did_init, the same intent goes to the engine as an in-app notice, and the system
    // list keeps only the earlier notification.
    assertEquals(Arrays.asList("notification_show_inapp World unlocked Come back!"), engine());
  }

  @Test
  public void purchase_fetches_prices_verifies_and_consumes() throws Exception {
    launch();
    engine();
    // Prices are in micros: 4990000 is 4.99, and 5000000 is sent as 5 with no trailing zeros.
    BillingClient.products.add(new SkuDetails("com.lorvetra.fancade.gold1", 4990000, "USD"));
    BillingClient.products.add(new SkuDetails("com.lorvetra.fancade.gold2", 5000000, "USD"));
    BillingClient.purchases.add(new Purchase("com.lorvetra.fancade.gold2", "token-2", Purchase.PurchaseState.PURCHASED));
    activity.iap_init();
    // Index 1 is gold2, whose purchase exists, so this asks for server verification and reports
    // nothing bought yet.
    activity.iap_purchase(1);
    // Verification consumes the purchase and reports iap_purchased 1. The second purchase then
    // finds no purchase left and comes back cancelled.
    activity.iap_verified("com.lorvetra.fancade.gold2", "token-2");
    activity.iap_purchase(1);
    assertEquals(Arrays.asList("iap_price 0 4.99 USD", "iap_price 1 5 USD", "firebase_iap_verify com.lorvetra.fancade.gold2 token-2",
        "iap_purchased 1", "iap_cancelled"), engine());
    // Consuming removed the purchase from the store's list.
    assertTrue(BillingClient.purchases.isEmpty());
    activity.iap_deinit();
  }

  @Test
  public void purchase_results_pending_owned_and_failed() throws Exception {
    launch();
    engine();
    BillingClient.products.add(new SkuDetails("com.lorvetra.fancade.gold1", 990000, "EUR"));
    BillingClient.purchases.add(new Purchase("com.lorvetra.fancade.gold1", "token-1", Purchase.PurchaseState.PURCHASED));
    BillingClient.purchases.add(new Purchase("com.lorvetra.fancade.gold3", "token-3", Purchase.PurchaseState.PENDING));
    // This purchase comes before any setup call and ends in the lost-connection error.
    activity.iap_purchase(0);
    activity.iap_fetch_pending();
    activity.iap_purchase(0);
    // gold1 was already handed out by the flow just before, so this attempt is refused as already
    // owned and reported as a failure.
    activity.iap_purchase(0);
    // OK with a null purchase list still counts as a failure, as the last expected line shows.
    activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, "OK"), null);
    assertEquals(Arrays.asList("app_error Lost connection to Play Store. Please try again!", "iap_price 0 0.99 EUR",
        "firebase_iap_verify com.lorvetra.fancade.gold1 token-1", "app_info Purchase pending. Will activate once completed!",
        "iap_cancelled", "firebase_iap_verify com.lorvetra.fancade.gold1 token-1",
        "app_error Purchase failed: Item is already owned. Please try again!",
        "app_error Purchase failed: Purchase failed (purchases == null) Please try again!"), engine());
  }

  @Test
  public void helpers_toast_fetch_open_copy_and_quit() throws Exception {
    launch();
    engine();
    activity.show_toast(null, "Saved");
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());

    // Port 0 lets the system pick a free port, which is read back through getAddress().
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/level", exchange -> {
      // The body has CRLF line ends and no final newline. fetch_url returns each line ended by a
      // single \n.
      byte[] body = "line one\r\nline two".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
    try {
      assertEquals("line one\nline two\n", activity.fetch_url("http://127.0.0.1:" + server.getAddress().getPort() + "/level"));
    } finally {
      server.stop(0);
    }
    int closed_port;
    // The port is closed again before the fetch, so the connection fails and fetch_url returns
    // null.
    try (ServerSocket socket = new ServerSocket(0)) { closed_port = socket.getLocalPort(); }
    assertNull(activity.fetch_url("http://127.0.0.1:" + closed_port + "/level"));

    activity.open_url("https://example.com/");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.com/"), view.getData());
    activity.app_quit();
    // Quitting starts the home screen intent.
    assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    // With activity checking on, a started intent that no installed activity matches fails. With
    // no browser registered, open_url reports through app_info instead.
    shadowOf(activity.getApplication()).checkActivities(true);
    activity.open_url("https://example.com/");
    assertEquals(Arrays.asList("app_info You have no browser!? I was trying to open this page for you: https://example.com/"), engine());

    activity.copy_to_clipboard("CODE-42");
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("CODE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

  }

  @Test
  public void services_answer_play_services_and_commit_ads_consent() {
    launch();
    // Under Robolectric the availability check answers false.
    assertFalse(activity.is_google_play_services_available());
    activity.unityads_init();
    // unityads_init stores both consent flags as the string "true" in the unityads-metadata
    // preferences.
    assertEquals("true", activity.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).getString("gdpr.consent", null));
    assertEquals("true", activity.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).getString("privacy.consent", null));
  }
}
