/*
 * Launcher activity: onCreate hands the public Downloads folder to Diag.open, sets a bare
 * SurfaceView as the whole content view, then passes the same folder to Diag.start.
 */
package com.dornelin.port;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceView;

import java.io.File;

/** The launcher: opens the diagnostics, shows the game's surface and starts the diagnostics. */
public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    // First, before any other file is created and before the native side could read CV_LOGFD.
    Diag.open(this, downloads);
    // The native game draws into this surface.
    setContentView(new SurfaceView(this));
    // Comes after setContentView, so the window already holds the SurfaceView when Diag.start
    // runs.
    Diag.start(this, downloads);
  }
}
