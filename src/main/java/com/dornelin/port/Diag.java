/*
 * Collects diagnostics for a test build into files in the public Downloads folder. open deletes
 * earlier CV-* entries, opens CV-log.txt, writes device facts and exports a duplicate of its
 * descriptor in CV_LOGFD. start then creates the worker thread, starts a daemon thread copying
 * this process's logcat into CV-logcat.txt, logs the display and posts two screenshot attempts on
 * the main looper. Calling open after start would delete the CV-logcat.txt that start made, since
 * clean removes every CV-% entry. line is the shared writer: it always logs to logcat and also
 * appends to CV-log.txt once open has set out.
 */
package com.dornelin.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Diagnostics written to the public Downloads folder:
 *  CV-log.txt   - header, display facts and our own markers; the native side writes
 *                 into it through a dup of its descriptor, passed in CV_LOGFD
 *  CV-logcat.txt - the process's own logcat lines
 *  CV-screen-*.png - what the SurfaceView is showing at 10s and 25s,
 *                 plus pixel statistics in the log
 */
final class Diag {
  private static final String TAG = "cv-diag";
  /**
   * Handler on the thread created in start; PixelCopy results, pixel statistics and PNG saving run
   * on it, so shot depends on start having set it.
   */
  private static Handler worker;
  /**
   * Stays null when create gives no stream, and line then writes to logcat only.
   */
  private static OutputStream out;               // CV-log.txt, written by both sides

  private Diag() {}

  /** Opens CV-log.txt, writes the header and hands the native side a descriptor for it. */
  static void open(Activity activity, File downloadsPreAPI29) {
    try {
      // Runs before create because the pattern CV-% also matches CV-log.txt and would delete the
      // file just made.
      clean(activity);
      OutputStream log = create(activity, downloadsPreAPI29, "CV-log.txt", "text/plain");
      if (log != null) {
        // Set before header so that header's lines already land in the file.
        out = log;
        header(activity);
        // On Android 10+ create returns an AutoCloseOutputStream, which extends FileOutputStream,
        // so this branch is taken on both paths of create.
        if (log instanceof FileOutputStream) {
          // dup because we keep the stream open; the native side owns the duplicate
          int nativeFd = ParcelFileDescriptor
              .dup(((FileOutputStream) log).getFD()).detachFd();
          // Overwrites any earlier value; native code reading CV_LOGFD sees the number only after
          // this call.
          Os.setenv("CV_LOGFD", Integer.toString(nativeFd), true);
        }
      }
    } catch (Throwable e) {
      // A failure after out was set, for example in dup, leaves the Java log working but CV_LOGFD
      // unset.
      Log.e(TAG, "no log file", e);
    }
  }

  /** Starts the logcat capture, logs the display and schedules two screenshots. */
  static void start(Activity activity, File downloadsPreAPI29) {
    HandlerThread thread = new HandlerThread(TAG);
    thread.start();
    // Assigned before the screenshots are posted, so it is set when their PixelCopy requests name
    // it.
    worker = new Handler(thread.getLooper());

    try {
      OutputStream lc = create(activity, downloadsPreAPI29, "CV-logcat.txt", "text/plain");
      if (lc != null) {
        Thread t = new Thread(() -> logcat(lc), "cv-logcat");
        // Daemon because the reading loop blocks for as long as logcat runs and must not keep the
        // process alive.
        t.setDaemon(true);
        t.start();
      }
    } catch (Throwable e) {
      line("no logcat file: " + e);
    }

    display(activity);

    Handler h = new Handler(Looper.getMainLooper());
    // Delays count from this call; posted on the main looper because shot walks the view tree.
    h.postDelayed(() -> shot(activity, downloadsPreAPI29, "10s"), 10_000);
    h.postDelayed(() -> shot(activity, downloadsPreAPI29, "25s"), 25_000);
  }

