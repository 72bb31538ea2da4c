package com.lanlanix.totalfootballnews;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;

/**
 * Registers the device for push messages: asks GCM for a registration id when there is none, and
 * sends one the backend has not recorded yet.
 */
public class CloudMessaging {

  /**
   * Sender id of the GCM project; GCMIntentService hands the same constant to its superclass.
   */
  static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

  /**
   * Running registration with the backend; cleared when it ends.
   */
  static AsyncTask<Void, Void, Void> mRegisterTask;

  static void CloudMessagingInit(final Context context) {
    final String regId = GCMRegistrar.getRegistrationId(context);
    if (regId.equals("")) {
      // GCMIntentService.onRegistered sends the new id to the backend.
      GCMRegistrar.register(context, SENDER_ID);
    } else if (!GCMRegistrar.isRegisteredOnServer(context)) {
      mRegisterTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          Utility.register(context, regId);
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          mRegisterTask = null;
        }
      };
      mRegisterTask.execute(null, null, null);
    }
  }
}
