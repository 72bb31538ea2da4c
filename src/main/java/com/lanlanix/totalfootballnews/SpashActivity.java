/*
 * Shows a splash layout for about 1.3 seconds, then opens the main menu if a connected network was
 * found, and closes itself. The network check runs once in onCreate and stores its result in
 * internet_check. A background thread reads that flag after sleeping in 100 ms steps. Without a
 * network a toast is shown and the splash simply closes.
 */
package com.lanlanix.totalfootballnews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

public class SpashActivity extends Activity {
	/**
	 * The wait loop ends early once this is false.
	 */
	protected boolean _active = true;
	protected boolean internet_check = false;
	/**
	 * Total wait in milliseconds: 13 sleeps of 100 ms.
	 */
	protected int _splashTime = 1300;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spash);
				
		if (!isNetworkAvailable()) {
			Toast.makeText(SpashActivity.this,
					"Internet Connection not available.", Toast.LENGTH_LONG)
					.show();
		}
		else{
			internet_check = true;
		}
		  
		// thread for displaying the SplashScreen
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// Time is counted only while _active holds, so 1300 ms takes 13 passes.
					while (_active && (waited < _splashTime)) {
						sleep(100);
						if (_active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// Runs on interrupt too, so the splash always closes. A splash that was left
					// (back) or turned (rotation, which starts a new one) opens no menu itself.
					if(internet_check && !isFinishing() && !isDestroyed()) {
						Intent intent = new Intent().setClass(
						SpashActivity.this, TotalFootballMenuActivity.class);
						startActivity(intent);
					}
					finish();
				}
			}
		};
		splashTread.start();
	}
	
	/**
	 * Returns true if any network reports CONNECTED; a missing service or a null array gives
	 * false.
	 */
	public boolean isNetworkAvailable() {
	 Context context = getApplicationContext();
	 ConnectivityManager connectivity = (ConnectivityManager) context
	     .getSystemService(Context.CONNECTIVITY_SERVICE);
	 if (connectivity != null) {
	  NetworkInfo[] info = connectivity.getAllNetworkInfo();
	  if (info != null) {
	   for (int i = 0; i < info.length; i++) {
	    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
	     return true;
	    }
	   }
	  }
	 }
	 return false;
	}
}
