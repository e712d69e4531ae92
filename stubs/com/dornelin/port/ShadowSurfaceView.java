package com.dornelin.port;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the device's surface under Robolectric, in force through robolectric.properties:
 *  the holder gives a valid Surface of the view's size, and its frame, where Robolectric's own
 *  holder gives null. */
@Implements(SurfaceView.class)
public class ShadowSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {
  private ImageReader reader;

  private final SurfaceHolder holder = new FakeSurfaceHolder() {
    @Override
    public Surface getSurface() {
      int w = realView.getWidth();
      int h = realView.getHeight();
      // The Surface is an ImageReader's; it is kept while the view's size stays the same and made
      // anew when the size changes.
      if (reader == null || reader.getWidth() != w || reader.getHeight() != h) {
        reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 1);
      }
      return reader.getSurface();
    }

    @Override
    public Rect getSurfaceFrame() {
      return new Rect(0, 0, realView.getWidth(), realView.getHeight());
    }
  };

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }
}
