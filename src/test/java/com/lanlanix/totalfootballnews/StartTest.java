/*
 * Follows the app from the splash screen to the league menu and push registration, with the
 * backend from the rule answering requests. The splash tests wait for the activity to finish and
 * then read which activity it started; the menu tests click each league and open the news screen
 * with the intent the menu built, and the last two run the registration service or redeliver a
 * registration by hand.
 */
package com.lanlanix.totalfootballnews;

import static com.lanlanix.totalfootballnews.BackendRule.open;
import static com.lanlanix.totalfootballnews.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Rule
  public BackendRule rule = new BackendRule();

  @Test
  public void splashHandsOverToTheMenuWhenConnected() throws Exception {
    final SpashActivity splash = open(SpashActivity.class, new Intent());
    long start = System.currentTimeMillis();
    waitFor(() -> splash.isFinishing());
    // The handover to the menu happens only after the splash has been up for at least 1200 ms.
    assertTrue(System.currentTimeMillis() - start >= 1200);
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(TotalFootballMenuActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void aSplashLeftOrTurnedBeforeItsTimeOpensNoMenuOfItsOwn() throws Exception {
    open(SpashActivity.class, new Intent()).finish();
    // recreate destroys the first instance and builds a new one, as a screen rotation does.
    ActivityController<SpashActivity> turned = Robolectric.buildActivity(SpashActivity.class).setup();
    turned.recreate();
    final SpashActivity splash = turned.get();
    waitFor(() -> splash.isFinishing());
    // The pause leaves room for a second, late start; the two checks then require exactly one.
    Thread.sleep(200);
    assertNotNull(shadowOf(splash).getNextStartedActivity());
    assertNull(shadowOf(splash).getNextStartedActivity());
  }

  @Test
  public void splashWithoutNetworkSaysSoAndOpensNothing() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Marking every network as disconnected makes the splash show its toast and finish without
    // starting the menu.
    for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
      shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
    final SpashActivity splash = open(SpashActivity.class, new Intent());
    assertEquals("Internet Connection not available.", ShadowToast.getTextOfLatestToast());
    waitFor(() -> splash.isFinishing());
    assertNull(shadowOf(splash).getNextStartedActivity());
  }

  @Test
  public void eachLeagueOpensItsNews() throws Exception {
    TotalFootballMenuActivity menu = open(TotalFootballMenuActivity.class, new Intent());
    // The three arrays run in parallel: image i must set league code codes[i], and that league's
    // news list must start with firstTitles[i].
    int[] images = { R.id.serieA, R.id.serieB, R.id.premierLeague, R.id.liga, R.id.bundesliga, R.id.uefa };
    String[] codes = { "ITA", "ITA2", "ENG", "ESP", "GER", "UEFA" };
    String[] firstTitles = { "Milan win the derby", "Parma top of the table", "Arsenal edge the London derby",
        "Barcelona score four", "Bayern win the opener", "Milan draw in Europe" };
    for (int i = 0; i < images.length; i++) {
      menu.findViewById(images[i]).performClick();
      assertEquals(codes[i], TotalFootballMenuActivity.campionato);
      ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
      assertEquals(1, started.requestCode);
      // Every league opens the league-wide feed, named "news", with SIMULATE set.
      assertEquals("news", started.intent.getStringExtra("SQUADRA"));
      assertTrue(started.intent.getBooleanExtra("SIMULATE", false));
      NewsSquadraActivity news = open(NewsSquadraActivity.class, started.intent);
      final ListView list = (ListView) news.findViewById(R.id.list_news);
      waitFor(() -> list.getAdapter() != null);
      assertEquals(firstTitles[i], ((NewsSquadraActivity.CustomItem) list.getAdapter().getItem(0)).title);
    }
  }

  @Test
  public void menuRegistersTheDeviceForPush() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    open(TotalFootballMenuActivity.class, new Intent());
    waitFor(() -> shadowOf(app).peekNextStartedService() != null);
    Intent registration = shadowOf(app).getNextStartedService();
    assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
    assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    // Robolectric only records the started service, so it is built and run here to carry out the
    // registration.
    Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
    waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
    assertEquals(GCMRegistrar.getRegistrationId(app), backend().registrations.get(0));
  }

  @Test
  public void aDeviceTheBackendHasNotRecordedIsSentAgainAtMenuStart() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    String server = Utility.server;
    // With the server address pointing at port 1, the registration below does not reach the
    // backend, which the next assertion confirms.
    Utility.server = "http://localhost:1/";
    BackendRule.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "kept-id"));
    assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    Utility.server = server;
    open(TotalFootballMenuActivity.class, new Intent());
    // Waiting for the register task to be cleared as well means the resend has finished before the
    // backend's list is read.
    waitFor(() -> GCMRegistrar.isRegisteredOnServer(app) && CloudMessaging.mRegisterTask == null);
    assertEquals("[kept-id]", backend().registrations.toString());
    // The kept ID is sent again directly, so no new registration service is started.
    assertNull(shadowOf(app).peekNextStartedService());
  }

  private backend.Backend backend() {
    return rule.backend;
  }
}
