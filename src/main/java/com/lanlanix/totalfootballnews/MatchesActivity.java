/*
 * Shows a list of upcoming football matches. onCreate builds the fixed-menu layout and shows a
 * progress view as the list's empty view. It then starts a background task that reads the
 * next-match reply as text and parses it into a JSON object. On the UI thread, the task hands the
 * reply's "items" array to a custom adapter, which draws each match as a row with team names, a
 * reformatted date, the result and two team icons. Rows involving the team passed in the "squadra"
 * extra are tinted green, tapping a row opens the live match screen with that item's "infoUrl",
 * and the back key asks for confirmation before closing.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MatchesActivity extends Activity {

	Activity activity;
	ArrayAdapter<String> arrayAdapter;
	ListView listView;
	/**
	 * Set by onPostExecute from the reply's "items" array and read by the row click listener, so
	 * it stays null until the load has finished.
	 */
	JSONArray squadre;
	/**
	 * Holds the team to highlight, or the literal text "null" when no extra was given, which
	 * getView treats as no highlight.
	 */
	String squadraSearch;
	AsyncTask<Void, Void, JSONObject> dataLoad;

	private ActionsContentView viewActionsContentView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fixedmenuview);

		// The result is OK from the start, so a caller receiving this activity's result sees OK
		// however it closes.
		this.setResult(Activity.RESULT_OK, null);

		viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);

		viewActionsContentView.setLayout(R.layout.matches_layout);
		Utility.setFixedMenu(this, viewActionsContentView);

		activity = this;

		listView = (ListView) this.findViewById(android.R.id.list);

		Intent received = this.getIntent();

		if (received.getStringExtra("squadra") != null) {
			squadraSearch = received.getStringExtra("squadra");
		} else {
			// Using the string "null" instead of null lets the equalsIgnoreCase calls in getView
			// run without a null check.
			squadraSearch = "null";
		}

		((ImageView) findViewById(R.id.imageView)).setImageResource(R.drawable.big_title2);
		((TextView) findViewById(R.id.barra)).setText("Matches::.");
		
	    // The progress layout is inflated without attaching and then added to the items group by
	    // hand. As the empty view, it shows while the list has no adapter or the adapter reports
	    // zero rows.
	    LinearLayout emptyView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)findViewById(R.id.items), false);
		ViewGroup group = (ViewGroup)findViewById(R.id.items);
		group.addView(emptyView);
	    listView.setEmptyView(emptyView);

		// Runs once per creation; onStop cancels it only when the screen closes, so a screen the user
		// comes back to still gets its list.
		dataLoad = new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {

				InputStream source = null;
				try {
					source = Utility.requestNextMatch(MatchesActivity.this);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Without a response the empty text falls back to an empty object below.
				BufferedReader reader = source != null ? new BufferedReader(new InputStreamReader(source)) : null;

				StringBuilder builder = new StringBuilder();
				String line;
				try {
					// Each line gets a newline appended. The reader null check ends the loop at
					// once when no stream came back.
					while (reader != null && (line = reader.readLine()) != null) {
						builder.append(line).append("\n");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				Utility.close(reader);

				String jsonBlock = builder.toString();

				JSONObject jOb = null;

				// Text that is not a JSON object, such as an empty body, falls to the catch and
				// becomes an empty object, so onPostExecute gets an object rather than null.
				JSONTokener tokener = new JSONTokener(jsonBlock);
				try {
					jOb = new JSONObject(tokener);
				} catch (JSONException e) {
					try {
						jOb = new JSONObject("{}");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}

				return jOb;
			}

			@Override
			protected void onPostExecute(JSONObject result) {

				try {
					// An object without "items" throws here and leaves squadre null. The adapter
					// then reports zero rows and the progress view stays on screen.
					squadre = result.getJSONArray("items");

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The adapter's constructor also installs the list's row click listener.
				arrayAdapter = new MyCustomAdapter(MatchesActivity.this, R.layout.score, squadre);

				listView.setAdapter(arrayAdapter);
			}
		};
		
		dataLoad.execute(null, null, null);
	}

	// Menu

	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the inflated menu from showing, so the menu key only toggles the
		// actions panel.
		viewActionsContentView.toggleActions();
		this.getMenuInflater().inflate(R.layout.bottom_menu, menu);
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res = true;

		Intent i = new Intent();

		switch (item.getItemId()) {

		case R.id.credits:
			Uri uri = Uri.parse("http://twitter.com/app_author");
			i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);

			break;

		case R.id.classifica:

			i = new Intent(getApplicationContext(), ClassificaActivity.class);
			// NO_HISTORY drops the opened screen from the back stack once the user leaves it. The
			// matches case below opens a fresh copy of this screen the same way.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			break;

		case R.id.matches:

			i = new Intent(getApplicationContext(), MatchesActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			break;

		case R.id.score:
			i = new Intent(getApplicationContext(), ScoreActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);

			break;

		default:
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}

	// Azioni

	public void onActionsButtonClick(View view) {
		if (viewActionsContentView.isActionsShown())
			viewActionsContentView.showContent();
		else
			viewActionsContentView.showActions();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When a screen started with request code 1 returns OK, this screen finishes as well.
		if (requestCode == 1) {

			if (resultCode == RESULT_OK) {
				finish();

			}
		}
	}

	public void onBackPressed() {

		// Back never finishes directly. Only the OK button closes the screen, and cancel leaves it
		// open.
		new AlertDialog.Builder(activity)

		.setIcon(R.drawable.vs2).setTitle("Close TotalFootballNews")

		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		})

		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();

	}

	protected void onStop() {
		// Cancelling keeps onPostExecute from running, so no adapter is set once the activity is
		// closing; a screen that is only stopped keeps its load for when the user comes back.
		if (dataLoad != null && isFinishing()) {
			dataLoad.cancel(true);
		}
		super.onStop();
	}
	
	protected void onDestroy() {
		// Cancels unconditionally, which covers destruction where onStop skipped cancelling
		// because isFinishing was false, such as a configuration change.
		if (dataLoad != null) {
			dataLoad.cancel(true);
		}
		super.onDestroy();
	}

	// Adapter

	private class MyCustomAdapter extends ArrayAdapter<String> {

		private JSONArray items;
		private Activity activity;
		public ImageManager imageManager;

		public MyCustomAdapter(Activity context, int textViewResourceId, JSONArray elementi) {
			super(context, textViewResourceId);
			activity = context;
			items = elementi;
			// Each adapter instance gets its own image manager, built from the application
			// context.
			imageManager = new ImageManager(activity.getApplicationContext());
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					Intent i = new Intent(MatchesActivity.this, LiveMatchActivity.class);
					// The position indexes squadre, which is the same array the adapter draws its
					// rows from.
					i.putExtra("REQUEST", squadre.optJSONObject(position).optString("infoUrl"));
					startActivity(i);

				}
			});
		}

		@Override
		public int getCount() {
			// The super constructor gets no list, so the count and rows come only from the JSON
			// array, not from ArrayAdapter's own storage. A reply without "items" gives no rows.
			return items == null ? 0 : items.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			ViewHolder holder;

			// A new row is inflated only when there is no recycled view. The holder stored in the
			// tag saves repeating the findViewById lookups on reuse.
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.matches, null);

				holder = new ViewHolder();

				holder.imgHome = (ImageView) v.findViewById(R.id.home_icona);
				holder.imgTransfer = (ImageView) v.findViewById(R.id.transfer_icona);
				holder.home = (TextView) v.findViewById(R.id.home);
				holder.transfer = (TextView) v.findViewById(R.id.transfer);
				holder.data = (TextView) v.findViewById(R.id.date);
				holder.orario = (TextView) v.findViewById(R.id.orario);

				v.setTag(holder);
			}

			else {
				holder = (ViewHolder) v.getTag();
			}

			// The background is reset to white first because a recycled row may still carry the
			// highlight tint from another match.
			v.setBackgroundColor(Color.WHITE);

			JSONObject squadra = null;

			try {
				squadra = items.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Date date = null;
			boolean setHour = true;
			// Expects the "data" text as day, month, year and hour:minute, and appends a fixed
			// +0100 offset before parsing.
			SimpleDateFormat formatter = new SimpleDateFormat("dd MM y HH:mm z");
			String data = null;

			try {
				data = squadra.optString("data");

				date = formatter.parse(data + " +0100");

			} catch (ParseException e) {
				e.printStackTrace();
				// Fall back to the date alone, without the time; a shorter text fails to parse and shows no date
				data = data.substring(0, Math.min(10, data.length()));
				SimpleDateFormat formatter1 = new SimpleDateFormat("dd MM y HH:mm z");

				try {

					date = formatter1.parse(data + " 00:00 +0100");
					setHour = false;

				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}

			if (squadra != null) {

				holder.home.setText(squadra.optString("nome").substring(0, 1).toUpperCase() + squadra.optString("nome").substring(1) + " ");
				holder.transfer.setText(squadra.optString("avversario").substring(0, 1).toUpperCase() + squadra.optString("avversario").substring(1) + " ");

				if (date != null) {
					SimpleDateFormat formatter1;
					// Formatting uses the device's default zone and locale, so the shown hour is
					// the parsed instant converted from +0100.
					if (setHour) {
						formatter1 = new SimpleDateFormat("E, dd MMM HH:mm");
					} else {
						formatter1 = new SimpleDateFormat("E, dd MMM");
					}
					holder.data.setText(formatter1.format(date));
					
					holder.orario.setText(squadra.optString("result"));
				} else {
					holder.data.setText("");
					holder.orario.setText("");
				}

				// The match is case-insensitive against either the home or the away team name.
				if (!squadraSearch.equalsIgnoreCase("null")
						&& (squadraSearch.equalsIgnoreCase(squadra.optString("nome")) || squadraSearch.equalsIgnoreCase(squadra.optString("avversario")))) {
					v.setBackgroundColor(0x60007B00);
				}

				// The icon key is the lowercased name with spaces turned into underscores, so
				// "Real Madrid" becomes "real_madrid". The tag and the displayImage call use the
				// same key.
				holder.imgHome.setTag(squadra.optString("nome").toLowerCase().replace(" ", "_"));
				holder.imgTransfer.setTag(squadra.optString("avversario").toLowerCase().replace(" ", "_"));

				imageManager.displayImage(squadra.optString("nome").toLowerCase().replace(" ", "_"), activity, holder.imgHome);
				imageManager.displayImage(squadra.optString("avversario").toLowerCase().replace(" ", "_"), activity, holder.imgTransfer);

			}

			return v;
		}

		/**
		 * Caches a row's six child views and is kept in the row's tag.
		 */
		public class ViewHolder {
			public ImageView imgHome;
			public ImageView imgTransfer;
			public TextView home;
			public TextView transfer;
			public TextView data;
			public TextView orario;
		}
	}

}
