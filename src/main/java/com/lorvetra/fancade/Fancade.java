/*
 * Bridges the Android activity lifecycle, input, sensors, sharing, notifications and in-app
 * billing to a native engine loaded from a shared library. Native methods are declared here and
 * implemented in that library, and public instance methods expose Android services to it. onCreate
 * hands the activity to native code, builds the OpenGL ES 2.0 surface and stores any launch link;
 * touches, tilt and lifecycle events are then forwarded as native calls. Static flags record
 * whether native setup finished and whether the activity is in front, and the nested receiver
 * reads them to choose between an in-app message and a system notification. Billing runs as a
 * disconnected, connecting, connected state machine whose callbacks feed prices and purchases back
 * to native code.
 */
package com.lorvetra.fancade;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.ads.metadata.MetaData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own sensor, billing-connection, product-details and purchase listener, so every
 * such callback lands on this single activity instance.
 */
public class Fancade extends Activity implements SensorEventListener, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
  /**
   * Set only by on_did_init and cleared in onCreate; gates touch forwarding, the native destroy
   * call and in-app notifications.
   */
  public static boolean did_init=false;
  /**
   * Tracks whether the activity is resumed, so the static notification receiver can tell if the
   * game is on screen.
   */
  public static boolean is_foreground=false;
  /**
   * Request code that ties the share chooser's result in onActivityResult back to share_file.
   */
  public static final int REQUEST_SHARE_FILE=2;

  static {
    // Runs when the class loads, before onCreate, so every native method below is bound before its
    // first use.
    System.loadLibrary("fancade");
  }

  // Defined in native code:

  public static native void init_globals(Object activity, AssetManager assetManager, String files_dir);
  /**
   * Its boolean result is ignored by onBackPressed.
   */
  public static native boolean on_back();
  public static native void on_destroy();
  public static native void on_pause();
  public static native void on_resume();

  /**
   * Takes raw pixel size plus the density factor from DisplayMetrics.
   */
  public static native void set_screen_size(int px_width, int px_height, float dpi_scale);
  /**
   * Receives the first two display-cutout rectangles, already scaled to the view width, or all
   * zeros when there is no cutout.
   */
  public static native void set_screen_insets(float left_top_left, float left_top_top, float left_top_right, float left_top_bottom, float middle_top_left, float middle_top_top, float middle_top_right, float middle_top_bottom);

  /**
   * Pointer ids come from MotionEvent and stay stable while that finger is down, so native code
   * can match add, update and remove calls.
   */
  public static native void add_touch(int id, float x, float y);
  public static native void update_touch(int id, float x, float y);
  public static native void remove_touch(int id);
  public static native void cancel_touch();

  public static native void accelerometer_set(float x, float y, float z);

  public static native void menu_deeplink_open(String deeplink_string);
  public static native void keyboard_set_layout(int layout);

  public static native void share_file_finished(boolean success);

  public static native void app_info(String msg);
  public static native void app_error(String msg);

  public static native void notification_show_inapp(String title, String text);

  /**
   * Hands a purchased product id and its token to native code; iap_verified is the method that
   * later completes a verified purchase.
   */
  public static native void firebase_iap_verify(String iap_sku, String purchase_token);
  public static native void iap_purchased(int iap_idx);
  public static native void iap_cancelled();
  public static native void iap_price(int iap_idx, String price_text);

  /**
   * Non-null exactly while the accelerometer is on; accelerometer_is_on and the pause/resume
   * handlers rely on this.
   */
  private SensorManager sensor_manager;
  private Sensor accelerometer;
  private boolean orientation_locked;

  /**
   * Static, so it outlives a single activity instance; onCreate replaces it and did_set_renderer
   * says whether it can be used.
   */
  private static GLSurfaceView view;
  private static boolean did_set_renderer = false;

  /**
   * Holds a launch link from onCreate until handle_oncreate_deeplink delivers it; null means
   * nothing is waiting.
   */
  static String onCreateUrlString = null;

  // IAPs:
  private enum IAPState {
        IAP_DISCONNECTED,
        IAP_CONNECTING,
        IAP_CONNECTED
      }
  /**
   * Moves from disconnected to connecting in iap_init, to connected in onBillingSetupFinished, and
   * back to disconnected when the service drops.
   */
  private IAPState iap_state = IAPState.IAP_DISCONNECTED;
  private BillingClient billingClient = null;
  /**
   * Index order is the product index shared with native code through iap_price and iap_purchased,
   * so reordering changes which product each index means.
   */
  private static final String[] iaps_sku = {
    "com.lorvetra.fancade.gold1",
    "com.lorvetra.fancade.gold2",
    "com.lorvetra.fancade.gold3",
    "com.lorvetra.fancade.gold4"
  };
  /**
   * Parallel to iaps_sku by index; entries stay null until onSkuDetailsResponse fills them, and
   * iap_purchase reads them to start a purchase.
   */
  private static SkuDetails[] iaps_details = {
    null,
    null,
    null,
    null
  };


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.v("fancade", "--------------------------------------------------------------------------------");
    Log.v("fancade", "JAVA onCreate");
    Log.v("fancade", "--------------------------------------------------------------------------------");

    super.onCreate(savedInstanceState);

    // Statics survive activity recreation within one process, so the flags are reset before native
    // setup runs again.
    did_init = false;
    did_set_renderer = false;
    orientation_locked = false;

    // The second argument is not read by set_immersive_sticky.
    set_immersive_sticky(this, true);
    // Locks to whatever orientation the screen has now; on_did_init unlocks it once native setup
    // completes.
    orientation_lock(false);

    // Runs before any other native call in this method, since the screen size and renderer setup
    // follow it.
    init_globals(this, getAssets(), getFilesDir().toString());

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0 and any
    // higher version also passes.
    boolean supports_gles2 = activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    if (supports_gles2) {
      // Use the device's real resolution, not a scaled one!

      DisplayMetrics metrics = new DisplayMetrics();
      // getRealMetrics reports the full panel including system bar areas, matching the immersive
      // full-screen layout set above.
      getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

      set_screen_size(metrics.widthPixels,metrics.heightPixels,metrics.density);

      // Set renderer:
      view = new GLSurfaceView(this);
      view.setEGLContextClientVersion(2);
      view.setEGLConfigChooser(new MyConfigChooser(this));

      view.setRenderer(new RendererWrapper(this));
      setContentView(view);
      // Only set here, so onPause and onResume skip the view when the device lacked ES 2.0.
      did_set_renderer = true;

      // The accelerometer stays off until accelerometer_start is called.
      sensor_manager = null;
      accelerometer = null;

      // Handle the deeplink (if we were opened via it):
      Intent intent = getIntent();
      // Only stored here; the link is delivered later through handle_oncreate_deeplink.
      set_oncreate_deeplink_url(intent);
    }
    else {
      // The view is never created on this path, and the toast is posted to the UI thread.
      show_toast("Error", "This device does not support OpenGL ES 2.0");
    }
  }

  /**
   * Marks native setup as finished, releases the startup orientation lock and picks a keyboard
   * layout from the first system locale.
   */
  public void on_did_init(Context context) {
    Log.v("fancade", "JAVA on_did_init");

    orientation_unlock();

    did_init = true;

    // Get locale:
    Locale loc = null;
    // Before API 24 only the single configuration locale exists; from 24 the first entry of the
    // locale list is used, and any failure leaves the language empty.
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        loc=context.getResources().getConfiguration().locale;
      else
        loc=context.getResources().getConfiguration().getLocales().get(0);
    } catch (Exception e) {
      loc=null;
    }

    String lang="";
    if (loc!=null)
      lang = loc.getLanguage();
    Log.v("fancade", "LOCALE = "+lang);
    // For example language "fr" gives layout 1 and "de" gives layout 2; any other language, or an
    // empty one, sends nothing.
    if (lang.equals("fr") || lang.startsWith("fr_"))
      keyboard_set_layout(1);
    if (lang.equals("de") || lang.startsWith("de_"))
      keyboard_set_layout(2);
  }

  @Override
  protected void onDestroy() {
    Log.v("fancade", "JAVA onDestroy");
    super.onDestroy();
    // Skips the native teardown when native setup never finished.
    if (did_init)
      on_destroy();
  }

  @Override
  protected void onPause() {
    Log.v("fancade", "JAVA onPause");
    super.onPause();
    is_foreground=false;
    // Native code is paused before the GL view; onResume runs the same steps in reverse order.
    on_pause();
    if (did_set_renderer)
      view.onPause();
    // Stops sensor callbacks while in the background; onResume registers again only if the
    // accelerometer was on.
    if (sensor_manager!=null)
      sensor_manager.unregisterListener(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    deeplink_open(intent);
  }

  @Override
  protected void onResume() {
    Log.v("fancade", "JAVA onResume");
    super.onResume();
    if (did_set_renderer)
      view.onResume();
    on_resume();
    if (sensor_manager!=null)
      sensor_manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    is_foreground=true;
  }

  @Override
  public void onBackPressed() {
      Log.v("fancade", "JAVA onBackPressed");
      // super is not called, so Back never closes the activity on its own; native code decides.
      on_back();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.v("fancade", "JAVA onActivityResult requestCode = "+requestCode+", resultCode = "+resultCode);
    // Other request codes are ignored here.
    if (requestCode == REQUEST_SHARE_FILE) {
      asset_share_result(resultCode);
    }
  }

  /**
   * Can be called from any thread since the toast is posted to the UI thread; title "Hi" and msg
   * "Done" show as "Hi", a blank line, then "Done", and a null title shows only msg.
   */
  public void show_toast(String title, String msg) {
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
            String text = title != null ? title+"\n\n"+msg : msg;
            Toast.makeText(Fancade.this, text, Toast.LENGTH_LONG).show();
          }
      });
  }

  /**
   * Pins the current physical orientation when landscape is false, or plain landscape when true,
   * and records the lock.
   */
  public void orientation_lock(boolean landscape) {
    Log.v("fancade", "JAVA orientation_lock("+landscape+")");

    int ori = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    Display display = getWindowManager().getDefaultDisplay();
    int rotation = display.getRotation();
    int screen_ori = getResources().getConfiguration().orientation;

    if (!landscape) {
      switch(screen_ori){
        case Configuration.ORIENTATION_PORTRAIT:
          // Portrait reported at rotation 0 or 270 pins normal portrait; any other rotation pins
          // reverse portrait.
          if (rotation==Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
            ori=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          else
            ori=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        case Configuration.ORIENTATION_LANDSCAPE:
          // Landscape reported at rotation 0 or 90 pins normal landscape; rotations 180 and 270
          // pin reverse landscape.
          if (rotation==Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
            ori=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          else
            ori = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        default:
          // Any orientation that is neither portrait nor landscape falls back to portrait.
          ori=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
    }
    else {
      ori=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    setRequestedOrientation(ori);

    orientation_locked = true;
  }

  public void orientation_unlock() {
    Log.v("fancade", "JAVA orientation_unlock()");

    // UNSPECIFIED lets the system rotate freely again.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    orientation_locked = false;
  }

  public boolean orientation_is_locked() {
    return orientation_locked;
  }

  /**
   * Hides status and navigation bars with sticky immersive mode and lets the layout extend into
   * short-edge display cutouts.
   */
  public static void set_immersive_sticky(Activity activity, boolean is_init) {
    final View dv=activity.getWindow().getDecorView();

    // Sticky immersive flags need API 19; older devices keep their bars.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
      dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Cutout mode needs API 28; the attribute is set directly on the window's current layout
    // params.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
      activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Reapplied on every focus gain so the hidden-bar state returns after other windows have taken
    // focus.
    if(hasFocus)
      set_immersive_sticky(this, false);
  }

  /**
   * Reads display-cutout rectangles from the GL view's window insets and sends them to native code
   * in view pixels.
   */
  public void get_screen_insets() {
    float left_top_left=0, left_top_top=0, left_top_right=0, left_top_bottom=0;
    float middle_top_left=0, middle_top_top=0, middle_top_right=0, middle_top_bottom=0;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      DisplayCutout dc = view.getRootWindowInsets().getDisplayCutout();
      if (dc != null) {
        List<Rect> rects = dc.getBoundingRects();
        for (int i=0;i<rects.size();i++) {
          Rect r=rects.get(i);
          // Only the first two rectangles are kept, in the order the platform returns them; any
          // further ones are ignored.
          if (i == 0) {
            left_top_left = r.left;
            left_top_top = r.top;
            left_top_right = r.right;
            left_top_bottom = r.bottom;
          } else if (i == 1) {
            middle_top_left = r.left;
            middle_top_top = r.top;
            middle_top_right = r.right;
            middle_top_bottom = r.bottom;
          }
        }
        // Adjust values to scale-adjusted viewport size:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // Maps physical pixels to view pixels; a 1080-wide view on a 1440-wide panel gives 0.75,
          // so a cutout bottom of 100 becomes 75.
          float scalar = (float)view.getWidth() / getWindowManager().getDefaultDisplay().getMode().getPhysicalWidth(); // getPhysicalWidth returns the raw screen size
          left_top_left *= scalar;
          left_top_top *= scalar;
          left_top_right *= scalar;
          left_top_bottom *= scalar;
          middle_top_left *= scalar;
          middle_top_top *= scalar;
          middle_top_right *= scalar;
          middle_top_bottom *= scalar;
        }
      }
    }

    // Always sent, with zeros for any rectangle not found.
    set_screen_insets(left_top_left, left_top_top, left_top_right, left_top_bottom, middle_top_left, middle_top_top, middle_top_right, middle_top_bottom);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event){
    // Events are consumed but dropped until native setup finishes.
    if (!did_init)
        return true;
    /**
     * Get touch event type using MotionEvent class
     */
    int action = event.getAction()&MotionEvent.ACTION_MASK;

    // The mask strips the pointer index bits that POINTER_DOWN and POINTER_UP carry in the action
    // value.
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        // A fresh gesture always starts with a single pointer at index 0.
        add_touch(event.getPointerId(0), event.getX(0), event.getY(0));
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        {
          // For additional fingers the action index names the pointer that changed.
          int i = event.getActionIndex();
          add_touch(event.getPointerId(i), event.getX(i), event.getY(i));
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // A move event carries positions for every active pointer, so each one is updated.
        for (int i=0;i<event.getPointerCount();i++)
          update_touch(event.getPointerId(i), event.getX(i), event.getY(i));
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // Only the lifted pointer is removed; the others stay down.
        remove_touch(event.getPointerId(event.getActionIndex()));
        break;
      case MotionEvent.ACTION_UP:
        remove_touch(event.getPointerId(0));
        break;
      // Pointer 0 is removed first, then native code is told the whole gesture was cancelled.
      case MotionEvent.ACTION_CANCEL:
        remove_touch(event.getPointerId(0));
        cancel_touch();
        break;
    }
    return true;
  }

  /**
   * Looks up the default accelerometer and registers only when it is not already on, so repeated
   * calls are harmless.
   */
  public void accelerometer_start() {
    if (sensor_manager==null) {
      sensor_manager = (SensorManager) getSystemService(SENSOR_SERVICE);
      accelerometer = sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      sensor_manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }
  }
  /**
   * Unregisters and clears both fields, which turns accelerometer_is_on false.
   */
  public void accelerometer_stop() {
    if (sensor_manager!=null) {
      sensor_manager.unregisterListener(this);
      sensor_manager=null;
      accelerometer=null;
    }
  }
  public boolean accelerometer_is_on() {
    return sensor_manager!=null;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Device Y and Z are swapped into the engine's axes and all three negated; at rotation 0 this
    // gives ax = -x, ay = -z, az = -y.
    float ax=-event.values[0];
    float ay=-event.values[2];
    float az=-event.values[1];

    Display display = getWindowManager().getDefaultDisplay();
    int rotation = display.getRotation();

    float temp;

    // At 90 the result is ax = y, az = -x; at 180 it is ax = x, az = y; at 270 it is ax = -y, az =
    // x. ay never changes with rotation.
    switch (rotation) {
      case Surface.ROTATION_90: {
        az *= -1;
        temp = ax;
        ax = az;
        az = temp;
        break;
      }
      // Net result: ax = x and az = y.
      case Surface.ROTATION_180: {
        ax *= -1;
        az *= -1;
        break;
      }
      case Surface.ROTATION_270: {
        ax *= -1;
        temp = ax;
        ax = az;
        az = temp;
        break;
      }
    }

    accelerometer_set(ax, ay, az);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  /**
   * With a null filename only msg is shared as plain text; otherwise the file is attached as a PNG
   * with msg as text.
   */
  public void share_file(String filename, String msg) {
    Log.v("fancade", "share_file('" + filename + "', '" + msg + "')");
    Intent intent = new Intent(Intent.ACTION_SEND);
    if (filename == null) {
      intent.setType("text/plain");
    }
    else {
      intent.setType("image/png");

      File f = new File(filename);

      // The authority is the package name plus ".provider", so it must match the provider declared
      // in the app manifest or getUriForFile throws.
      Uri uri = FileProvider.getUriForFile(Fancade.this,
                getApplicationContext().getPackageName() + ".provider", f);

      intent.putExtra(Intent.EXTRA_STREAM, uri);
      // Grants the receiving app read access to the content URI for this share only.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    intent.putExtra(Intent.EXTRA_TEXT, msg);

    // The chooser's result returns through onActivityResult with REQUEST_SHARE_FILE.
    startActivityForResult(Intent.createChooser(intent, "How would you like to share?"), REQUEST_SHARE_FILE);
  }

  public void asset_share_result(int resultCode) {
    // Only RESULT_OK counts as success; a cancelled chooser reports false.
    share_file_finished(resultCode == Activity.RESULT_OK);
  }

  /**
   * Returns the data URI as a string only for VIEW intents with data; every other intent yields
   * null.
   */
  protected String get_view_action_url_string(Intent intent) {
    if (Intent.ACTION_VIEW.equals(intent.getAction()))
    {
      Uri data = intent.getData();
      if (data == null) {
        return null;
      }
      return data.toString();
    }

    return null;
  }

  protected void set_oncreate_deeplink_url(Intent intent) {
    onCreateUrlString = get_view_action_url_string(intent);
  }

  /**
   * Delivers the stored launch link once and clears it, so later calls send nothing.
   */
  public void handle_oncreate_deeplink() {
    if (onCreateUrlString != null) {
      menu_deeplink_open(onCreateUrlString);
      onCreateUrlString = null;
    }
  }

  /**
   * Links arriving while the activity already runs come through onNewIntent and go to native code
   * at once.
   */
  protected void deeplink_open(Intent intent) {
    String url_string = get_view_action_url_string(intent);
    if (url_string != null) {
      menu_deeplink_open(url_string);
    }
  }

  /**
   * Blocks the calling thread until the whole body is read; returns null on an IOException.
   */
  public String fetch_url(String url_string) {
    Log.v("fancade", "fetch_url('" + url_string + "')");
    HttpURLConnection urlConnection = null;
    String out = null;
    try {
      URL url = new URL(url_string);
      urlConnection = (HttpURLConnection) url.openConnection();
      InputStream in = new BufferedInputStream(urlConnection.getInputStream());
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null) {
        // Each line gets a trailing newline, so a body "a" then "b" becomes "a\nb\n".
        sb.append(line).append('\n');
      }
      out = sb.toString();
      Log.v("fancade", "Fetched: '" + out + "'");
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    finally {
      // Runs on both success and failure so the connection is always released.
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }

    return out;
  }

  public void open_url(String url_string) {
    Log.v("fancade", "open_url('" + url_string + "')");
    try{
      // Opens the URL in whichever app handles VIEW for it.
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url_string));
      startActivity(i);
    }
    catch(ActivityNotFoundException e) {
      // Reached when no app can open the URL; native code shows the message.
      app_info("You have no browser!? I was trying to open this page for you: "+url_string);
    }
  }

  /**
   * Runs on the UI thread, so it can be called from any thread.
   */
  public void copy_to_clipboard(String str) {
    Log.v("fancade", "copy_to_clipboard('" + str + "')");
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText("Fancade", str);
          clipboard.setPrimaryClip(clip);
        }
    });
  }

  /**
   * Sends the user to the home screen instead of finishing the activity, so the process and game
   * state stay alive.
   */
  public void app_quit() {
    Log.v("fancade", "app_quit()");
    Intent startMain = new Intent(Intent.ACTION_MAIN);
    startMain.addCategory(Intent.CATEGORY_HOME);
    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(startMain);
  }

  public boolean is_google_play_services_available() {
    Log.v("fancade", "is_google_play_services_available()");
    int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
    // Only SUCCESS counts; any other status, such as an out-of-date install, returns false.
    return resultCode == ConnectionResult.SUCCESS;
  }

  /**
   * Sets GDPR and privacy consent to true in the ad SDK's metadata, committing each entry on its
   * own.
   */
  public void unityads_init() {
    Log.v("fancade", "unityads_init()");
    final MetaData mdg = new MetaData(this);
    mdg.set("gdpr.consent", true);
    mdg.commit();

    final MetaData mdp = new MetaData(this);
    mdp.set("privacy.consent", true);
    mdp.commit();
  }

  /**
   * Static so the system can create it from the alarm without a live activity; notifications
   * posted from here all use id 0, so a newer one replaces the last.
   */
  public static class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Get intent data:
      String title=intent.getStringExtra("title");
      String text=intent.getStringExtra("text");

      // Both static flags must be true, meaning native setup ran and the activity is resumed, to
      // show the message inside the game.
      if (did_init && is_foreground) {
        // Show in-app notification:
        notification_show_inapp(title, text);
      } else {
        // Show notification external to the app:

        // Fetch components:
        NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Make sure channel exists:
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
          // Channels exist only from API 26; the channel is created once and reused afterwards.
          if(notificationManager.getNotificationChannel("world_unlocked")==null) {
            notificationManager.createNotificationChannel(new NotificationChannel("world_unlocked", "World unlocked", NotificationManager.IMPORTANCE_DEFAULT));
          }
        }

        // Prepare "showMainActivity" for the notification, to be set through setContentIntent:
        Intent notificationIntent = new Intent(context, Fancade.class);
        // Tapping the notification opens this activity; FLAG_UPDATE_CURRENT keeps a single pending
        // intent for it.
        PendingIntent showMainActivity = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the notification:
        NotificationCompat.Builder builder = new NotificationCompat
          .Builder(context)
          .setAutoCancel(true)
          .setDefaults(Notification.DEFAULT_ALL)
          .setSmallIcon(R.drawable.notification)
          .setContentTitle(title)
          .setContentText(text)
          .setContentIntent(showMainActivity) // Show when user clicks
          .setChannelId("world_unlocked") // Channel with IMPORTANCE_DEFAULT
        ;

        // Display the notification:
        notificationManager.notify(0, builder.build());
      }
    }
  }

  /**
   * Schedules, or with delay -1 cancels, a notification in slot which; a 60 second delay fires at
   * current elapsed time plus 60000 ms, even while the device sleeps.
   */
  public void notification_schedule(int delay_seconds, int which, String title, String text) {
    Log.v("fancade", "notification_schedule("+delay_seconds+", "+which+", '"+title+"', '"+text+"')");

    Intent notificationIntent = new Intent(this, NotificationReceiver.class);
    notificationIntent.putExtra("title",title);
    notificationIntent.putExtra("text",text);
    // The slot number is the request code, so each slot owns its own alarm and rescheduling a slot
    // replaces its earlier alarm.
    PendingIntent broadcast = PendingIntent.getBroadcast(this, which, notificationIntent, 0);
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    if (delay_seconds == -1) {
      // Cancelling matches the pending intent by slot, so the title and text passed here do not
      // matter.
      alarmManager.cancel(broadcast);
    }
    else {
      alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay_seconds * 1000, broadcast);
    }
  }

  /**
   * Builds the billing client with this activity as purchase listener and starts connecting;
   * onBillingSetupFinished continues the flow.
   */
  public void iap_init() {
    Log.v("fancade", "iap_init()");

    iap_state = IAPState.IAP_CONNECTING;
    billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
    billingClient.startConnection(this);
  }

  public void iap_deinit() {
    Log.v("fancade", "iap_deinit()");

    // iap_state is left unchanged here.
    billingClient.endConnection();
    billingClient=null;
  }

  /**
   * When connected, requests details for all four products; when disconnected it reconnects
   * instead, and while connecting it does nothing.
   */
  public void iap_fetch_skus() {
    Log.v("fancade", "iap_fetch_skus()");

    if (iap_state == IAPState.IAP_CONNECTED) {
      // A mutable copy of the product ids, in the same order as iaps_details.
      List<String> skuList = new ArrayList(Arrays.asList(iaps_sku));
      SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
      params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
      billingClient.querySkuDetailsAsync(params.build(), this);
    }
    else if (iap_state == IAPState.IAP_DISCONNECTED)
      iap_init();
  }

  /**
   * Replays purchases the store already knows about through handle_purchase; it follows the same
   * reconnect rule as iap_fetch_skus.
   */
  public void iap_fetch_pending() {
    Log.v("fancade", "iap_fetch_pending()");

    if (iap_state == IAPState.IAP_CONNECTED) {
      Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
      if (result != null) {
        List<Purchase> purchases = result.getPurchasesList();
        if (purchases != null)
          for (Purchase purchase : purchases)
            handle_purchase(purchase);
      }
    }
    else if (iap_state == IAPState.IAP_DISCONNECTED)
      iap_init();
  }

  /**
   * Starts the store purchase screen for product index which; results arrive later in
   * onPurchasesUpdated.
   */
  public void iap_purchase(int which) {
    if (iap_state != IAPState.IAP_CONNECTED) {
      app_error("Lost connection to Play Store. Please try again!");
      if (iap_state == IAPState.IAP_DISCONNECTED)
        iap_init();
      return;
    }

    // Details exist only after a successful onSkuDetailsResponse for this index.
    SkuDetails skuDetails = iaps_details[which];
    BillingFlowParams params = BillingFlowParams.newBuilder()
      .setSkuDetails(skuDetails)
      .build();

    BillingResult result = billingClient.launchBillingFlow(this, params);
    final int responseCode = result.getResponseCode();
    // Only the launch outcome is checked here; the purchase itself is reported separately.
    switch (responseCode) {
      case BillingClient.BillingResponseCode.OK:
        break;
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        // An unconsumed earlier purchase of the same item blocks buying it again.
        Log.v("fancade", "Error in launchBillingFlow: ITEM_ALREADY_OWNED (failed to consume previous purchase?)");
        app_error("Purchase failed: "+result.getDebugMessage()+" Please try again!");
        break;
      default:
        Log.v("fancade", "Error in launchBillingFlow: code = "+result.getResponseCode()+", message = '"+result.getDebugMessage()+"'");
        app_error("Purchase failed: "+result.getDebugMessage()+" Please try again!");
        break;
    }
  }

  /**
   * Reports the product's index to native code, then consumes the token so the same item can be
   * bought again.
   */
  public void iap_verified(String sku, String purchaseToken) {
    // Update iap state:
    iap_purchased(Arrays.asList(iaps_sku).indexOf(sku));

    // Build the consume params
    ConsumeParams consumeParams =
            ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

    // A failed consume is only reported to the user; the purchase was already reported to native
    // code.
    ConsumeResponseListener listener = new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        Log.v("fancade", "onConsumeResponse billingResult.getResponseCode() = "+billingResult.getResponseCode());
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          app_info("Purchase succeeded, but reported an error: code = "+billingResult.getResponseCode()+", message = '"+billingResult.getDebugMessage()+"'");
        }
      }
    };

    billingClient.consumeAsync(consumeParams, listener);
  }

  /**
   * Purchased items go to native verification; pending and unspecified states tell native code the
   * purchase did not complete now.
   */
  private void handle_purchase(Purchase purchase) {
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      // Send out purchase token to be verified:
      firebase_iap_verify(purchase.getSku(), purchase.getPurchaseToken());
    }
    else {
      switch (purchase.getPurchaseState()) {
        case Purchase.PurchaseState.UNSPECIFIED_STATE:
          iap_cancelled();
          break;
        case Purchase.PurchaseState.PENDING:
          app_info("Purchase pending. Will activate once completed!");
          iap_cancelled();
          break;
      }
    }
  }

  /**
   * Marks the client connected and immediately requests product details so prices reach native
   * code.
   */
  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
    Log.v("fancade", "onBillingSetupFinished(...)");

    iap_state=IAPState.IAP_CONNECTED;
    iap_fetch_skus();
  }

  /**
   * The next fetch or purchase call sees the disconnected state and reconnects.
   */
  @Override
  public void onBillingServiceDisconnected() {
    Log.v("fancade", "onBillingServiceDisconnected()");

    // Try to restart the connection on the next request to Google Play by calling the startConnection() method.
    iap_state=IAPState.IAP_DISCONNECTED;
  }

  /**
   * Stores each returned product's details at its iaps_sku index and sends a price string to
   * native code.
   */
  @Override
  public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
    Log.v("fancade", "onSkuDetailsResponse(...)");

    int responseCode = BillingClient.BillingResponseCode.OTHER_ERROR;
    String debugMessage;

    // A null result or list is turned into an error code so the loop below never sees null.
    if (billingResult == null) {
      debugMessage = "Failed to fetch SKU details (billingResult == null)";
    } else if (skuDetailsList == null) {
      debugMessage = "Failed to fetch SKU details (skuDetailsList == null)";
    } else {
      responseCode = billingResult.getResponseCode();
      debugMessage = billingResult.getDebugMessage();
    }

    if (responseCode != BillingClient.BillingResponseCode.OK) {
      Log.v("fancade", "Error in onSkuDetailsResponse, responseCode = "+responseCode+", debugMessage = '"+debugMessage+"'");
    }
    else {
      // Products are matched by id rather than list position, since the store may return them in
      // any order.
      for (SkuDetails skuDetails : skuDetailsList) {
        String sku = skuDetails.getSku();

        // Index for recognizing this IAP:
        int iap_idx=Arrays.asList(iaps_sku).indexOf(sku);

        // Remember full SkuDetails object:
        iaps_details[iap_idx]=skuDetails;

        // Inform Fancade about price of IAP:
        double price = skuDetails.getPriceAmountMicros() / 1000000.0;
        String priceCurrencyCode = skuDetails.getPriceCurrencyCode();
        // 1990000 micros gives 1.99 and text "1.99 USD"; 2000000 gives 2.0, which equals its int,
        // so the text is "2 USD".
        String priceText = ((int)price == price)?
          String.format("%d %s", (int)price, priceCurrencyCode) :
          String.format("%s %s", price, priceCurrencyCode);
        iap_price(iap_idx, priceText);
      }
    }
  }

  /**
   * Receives the outcome of every purchase flow started by iap_purchase.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    Log.v("fancade", "onPurchasesUpdated(...)");

    // To be overwritten if anything went wrong:
    int responseCode = billingResult.getResponseCode();
    String debugMessage = billingResult.getDebugMessage();
    // An OK result with no purchase list is treated as a failure rather than looped over.
    if (responseCode == BillingClient.BillingResponseCode.OK && purchases == null){
      responseCode = BillingClient.BillingResponseCode.OTHER_ERROR;
      debugMessage = "Purchase failed (purchases == null)";
    }

    // A user cancel is silent apart from iap_cancelled; every other error is shown with the
    // store's message.
    switch (responseCode) {
      case BillingClient.BillingResponseCode.OK:
        for (Purchase purchase : purchases) {
          handle_purchase(purchase);
        }
        break;
      case BillingClient.BillingResponseCode.USER_CANCELED:
        iap_cancelled();
        break;
      default:
        Log.v("fancade", "Error in onPurchasesUpdated: responseCode = "+responseCode+", debugMessage = '"+debugMessage+"'");
        app_error("Purchase failed: "+debugMessage+" Please try again!");
        break;
    }
  }
}
