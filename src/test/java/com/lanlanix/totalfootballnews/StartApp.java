/*
 * Walks the app's screens from its launch intent, one activity at a time, for as long as each
 * screen starts another. Every screen gets three seconds in which the main looper is idled and any
 * service it asked for is created and started, and then its window is drawn to a PNG.
 */
package com.lanlanix.totalfootballnews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import backend.Backend;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: the stand-in backend, then the launcher activity and each
 * activity and service that the app starts in turn; each screen is drawn to target/screen-*.png.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    Backend backend = new Backend(0);
    Utility.server = "http://localhost:" + backend.port() + "/";
    // The JVM's proxy properties send plain HTTP requests through the local backend as well, so
    // requests the app makes to other hosts are answered there too.
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(backend.port()));
    Application app = RuntimeEnvironment.getApplication();
    Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The loop ends when a screen has started no activity; screen numbers the files in the order
    // the screens were reached.
    for (int screen = 1; next != null; screen++) {
      Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(type, next).setup().get();
      // Idling every 50 ms lets delayed work and replies posted to the main thread run; a started
      // service is run here by hand because Robolectric only records the start.
      for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null)
          Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
              .create().startCommand(0, 1);
      }
      View root = activity.getWindow().getDecorView();
      // The decor view's laid-out width and height set the bitmap size, so the picture matches the
      // screen as laid out.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      String file = "target/screen-" + screen + "-" + type.getSimpleName() + ".png";
      FileOutputStream out = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
      System.out.println("Screen up: " + type.getSimpleName() + (activity.isFinishing() ? " (closed)" : "") + ", drawn to " + file);
      next = shadowOf(activity).getNextStartedActivity();
    }
    backend.stop();
  }
}
