/*
 * Feeds push intents to the app as the messaging library would deliver them and checks the
 * notification it posts, the credits it stores and what it tells the backend on unregistration.
 * Each message in these tests lands on notification id 1, so a new one replaces the last instead
 * of adding another.
 */
package com.lanlanix.totalfootballnews;

import static com.lanlanix.totalfootballnews.BackendRule.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  @Rule
  public BackendRule rule = new BackendRule();

  /**
   * Fails unless exactly one notification exists after delivery, and returns the one under id 1.
   */
  private Notification push(String payload) throws Exception {
    final NotificationManager manager = (NotificationManager) rule.app().getSystemService(Context.NOTIFICATION_SERVICE);
    deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", payload));
    assertEquals(1, shadowOf(manager).size());
    return shadowOf(manager).getNotification(1);
  }

  /**
   * Reads the stored credits from the "tfn" preferences, giving -1 when nothing has been stored
   * yet.
   */
  private int liveAttempts() {
    return rule.app().getSharedPreferences("tfn", Context.MODE_PRIVATE).getInt("live_attempts", -1);
  }

  @Test
  public void aMessageIsNotifiedAndItsCreditsStored() throws Exception {
    Notification notification = push("{\"message\": \"Goal for Milan\", \"credits\": 3}");
    assertEquals("TotalFootballNews", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Goal for Milan", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(SpashActivity.class.getName(), opens.getComponent().getClassName());
    assertEquals(3, liveAttempts());

    // A credits value of 0 leaves the earlier 3 in place instead of overwriting it.
    notification = push("{\"message\": \"Full time\", \"credits\": 0}");
    assertEquals("Full time", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(3, liveAttempts());
  }

  @Test
  public void unparsableAndDeletedMessagesStillNotify() throws Exception {
    Notification notification = push("not json");
    // Text that is not JSON still posts a notification, with no text and no credits stored.
    assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    assertEquals(-1, liveAttempts());
    final NotificationManager manager = (NotificationManager) rule.app().getSystemService(Context.NOTIFICATION_SERVICE);
    Notification before = shadowOf(manager).getNotification(1);
    deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages"));
    // A deleted-messages notice posts a new notification object under the same id, leaving one in
    // total.
    assertNotSame(before, shadowOf(manager).getNotification(1));
    assertEquals(1, shadowOf(manager).size());
  }

  @Test
  public void unregistrationTellsTheBackendOnlyWhenItHadTheDevice() throws Exception {
    final Application app = rule.app();
    // The device was never marked as registered on the server, so this unregistration must not
    // reach the backend.
    deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "old-id"));
    assertTrue(rule.backend.unregistrations.isEmpty());

    GCMRegistrar.setRegisteredOnServer(app, true);
    deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "device-id"));
    assertEquals("device-id", rule.backend.unregistrations.get(0));
    assertFalse(GCMRegistrar.isRegisteredOnServer(app));
  }
}
