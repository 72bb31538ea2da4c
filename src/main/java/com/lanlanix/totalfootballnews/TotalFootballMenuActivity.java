/*
 * League picker: each of the six logo images stores a league code in the static field campionato,
 * then starts the news intent for "news" with the SIMULATE extra set, using request code 1. If
 * that screen returns RESULT_OK this one finishes too. Cloud messaging is started in onCreate and
 * torn down in onDestroy, both only on API level 8 and above.
 */
package com.lanlanix.totalfootballnews;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;

public class TotalFootballMenuActivity extends Activity{
  private Activity context;
  /**
   * Last league chosen; each click writes it before starting the news intent, and it holds "ITA"
   * before any click.
   */
  static String campionato="ITA";
  static String squadra="news";



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
		setContentView(R.layout.menu);
		// Set up front so a caller that started this screen for a result receives RESULT_OK
		// whenever it finishes.
		setResult(Activity.RESULT_OK, null);
		context = this;
    // Above ECLAIR_MR1 means API level 8 or later; older devices skip cloud messaging entirely,
    // and onDestroy uses the same check.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
      CloudMessaging.CloudMessagingInit(context);		
		
		
		ImageView serieA=(ImageView) findViewById(R.id.serieA);
		ImageView premierLeague=(ImageView) findViewById(R.id.premierLeague);
		ImageView serieB=(ImageView) findViewById(R.id.serieB);
		ImageView liga=(ImageView) findViewById(R.id.liga);
		ImageView bundesliga=(ImageView) findViewById(R.id.bundesliga);
		ImageView uefa=(ImageView) findViewById(R.id.uefa);
		
		serieA.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			  campionato="ITA";
			  Intent intent = Utility.getNewsIntent(context,"news");
	      intent.putExtra("SIMULATE", true);
				startActivityForResult(intent, 1);
		      

			}
		});
		
		serieB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  campionato="ITA2";
			  Intent intent = Utility.getNewsIntent(context,"news");
        intent.putExtra("SIMULATE", true);
        startActivityForResult(intent, 1);  

			}
		});
		premierLeague.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  campionato="ENG";
			  Intent intent = Utility.getNewsIntent(context,"news");
        intent.putExtra("SIMULATE", true);
        startActivityForResult(intent, 1);  

			}
		});
		
		liga.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  campionato="ESP";
        Intent intent = Utility.getNewsIntent(context,"news");
        intent.putExtra("SIMULATE", true);
        startActivityForResult(intent, 1); 
			}
		});
		bundesliga.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  campionato="GER";
			  Intent intent = Utility.getNewsIntent(context,"news");
        intent.putExtra("SIMULATE", true);
        startActivityForResult(intent, 1); 
	      }	
		});
		uefa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  campionato="UEFA";
			  Intent intent = Utility.getNewsIntent(context,"news");
        intent.putExtra("SIMULATE", true);
        startActivityForResult(intent, 1);
			}
		});

	}

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    // A registration task still running is cancelled before GCMRegistrar is told the activity is
    // going away.
    if(CloudMessaging.mRegisterTask != null)
      CloudMessaging.mRegisterTask.cancel(true);
    
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
      GCMRegistrar.onDestroy(getApplicationContext());
    
    super.onDestroy();
  }

}