  /** Writes a line to logcat and, once opened, to CV-log.txt. */
  static synchronized void line(String s) {
    Log.i(TAG, s);
    OutputStream out = Diag.out;
    if (out == null) return;
    try {
      // The java: prefix tells these lines apart from native lines in the same file; flushing each
      // line keeps the file current if the process dies.
      out.write(("java: " + s + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
    } catch (Throwable ignored) {}
  }

  /** Removes CV-* files left in Downloads by earlier runs (API 29+ only). */
  private static void clean(Activity activity) {
    // Older versions write plain files, which FileOutputStream truncates anyway.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
    try {
      int n = activity.getContentResolver().delete(
          MediaStore.Downloads.EXTERNAL_CONTENT_URI,
          MediaStore.Downloads.DISPLAY_NAME + " LIKE ?", new String[]{"CV-%"});
      Log.i(TAG, "old files deleted: " + n);
    } catch (Throwable e) {
      Log.w(TAG, "old files not deleted", e);
    }
  }

  /** Creates a file in Downloads: through MediaStore on Android 10+, otherwise in the
   *  given directory, or null when there is none. */
  private static OutputStream create(Activity activity,
                                     File downloadsPreAPI29,
                                     String name,
                                     String mime) throws Exception {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentResolver cr = activity.getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.Downloads.DISPLAY_NAME, name);
      values.put(MediaStore.Downloads.MIME_TYPE, mime);
      values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
      Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      // Throws rather than returning null so callers log the reason; null is kept for a missing
      // pre-Android 10 directory.
      if (uri == null) throw new IllegalStateException("MediaStore gave no " + name);
      ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "w");
      if (pfd == null) throw new IllegalStateException("MediaStore gave no descriptor for " + name);
      return new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
    } else {
      if (downloadsPreAPI29 == null) return null;
      // An existing file of the same name is truncated.
      return new FileOutputStream(new File(downloadsPreAPI29, name));
    }
  }

  private static void header(Activity activity) {
    line("=== Castlevania port test build, "
        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " ===");

    try {
      // Any failure, such as a missing package, just leaves the app line out.
      String v = activity.getPackageManager()
          .getPackageInfo(activity.getPackageName(), 0).versionName;
      line("app " + v);
    } catch (Throwable ignored) {}

    line("device " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE
        + ", board " + Build.BOARD + ", hardware " + Build.HARDWARE + ")");
    // The SoC fields exist only from API 31.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      line("SoC " + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL);
    }
    line("Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), build " + Build.FINGERPRINT);
    line("ABIs " + String.join(",", Build.SUPPORTED_ABIS));

    ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
    if (am != null) {
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      // Shifting by 20 gives MiB, e.g. 8589934592 >> 20 = 8192; reqGlEsVersion keeps the major
      // version in the upper 16 bits, so 3.2 prints as 30002.
      line("RAM " + (mi.totalMem >> 20) + " MB, available " + (mi.availMem >> 20) + " MB, low "
          + mi.lowMemory + "; GLES " + Integer.toHexString(am.getDeviceConfigurationInfo().reqGlEsVersion));
    }

    // what the system declares about Vulkan
    PackageManager pm = activity.getPackageManager();
    StringBuilder levels = new StringBuilder();
    // hasSystemFeature with a version is true when the declared version is at least the one asked,
    // so a level 1 device lists both level 0 and level 1.
    for (int l = 0; l <= 2; l++) {
      if (pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, l)) levels.append(" level ").append(l);
    }
    // versions are encoded as major << 22 | minor << 12
    StringBuilder versions = new StringBuilder();
    int[][] vs = {{1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}};
    for (int[] v : vs) {
      // For 1.2 this asks (1 << 22) | (2 << 12) = 4202496; the same at-least rule makes the list
      // cumulative.
      if (pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION,
          (v[0] << 22) | (v[1] << 12))) versions.append(" ").append(v[0]).append(".").append(v[1]);
    }
    line("Vulkan the system declares:" + levels + versions);
  }

  private static void display(Activity activity) {
    try {
      Display d = activity.getWindowManager().getDefaultDisplay();
      Display.Mode m = d.getMode();
      StringBuilder modes = new StringBuilder();
      // Each mode prints as id:WxH@Hz.
      for (Display.Mode x : d.getSupportedModes()) {
        modes.append(" ").append(x.getModeId()).append(":")
            .append(x.getPhysicalWidth()).append("x").append(x.getPhysicalHeight())
            .append("@").append(x.getRefreshRate());
      }
      line("display mode " + m.getModeId() + " " + m.getPhysicalWidth() + "x" + m.getPhysicalHeight()
          + " @" + m.getRefreshRate() + ", rotation " + d.getRotation()
          + ", modes" + modes
          + ", wide colour " + d.isWideColorGamut()
          + ", HDR " + (d.getHdrCapabilities() != null
              ? Arrays.toString(d.getHdrCapabilities().getSupportedHdrTypes()) : "-"));
    } catch (Throwable e) {
      line("display: " + e);
    }
  }

  /** Copies this process's logcat lines into the given stream until logcat ends, then closes
   *  the stream and the child's streams. */
  private static void logcat(OutputStream out) {
    Process p = null;
    // Closes the stream whether the loop ends or throws.
    try (out) {
      // --pid limits output to this process; stderr is merged so logcat's own errors also reach
      // the file.
      p = new ProcessBuilder("logcat", "-v", "threadtime",
          "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
      InputStream in = p.getInputStream();
      byte[] buf = new byte[16384];
      int n;
      // Stops at end of stream, when read returns -1.
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
        out.flush();
      }
      line("logcat ended: " + p.waitFor());
    } catch (Throwable e) {
      line("logcat: " + e);
    } finally {
      // Also closes the child's streams, and ends it if reading threw.
      if (p != null) p.destroy();
    }
  }

  /**
   * Depth-first in child order; returns the first SurfaceView found, or null.
   */
  private static SurfaceView find(View v) {
    if (v instanceof SurfaceView) return (SurfaceView) v;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        SurfaceView s = find(g.getChildAt(i));
        if (s != null) return s;
      }
    }
    return null;
  }

  private static void shot(Activity activity, File downloadsPreAPI29, String when) {
    SurfaceView surfaceView = find(activity.getWindow().getDecorView());
    if (surfaceView == null) {
      line("screen " + when + ": no SurfaceView in the window");
      return;
    }
    // Both are 0 before layout.
    int w = surfaceView.getWidth();
    int h = surfaceView.getHeight();
    line("screen " + when + ": SurfaceView " + w + "x" + h
        + ", shown " + surfaceView.isShown()
        + ", surface " + surfaceView.getHolder().getSurfaceFrame()
        + ", valid " + surfaceView.getHolder().getSurface().isValid());
    // The status line above is written first, so a skipped copy still shows why.
    if (w <= 0 || h <= 0 || !surfaceView.getHolder().getSurface().isValid()) return;

    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    // The callback runs on the worker thread, not the main thread.
    PixelCopy.request(surfaceView, bitmap, result -> {
      line("screen " + when + ": PixelCopy "
          + (result >= 0 && result < COPY_RESULT.length ? COPY_RESULT[result] : Integer.toString(result)));
      if (result != PixelCopy.SUCCESS) return;
      stats(bitmap, when);

      // A null resource is allowed here; it is simply not closed.
      try (OutputStream out = create(activity, downloadsPreAPI29, "CV-screen-" + when + ".png", "image/png")) {
        if (out == null) return;
        // saved at half size
        Bitmap.createScaledBitmap(bitmap, w / 2, h / 2, true).compress(Bitmap.CompressFormat.PNG, 100, out);
        line("screen " + when + ": saved CV-screen-" + when + ".png");
      } catch (Throwable e) {
        line("screen " + when + ": not saved: " + e);
      }
    }, worker);
  }

  /** PixelCopy result names, indexed by result code. */
  private static final String[] COPY_RESULT = {
      "SUCCESS", "ERROR_UNKNOWN", "ERROR_TIMEOUT",
      "ERROR_SOURCE_NO_DATA", "ERROR_SOURCE_INVALID", "ERROR_DESTINATION_INVALID"};

  /** Logs the share of dark and of transparent pixels, the mean colour, and how many
   *  pixels equal the first one. */
  private static void stats(Bitmap bitmap, String when) {
    // Reads one row at a time into row, so only one row of ints is held beside the bitmap.
    int bw = bitmap.getWidth();
    int bh = bitmap.getHeight();
    int[] row = new int[bw];
    long black = 0;
    long empty = 0;
    long same = 0;
    long r = 0, g = 0, b = 0, a = 0;
    // The long product avoids int overflow; total is never zero because shot only copies when
    // width and height are positive.
    long total = (long) bw * bh;
    int first = bitmap.getPixel(0, 0);
    for (int y = 0; y < bh; y++) {
      bitmap.getPixels(row, 0, bw, 0, y, bw, 1);
      for (int x = 0; x < bw; x++) {
        int p = row[x];
        // Unsigned shift keeps alpha in 0 to 255.
        int pa = (p >>> 24);
        int pr = (p >> 16) & 0xFF;
        int pg = (p >> 8) & 0xFF;
        int pb = p & 0xFF;
        // A pixel is dark when all three channels are below 8, whatever its alpha; transparency is
        // counted separately.
        if (pr < 8 && pg < 8 && pb < 8) black++;
        if (pa < 8) empty++;
        if (p == first) same++;
        r += pr; g += pg; b += pb; a += pa;
      }
    }
    // Means use integer division and truncate, e.g. a red sum of 5183999 over 2592000 pixels gives
    // 1; the first pixel prints as eight hex digits in ARGB order.
    line(String.format(Locale.US,
        "screen %s: black %.1f%%, transparent %.1f%%, mean rgba %d %d %d %d,"
            + " %.1f%% of pixels equal the first (%08x)",
        when, black * 100.0 / total, empty * 100.0 / total,
        r / total, g / total, b / total, a / total,
        same * 100.0 / total, first));
  }

}
