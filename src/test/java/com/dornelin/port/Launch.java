/*
 * Runs the same start as DiagTest but keeps the results on disk: each matching Downloads row is
 * streamed through its _ID URI into a file named by its DISPLAY_NAME. The 26 s idle and the drain
 * of the other loopers must both finish before the query, or later files would be missing.
 */
package com.dornelin.port;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/** The start, with Robolectric as the phone: starts MainActivity, lets 26 s pass so that both
 *  screenshots are taken, waits for Diag's worker, copies the CV-* files of Downloads into
 *  target/Download/ and prints CV-log.txt. Run by the README's start command, not by the tests. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void launch() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup();
    // Looper time is virtual: the 26 s pass at once, firing every task the main looper holds up to
    // then.
    ShadowLooper.idleMainLooper(26, TimeUnit.SECONDS);
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();

    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    Path dir = Files.createDirectories(Paths.get("target", "Download"));
    try (Cursor c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME},
        MediaStore.Downloads.DISPLAY_NAME + " LIKE ?", new String[]{"CV-%"}, null)) {
      while (c.moveToNext()) {
        try (InputStream in = cr.openInputStream(
            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
          // REPLACE_EXISTING lets a rerun overwrite the last run's copies instead of failing with
          // FileAlreadyExistsException.
          Files.copy(in, dir.resolve(c.getString(1)), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    // Reads the copy on disk, so this throws NoSuchFileException when no CV-log.txt was written.
    System.out.print(Files.readString(dir.resolve("CV-log.txt")));
  }
}
