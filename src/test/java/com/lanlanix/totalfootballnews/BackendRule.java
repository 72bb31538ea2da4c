package com.lanlanix.totalfootballnews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import backend.Backend;

import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in backend on a free port for one test and points the app at it: its backend
 * setting, and the image host through the JVM's proxy setting.
 */
public class BackendRule extends ExternalResource {
  Backend backend;

  @Override
  protected void before() throws Exception {
    backend = new Backend(0);
    Utility.server = "http://localhost:" + backend.port() + "/";
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(backend.port()));
    TotalFootballMenuActivity.campionato = "ITA";
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
  }

  @Override
  protected void after() {
    backend.stop();
  }

  Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Runs the main looper until the condition holds, for at most ten seconds.
   */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (condition.call())
        return;
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  /**
   * Creates, starts and resumes the activity that the intent names.
   */
  static <T extends Activity> T open(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /**
   * Opens the activity, then leaves it and comes back to it before its first load can deliver (the
   * main looper does not run in between), as a user who switches away while the screen loads.
   */
  static <T extends Activity> T leaveAndReturn(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).create().start().resume().pause().stop().restart().start().resume().get();
  }

  /**
   * Hands a GCM intent to the manifest's receiver, runs the service it starts until it has handled
   * the intent.
   */
  static void deliver(Intent gcm) throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(gcm.setPackage(app.getPackageName()));
    waitFor(() -> shadowOf(app).peekNextStartedService() != null);
    final GCMIntentService service = Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService())
        .create().startCommand(0, 1).get();
    waitFor(() -> shadowOf(service).isStoppedBySelf());
  }
}
