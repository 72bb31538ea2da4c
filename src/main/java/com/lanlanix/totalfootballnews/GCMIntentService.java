/*
 * Receives push messages from the messaging service and turns them into a system notification.
 * Registration and unregistration are passed on to Utility, and unregistration is forwarded only
 * when the registrar reports that the device is registered on the server. The text of each message
 * is JSON holding a display text and an optional credit count. A non-zero count is saved in shared
 * preferences before the notification is posted. Tapping the notification opens SpashActivity.
 */
package com.lanlanix.totalfootballnews;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * One fixed notification id, so each new notification replaces the one shown before.
	 */
	private static final int NOTIFICATION_TFN = 1;
	
	public GCMIntentService() {
        super(CloudMessaging.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Utility.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        if (GCMRegistrar.isRegisteredOnServer(context)) {
        	Utility.unregister(context, registrationId);
        } 
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	String message = intent.getExtras().getString("message"); 
    	generateNotification(context, message);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    	// An empty string fails to parse, so the notification shows no message and saves no
    	// credits.
    	generateNotification(context, "");
    }

    @Override
    public void onError(Context context, String errorId) {
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }
    
    /**
     * Parses data as a JSON object with "message" and "credits", saves any credits, and posts the
     * notification.
     */
    private static void generateNotification(Context context, String data) {
    	JSONTokener tokener = new JSONTokener (data);
		JSONObject json = null;
		try
		{
			json = new JSONObject (tokener);
		}
		catch (JSONException e)
		{
			e.printStackTrace ();
		}
		
		String message = null;
		int credits = 0;
		if (json != null) {
			try {
				// If "message" is missing, getString throws before getInt runs, so credits stays 0
				// and nothing is saved.
				message = json.getString("message");
				credits = json.getInt("credits");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// A count of 0 is treated as no credits; any other value overwrites "live_attempts" in the
		// "tfn" preferences.
		if (credits != 0) {
			SharedPreferences preferences = context.getSharedPreferences("tfn", Context.MODE_PRIVATE);
    		SharedPreferences.Editor edit = preferences.edit();
    		edit.putInt("live_attempts", credits);
    		edit.commit();
		}
		
		int icon = R.drawable.notification;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, SpashActivity.class);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS;
        notification.setLatestEventInfo(context, title, message, intent);
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        notificationManager.notify(NOTIFICATION_TFN, notification);
	}

}
