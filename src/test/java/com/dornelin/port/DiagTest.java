/*
 * Robolectric tests that launch MainActivity and check the log's header and later lines, the
 * logcat copy, the half-size PNG screenshots at 10 s and 25 s, the cleanup of an earlier run's
 * files, and the log line for a window without a SurfaceView. Every read goes through query, which
 * matches DISPLAY_NAME with SQL LIKE and sorts by name. So names() lists in alphabetical order and
 * bytes() opens the first match. Checks that depend on the clock use idle, which moves the main
 * looper's time and then drains every other looper.
 */
package com.dornelin.port;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Diag's jobs as the app starts them, read back through MediaStore's Downloads. */
@RunWith(RobolectricTestRunner.class)
public class DiagTest {
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  @Test
  public void logFileHoldsHeaderDisplayAndLaterLines() throws Exception {
    start();
    Diag.line("marker");
    String log = text("CV-log.txt");
    // Each piece carries Diag's "java: " prefix; the header's version line and the marker end in a
    // newline, so they must appear as whole lines.
    for (String expected : new String[]{"java: app 1.4.2\n", "java: Android 15 (SDK 35)",
        "java: ABIs ", "java: display mode ", "java: marker\n"}) {
      assertTrue(log, log.contains(expected));
    }
  }

  @Test
  public void logcatCopyHoldsTheProcessLines() throws Exception {
    start();
    // The copy runs in real time, on Diag's own thread.
    long end = System.currentTimeMillis() + 10_000;
    // Polls every 100 ms for at most 10 s of wall time; the assert after the loop then prints the
    // last copy read if the line never showed up.
    while (!text("CV-logcat.txt").contains("I/cv-diag: display mode ")
        && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    String logcat = text("CV-logcat.txt");
    assertTrue(logcat, logcat.contains("I/cv-diag: display mode "));
  }

  @Test
  public void screenshotsAreSavedAtHalfSizeWithStats() throws Exception {
    View surface = ((ViewGroup) start().findViewById(android.R.id.content)).getChildAt(0);
    // 26 s of looper time passes both capture points, 10 s and 25 s.
    idle(26);
    String log = text("CV-log.txt");
    for (String when : new String[]{"10s", "25s"}) {
      assertTrue(log, log.contains("screen " + when + ": PixelCopy SUCCESS"));
      assertTrue(log, log.contains("screen " + when + ": black "));
      ByteBuffer png = ByteBuffer.wrap(bytes("CV-screen-" + when + ".png"));
      // These are the first four bytes of the PNG signature.
      assertEquals(0x89504E47, png.getInt(0));
      // IHDR: width and height
      assertEquals(surface.getWidth() / 2, png.getInt(16));
      assertEquals(surface.getHeight() / 2, png.getInt(20));
    }
  }

  @Test
  public void secondStartRemovesTheFirstRunsFiles() {
    start();
    // The second launch must delete the first run's files, so only one log and one logcat remain;
    // names() sorts, which fixes the list's order.
    start();
    assertEquals(List.of("CV-log.txt", "CV-logcat.txt"), names("CV-%"));
  }

  @Test
  public void windowWithoutSurfaceViewIsLoggedAndNotSaved() throws Exception {
    MainActivity activity = start();
    // Replacing the content removes the SurfaceView before the 10 s capture; 11 s reaches only
    // that first capture, so no PNG may exist.
    activity.setContentView(new View(activity));
    idle(11);
    assertTrue(text("CV-log.txt").contains("java: screen 10s: no SurfaceView in the window\n"));
    assertEquals(List.of(), names("CV-screen-%"));
  }

  private static MainActivity start() {
    // setup() runs the activity through create, start and resume, so Diag.open and Diag.start have
    // both run when this returns.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Lets the clock run, then waits for the other loopers, Diag's worker among them. */
  private static void idle(int seconds) {
    ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
  }

  private Cursor query(String pattern) {
    // A pattern without '%' or '_' matches one exact name, as the callers passing "CV-log.txt"
    // rely on.
    return resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME},
        MediaStore.Downloads.DISPLAY_NAME + " LIKE ?", new String[]{pattern},
        MediaStore.Downloads.DISPLAY_NAME);
  }

  private List<String> names(String pattern) {
    List<String> names = new ArrayList<>();
    try (Cursor c = query(pattern)) {
      while (c.moveToNext()) names.add(c.getString(1));
    }
    return names;
  }

  private byte[] bytes(String name) throws Exception {
    try (Cursor c = query(name)) {
      // Fails with the name when nothing matches; with several matches, the first by name is read.
      assertTrue(name, c.moveToFirst());
      try (InputStream in = resolver.openInputStream(
          ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
        return in.readAllBytes();
      }
    }
  }

  private String text(String name) throws Exception {
    return new String(bytes(name), UTF_8);
  }
}
