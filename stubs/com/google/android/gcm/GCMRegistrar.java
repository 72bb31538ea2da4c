/*
 * Stand-in for the GCM client library, which no package registry serves. It keeps the registration
 * id and the registered-on-server flag in the app's preferences; register() stands in for the push
 * service by broadcasting a registration with a new id, which the manifest's GCMBroadcastReceiver
 * hands to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
  private static final String PREFERENCES = "com.google.android.gcm";

  private GCMRegistrar() {
  }

  public static void register(Context context, String... senderIds) {
    Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
    intent.setPackage(context.getPackageName());
    intent.putExtra("registration_id", UUID.randomUUID().toString());
    context.sendBroadcast(intent);
  }

  public static String getRegistrationId(Context context) {
    return preferences(context).getString("regId", "");
  }

  static void setRegistrationId(Context context, String regId) {
    preferences(context).edit().putString("regId", regId).commit();
  }

  public static boolean isRegisteredOnServer(Context context) {
    return preferences(context).getBoolean("onServer", false);
  }

  public static void setRegisteredOnServer(Context context, boolean flag) {
    preferences(context).edit().putBoolean("onServer", flag).commit();
  }

  /**
   * The real library releases its receiver here; the stand-in holds none.
   */
  public static void onDestroy(Context context) {
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
