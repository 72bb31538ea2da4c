/*
 * Loads the day's live matches as a JSON array on a background task, shows them in a list whose
 * rows carry team names, kick-off time, score field and two team icons, and then refreshes the
 * list every five minutes. The first load stores the array in squadre and, when it is not empty,
 * starts MyThread; that thread re-requests the feed, replaces squadre only with a non-empty reply
 * and messages MyHandler, which rebuilds the adapter on the UI thread. squadre is therefore shared
 * between the UI thread and the loader threads. onDestroy cancels a pending first load and
 * interrupts the refresh thread.
 */
package com.lanlanix.totalfootballnews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.twotoasters.jazzylistview.JazzyListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LiveActivity extends Activity {
	private LinearLayout emptyView;
	Activity activity;
	private JazzyListView listView;
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * the list view.
	 */
	Handler handler = new MyHandler();
	private MyThread loadThread = new MyThread(handler);
	final Handler updateHandler = new Handler();
	AsyncTask<Void, Void, JSONArray> dataLoad;
	ArrayAdapter<String> arrayAdapter;
	JSONArray squadre;
	JSONArray squadre_old;
	/**
	 * One flag per row; a true entry paints that row light grey in getView.
	 */
	boolean[] resultChanged;
	
	
    private ActionsContentView viewActionsContentView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fixedmenuview);
		activity=this;
    	setResult(Activity.RESULT_OK, null);
    	viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);	    
		viewActionsContentView.setLayout(R.layout.live_layout);
		listView = (JazzyListView) findViewById(android.R.id.list);
		Utility.setFixedMenu(this, viewActionsContentView);

		Calendar date = Calendar.getInstance();
		SimpleDateFormat dateformatter = new SimpleDateFormat("E  dd.MM.yyyy ");

		ImageView img = (ImageView) findViewById(R.id.imageView);
		img.setImageResource(R.drawable.big_title2);

		TextView barra = (TextView)findViewById(R.id.barra);
		barra.setText("Live "+dateformatter.format(date.getTime())+" ::.");

		listView = (JazzyListView) findViewById(R.id.list_live);

		// The progress layout is added to the items container and made the list's empty view, so
		// the spinner shows until an adapter with rows is set.
		emptyView = (LinearLayout) getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) findViewById(R.id.items), false);
		((ViewGroup)findViewById(R.id.items)).addView(emptyView);
		listView.setEmptyView(emptyView);

		dataLoad = new AsyncTask<Void, Void, JSONArray>() {
			@Override
			protected JSONArray doInBackground(Void... arg0) {
				InputStream source=null;
				try {
					// A failed request leaves source null, which flows through as an empty buffer
					// below.
					source=Utility.requestLive(LiveActivity.this);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
			    // With no stream there is no reader: the read loop is skipped, the buffer stays
			    // empty, parsing "" throws, and the fallback yields an empty array.
			    BufferedReader rd = source != null ? new BufferedReader(new InputStreamReader(source)) : null;
			    StringBuilder buffer=new StringBuilder();
			    String line = "";
			    try {
			    	if(rd!=null)
						while ((line = rd.readLine()) != null) {
							buffer.append(line).append("\n");
						}
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Utility.close(rd);
				JSONTokener tokener = new JSONTokener(buffer.toString());
				JSONArray squadre=null;
				try {
					squadre = new JSONArray(tokener);
				} catch (JSONException e) {
				try {
					// Any unreadable reply also becomes an empty array, so result is never null in
					// onPostExecute.
					squadre = new JSONArray("[]");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
					e.printStackTrace();
				}
				
				
				// Both fields point at the same array, so the first snapshot is also the
				// comparison baseline.
				LiveActivity.this.squadre_old=squadre;
				LiveActivity.this.squadre=squadre;
			return squadre;
			}
			@Override
			protected void onPostExecute(JSONArray result) {
				// An empty array, from no matches or a failed load, hides the spinner and shows
				// "No match" instead of a list.
				if(result.length()==0) {
					((ProgressBar) activity.findViewById(android.R.id.progress)).setVisibility(View.INVISIBLE);
					((TextView) activity.findViewById(R.id.message)).setText("No match");
				} else {
					arrayAdapter = new MyCustomAdapter(activity, android.R.layout.simple_list_item_1, squadre);
					listView.setAdapter(arrayAdapter);
				    // The refresh thread starts only once, and only after a non-empty first load;
				    // the state check keeps a second start from throwing.
				    if (loadThread.getState() == Thread.State.NEW)	loadThread.start();
				}
				Utility.setBannerTop(activity);
				// Clearing the reference keeps onStop and onDestroy from cancelling a task that
				// has already finished.
				dataLoad=null;
			}
			
		};
		dataLoad.execute(null, null, null);
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the system menu from showing; the menu key instead toggles the
		// side actions panel.
		viewActionsContentView.toggleActions();
		getMenuInflater().inflate(R.layout.bottom_menu, menu);
		return false;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval=true;
		Intent pageIntent = new Intent();
		String newsUrl = "";
		switch (item.getItemId()) {
			case R.id.matches:
				pageIntent = new Intent(getApplicationContext(), MatchesActivity.class);
				pageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(pageIntent);
				break;
			case R.id.score:
				pageIntent = new Intent(getApplicationContext(), ScoreActivity.class);
				pageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(pageIntent);
				break;
			case R.id.classifica:
				pageIntent = new Intent(getApplicationContext(), ClassificaActivity.class);
				pageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(pageIntent);
				break;
			case R.id.credits:
				newsUrl="http://twitter.com/sample_account";    					
			    Uri newsURI = Uri.parse(newsUrl);
			    Intent myIntent = new Intent(Intent.ACTION_VIEW, newsURI);  
			    startActivity(myIntent);
				break;
			default:
				retval=super.onOptionsItemSelected(item);
				break;
		}
		return retval;
	}
	/**
	 * Flips the side panel: hides the actions if they are shown, otherwise shows them.
	 */
	public void onActionsButtonClick(View view) {
		if (viewActionsContentView.isActionsShown()) {
			viewActionsContentView.showContent();
		} else {
			viewActionsContentView.showActions();
		}
	}
	/**
	 * Count and rows both come from the array passed in, so a refresh that replaces the activity's
	 * squadre does not change an adapter already shown.
	 */
	private class MyCustomAdapter extends ArrayAdapter<String> {
		private final JSONArray squadres;
		private Activity activity;
		public ImageManager imageManager;
		
		public int getCount(){
		    return squadres.length();
		  }
		public MyCustomAdapter(Activity a, int textViewResourceId, JSONArray squadre) {
			super(a, textViewResourceId);
			this.squadres = squadre;
			activity = a;
        	// Each adapter gets its own ImageManager with its own loader thread and an empty
        	// memory map, so after a refresh builds a new adapter the icons come back from the
        	// file cache or the network.
        	imageManager = new ImageManager(activity.getApplicationContext());
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.matches, parent, false);
				holder = new ViewHolder();
				holder.imgHome = (ImageView) v.findViewById(R.id.home_icona);
				holder.imgTransfer = (ImageView) v.findViewById(R.id.transfer_icona);
				holder.home= (TextView) v.findViewById(R.id.home);
				holder.transfer= (TextView) v.findViewById(R.id.transfer);
				holder.data= (TextView) v.findViewById(R.id.date);
				holder.orario= (TextView) v.findViewById(R.id.orario);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			JSONObject squadra=squadres.optJSONObject(position);
            // The row is only painted grey when flagged; a recycled row that was grey keeps
            // whatever background it had.
            if(resultChanged!=null&&resultChanged[position])
                v.setBackgroundColor(Color.LTGRAY);
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm z dd.MM.yyyy");

			Date data = null;
			try {
				Calendar date = Calendar.getInstance();
				SimpleDateFormat dateformatter = new SimpleDateFormat("dd.MM.yyyy ");
				String d = squadra != null ? squadra.optString("data") : "";
				// Builds "HH:mm +0100 dd.MM.yyyy " from the feed time and today's date, so the
				// time is read as UTC+1. For "20:45" a device on UTC formats it below as "19:45";
				// an unparsable time leaves data null and the raw string is shown.
				data = formatter.parse(d + " +0100 " + dateformatter.format(date.getTime()));
			} catch (ParseException e) {
			}			
			if (squadra!=null) {
				// Capitalises the first letter only, e.g. "juventus" becomes "Juventus ".
				holder.home.setText(squadra.optString("nome").substring(0, 1).toUpperCase() + squadra.optString("nome").substring(1) + " ");
				holder.transfer.setText(squadra.optString("avversario").substring(0, 1).toUpperCase() + squadra.optString("avversario").substring(1) + " ");
				
				if (data != null ) {
					formatter = new SimpleDateFormat("HH:mm");
					holder.data.setText(formatter.format(data));
				} else	holder.data.setText(squadra.optString("data"));
				holder.orario.setText(squadra.optString("orario"));
				
				
				// The tag equals the key passed to displayImage, e.g. "Real Madrid" becomes
				// "real_madrid". The image loader compares tag and key before drawing, so a
				// recycled view showing another team is not overwritten by a late download.
				holder.imgHome.setTag(squadra.optString("nome").toLowerCase().replace(" ", "_"));
				holder.imgTransfer.setTag(squadra.optString("avversario").toLowerCase().replace(" ", "_"));
				imageManager.displayImage(squadra.optString("nome").toLowerCase().replace(" ", "_"), activity, holder.imgHome);
				imageManager.displayImage(squadra.optString("avversario").toLowerCase().replace(" ", "_"), activity, holder.imgTransfer);
				// The row's detail address is kept in the holder so the click listener can read it
				// from the view's tag.
				holder.url=squadres.optJSONObject(position).optString("infoUrl");
			}

			v.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();								
					Intent intent = new Intent(LiveActivity.this, LiveMatchActivity.class); 
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.putExtra("REQUEST", holder.url);
					// Request code 1 is what onActivityResult checks to close this screen as well.
					startActivityForResult(intent, 1);
				}

			});
			
			return v;
		}

		public class ViewHolder {
			public ImageView imgHome;
			public ImageView imgTransfer;
			public TextView home;
			public TextView transfer;
			public TextView data;
			public TextView orario;
			public String url;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from the opened match screen finishes this list too.
		if (requestCode == 1 && resultCode == RESULT_OK)   finish();
	}
	
	@Override
	public void onBackPressed() {
		final AlertDialog alertDialog;
			// Back asks for confirmation; OK finishes the activity and Cancel only dismisses the
			// dialog.
			alertDialog = new AlertDialog.Builder(activity)
			.setIcon(R.drawable.vs2)
			.setTitle("Close TotalFootballNews")			
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					activity.finish();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}
			})
			.create();
			alertDialog.show();
	}
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Builds a fresh adapter from the current squadre, which MyThread may have replaced,
			// so the list shows the new data.
			arrayAdapter = new MyCustomAdapter(activity, android.R.layout.simple_list_item_1, squadre);
			listView.setAdapter(arrayAdapter);			
		}
	}
	public class MyThread extends Thread {
		private Handler handler;
		/**
		 * Counter for the message text only; each refresh increases it by one.
		 */
		private int i = 0;

		public MyThread(Handler handler) {
		this.handler = handler;
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Waits 300000 ms, five minutes, before each refresh, so the first refresh
					// comes five minutes after the thread starts.
					sleep(300000);
					notifyMessage("Secondi " + i++);
				}
			} catch (InterruptedException e) {
				// An interrupt from onDestroy ends the loop; the flag is set again so the thread's
				// interrupted state is kept.
				currentThread().interrupt();
			}
		}

		/**
		 * Runs on the refresh thread, so the network read here stays off the UI thread; only the
		 * handler message reaches the UI.
		 */
		private void notifyMessage(String message) {
			InputStream source=null;
			try {
				source=Utility.requestLive(LiveActivity.this);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		    BufferedReader rd = source != null ? new BufferedReader(new InputStreamReader(source)) : null;
		    StringBuilder buffer=new StringBuilder();
		    String line = "";
		    try {
		    	if (rd != null)
					while ((line = rd.readLine()) != null) {
						buffer.append(line).append("\n");
					}
			} catch (IOException e) {
				e.printStackTrace();
			}
			Utility.close(rd);
			JSONTokener tokener = new JSONTokener(buffer.toString());
			JSONArray squadre=null;
			try {
				squadre = new JSONArray(tokener);
			} catch (JSONException e) {
			try {
				squadre = new JSONArray("[]");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
				e.printStackTrace();
			}

			// Only squadre is replaced here; the baseline in squadre_old stays as it was. An empty
			// result, as a failed request or an unreadable reply gives, leaves the list shown.
			if (squadre.length() != 0) LiveActivity.this.squadre=squadre;
			
			
		    Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("refresh", message);
			msg.setData(b);
		    // A message is sent even when the reply was empty, so the handler rebuilds the adapter
		    // from the unchanged squadre.
		    handler.sendMessage(msg);
		
		}
	}
	@Override
	protected void onStop() {
		// The first load is cancelled only when the screen closes, so a screen the user comes back
		// to still gets its list; loadThread is ended in onDestroy.
		if (dataLoad != null && isFinishing()) 
			dataLoad.cancel(true);
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		if (dataLoad != null) 
			dataLoad.cancel(true);
		// Interrupting wakes MyThread from sleep and ends its loop, so no refresh runs after the
		// screen is gone.
		loadThread.interrupt();
		super.onDestroy();
	}

    private class GetDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(1200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			InputStream source=null;
			try {
				source=Utility.requestLive(LiveActivity.this);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		    BufferedReader rd = new BufferedReader(new InputStreamReader(source));
		    StringBuilder buffer=new StringBuilder();
		    String line = "";
		    try {
				while ((line = rd.readLine()) != null) {
					buffer.append(line).append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			JSONTokener tokener = new JSONTokener(buffer.toString());
			JSONArray squadre=null;
			try {
				squadre = new JSONArray(tokener);
			} catch (JSONException e) {
			try {
				squadre = new JSONArray("[]");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
				e.printStackTrace();
			}

			LiveActivity.this.squadre=squadre;
		
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if (LiveActivity.this.squadre.length() != 0) {
				squadreChanged();
				// forza cambiamento-
				arrayAdapter = new MyCustomAdapter(LiveActivity.this, android.R.layout.simple_list_item_1, LiveActivity.this.squadre);
				listView.setAdapter(arrayAdapter);
			}
			super.onPostExecute(result);
		}
		private void squadreChanged() {
			resultChanged = new boolean[LiveActivity.this.squadre.length()];
			Arrays.fill(resultChanged, false);
			for (int i = 0; i < LiveActivity.this.squadre.length(); i++) {
				try {
					String nowResult = LiveActivity.this.squadre.optJSONObject(i).optString("orario");
					String preResult = LiveActivity.this.squadre_old.optJSONObject(i).optString("orario");

					if (!nowResult.equalsIgnoreCase(preResult))
						resultChanged[i] = true;
				} catch (NullPointerException e) {
					Arrays.fill(resultChanged, false);
				}
			}
			LiveActivity.this.squadre_old=LiveActivity.this.squadre; 
		}		
    }    
}
