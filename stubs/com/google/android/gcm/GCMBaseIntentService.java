/*
 * Stand-in for the GCM client library's base service: hands registration and message intents to
 * the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
  public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
  public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

  /**
   * The sender ids are ignored here, whereas the GCM library keeps them for retrying registration.
   */
  protected GCMBaseIntentService(String... senderIds) {
    super("GCMIntentService");
  }

  @Override
  protected final void onHandleIntent(Intent intent) {
    Context context = getApplicationContext();
    if (ACTION_REGISTRATION.equals(intent.getAction())) {
      String error = intent.getStringExtra("error");
      String unregistered = intent.getStringExtra("unregistered");
      if (error != null) {
        // A SERVICE_NOT_AVAILABLE error that onRecoverableError accepts is dropped, whereas the
        // library schedules a retry with backoff.
        if (!"SERVICE_NOT_AVAILABLE".equals(error) || !onRecoverableError(context, error))
          onError(context, error);
      } else if (unregistered != null) {
        GCMRegistrar.setRegistrationId(context, "");
        onUnregistered(context, unregistered);
      } else {
        String regId = intent.getStringExtra("registration_id");
        GCMRegistrar.setRegistrationId(context, regId);
        onRegistered(context, regId);
      }
    } else if (ACTION_RECEIVE.equals(intent.getAction())) {
      if ("deleted_messages".equals(intent.getStringExtra("message_type")))
        onDeletedMessages(context, intent.getIntExtra("total_deleted", 0));
      else
        onMessage(context, intent);
    }
  }

  protected abstract void onRegistered(Context context, String registrationId);

  protected abstract void onUnregistered(Context context, String registrationId);

  protected abstract void onMessage(Context context, Intent intent);

  protected void onDeletedMessages(Context context, int total) {
  }

  public abstract void onError(Context context, String errorId);

  protected boolean onRecoverableError(Context context, String errorId) {
    return true;
  }
}
