/*
 * Shows one live football match: a background task fetches the match JSON from the URL given as
 * the "REQUEST" extra, keeps the whole reply in jsonObj and hands its "info" object to the UI
 * thread. The UI thread fills the header (competition, team names, crests, score, start time and
 * match clock), then fills a list from the array picked by the type field: "action" events or
 * "formazione" line-ups. The button flips type and rebuilds the adapter from the same stored
 * reply, so no second request is made. A failed load shows a dialog that closes the screen.
 */
package com.lanlanix.totalfootballnews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveMatchActivity extends Activity {
	/**
	 * Set by the background task and read later by each adapter; it holds the whole reply, while
	 * only its "info" part goes to onPostExecute.
	 */
	JSONObject jsonObj = null;
	ListView listView;
	ArrayAdapter<JSONArray> arrayAdapter;
	/**
	 * Set to null after a successful load, so onStop and onDestroy only cancel a task that has not
	 * finished.
	 */
	AsyncTask<String, Void, JSONObject> dataLoad;
	RelativeLayout items;
	LinearLayout emptyView;
	public ImageManager  imageManager;
	private Activity activity;
	/**
	 * Either "action" or "formazione"; it decides which JSON array and which row layout the
	 * adapter uses.
	 */
	String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liscore);
		activity = this;
		// The progress view is inflated unattached and then added by hand to the load container;
		// it stays visible until onPostExecute hides it.
		emptyView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.progress_dialog,
				(ViewGroup) findViewById(R.id.load), false);
		ViewGroup root = (ViewGroup) findViewById(R.id.load);
		root.addView(emptyView);

		items = (RelativeLayout) findViewById(R.id.items);
		Intent received = getIntent();
		type = received.getStringExtra("type");
		// With no "type" extra the line-up list is shown first.
		if (type == null)
			type = "formazione";
		String url = received.getStringExtra("REQUEST");

		dataLoad = new AsyncTask<String, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(String... url) {
				InputStream source = null;
				JSONObject jsonInfo = null;
				try {
					// On IOException source stays null; the reader constructor below then throws
					// NullPointerException, so the task returns null and the error dialog is
					// shown.
					source = Utility.requestLiveJson(LiveMatchActivity.this, url[0]);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				BufferedReader reader = null;
				try {
					try {
						reader = new BufferedReader(new InputStreamReader(source, "UTF-8"));
					} catch (NullPointerException e) {
						e.printStackTrace();
						return null;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				StringBuilder builder = new StringBuilder();
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						builder.append(line).append("\n");
					}
				} catch (IOException e) {
				}
				Utility.close(reader);
				try {
					// A reply that is not valid JSON leaves jsonObj as it was (null on first
					// load); the getJSONObject call below then throws a NullPointerException that
					// is caught, and null is returned.
					jsonObj = new JSONObject(builder.toString());
				} catch (NullPointerException e1) {
					e1.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					// A reply without "info" also gives null, so the header is only drawn when
					// that object exists.
					jsonInfo = jsonObj.getJSONObject("info");
				} catch (NullPointerException e1) {
					e1.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jsonInfo;
			}

			@Override
			protected void onPostExecute(JSONObject jsonInfo) {
				// items is made visible before the dialog, whose only button ends the activity.
				if (jsonInfo == null) {
					items.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					AlertDialog.Builder builder = new AlertDialog.Builder(LiveMatchActivity.this);
					builder.setIcon(R.drawable.vs2).setTitle("ooops!!!!")
							.setMessage("Please wait a moment and try again. ")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									LiveMatchActivity.this.finish();
								}
							}).show();
				} else {
					ViewHolderImg holder = new ViewHolderImg();
					imageManager = new ImageManager(getApplicationContext());
					TextView barra = (TextView) findViewById(R.id.barra);
					barra.setText(jsonInfo.optString("competition") + " ");
					holder.imgHome = (ImageView) findViewById(R.id.home_icona);
					holder.imgTransfer = (ImageView) findViewById(R.id.transfer_icona);
					// Crest keys are the lower-cased team name with spaces turned into
					// underscores, e.g. "Real Madrid" becomes "real_madrid"; the same key is set
					// as the view's tag and passed to displayImage.
					holder.imgHome.setTag(jsonInfo.optString("home").toLowerCase().replace(" ", "_"));
					holder.imgTransfer.setTag(jsonInfo.optString("away").toLowerCase().replace(" ", "_"));
					imageManager.displayImage(jsonInfo.optString("home").toLowerCase().replace(" ", "_"), activity,
							holder.imgHome);
					imageManager.displayImage(jsonInfo.optString("away").toLowerCase().replace(" ", "_"), activity,
							holder.imgTransfer);
					TextView home = (TextView) findViewById(R.id.home);
					home.setText(jsonInfo.optString("home") + " ");
					TextView away = (TextView) findViewById(R.id.transfer);
					away.setText(jsonInfo.optString("away") + " ");
					TextView score = (TextView) findViewById(R.id.score);
					score.setText(" " + jsonInfo.optString("score") + " ");
					TextView orario = (TextView) findViewById(R.id.orario);
					SimpleDateFormat formatter = new SimpleDateFormat("z dd MM y HH:mm");
					Date date = null;
					try {
						String data = jsonInfo.optString("status");
						// "status" carries no zone, so a fixed "+0100" is put in front to fill the
						// "z" of the pattern; the rest must read day, month number, year and
						// HH:mm, and the result is shown in the device's default zone and locale.
						date = formatter.parse("+0100 " + data);

						orario.setText(new SimpleDateFormat("E, dd MMM y HH:mm").format(date));
					} catch (ParseException e) {
						e.printStackTrace();
						orario.setText("");
					}
					TextView timer = (TextView) findViewById(R.id.time);
					SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm dd MMM y z");
					String data = null;
					try {
						data = jsonInfo.optString("time");

						// The clock text from "time" gets the start day, month, year and zone
						// appended, e.g. "20:45" followed by that date, so it parses as a full
						// date and is shown again as HH:mm. If "status" did not parse, date is
						// null, format throws NullPointerException and the catch below handles it.
						date = formatter1.parse(data + new SimpleDateFormat(" dd MMM y z").format(date));

						timer.setText(new SimpleDateFormat("HH:mm").format(date));
					} catch (ParseException | NullPointerException e) {
						// A "time" that is not a clock, or that has no start date to go with, is
						// shown as "half-time" or "finished", or else only its text before the
						// first space. For example, "67 min" shows as "67", and "67" as it is.
						if (data.compareToIgnoreCase("half") == 0) {
							timer.setText("half-time");
						} else if (data.compareToIgnoreCase("finished") == 0) {
							timer.setText("finished");
						} else {
							timer.setText(data.split(" ", 2)[0]);
						}
						e.printStackTrace();
					}

					Button formazione = (Button) findViewById(R.id.formazione);
					formazione.setText("Teams/Highlight");

					formazione.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each click flips between the two lists; the adapter must be rebuilt
							// because MyCustomAdapter reads type only in its constructor to choose
							// its array.
							type = (type.equalsIgnoreCase("action") ? "formazione" : "action");

							arrayAdapter = new MyCustomAdapter(LiveMatchActivity.this, R.layout.liscore, jsonObj);
							listView.setAdapter(arrayAdapter);

						}

					});

					// listView is assigned after the listener is set, but a click can only come
					// once this method has returned, so the listener always finds it set.
					listView = (ListView) activity.findViewById(R.id.listaction);
					arrayAdapter = new MyCustomAdapter(activity, R.layout.liscore, jsonObj);
					listView.setAdapter(arrayAdapter);

					items.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);

					dataLoad = null;
				}
			}

		};
		dataLoad.execute(url, null, null);

	}

	@Override
	protected void onStop() {
		// Only a screen that closes drops its load; one the user comes back to still shows it.
		if (dataLoad != null && isFinishing()) {
			dataLoad.cancel(true);
		}
		super.onStop();
	}

	protected void onDestroy() {
		// Cancelling a task that is still running keeps onPostExecute from running on this
		// activity's views after it is destroyed.
		if (dataLoad != null) {
			dataLoad.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Rows come from the JSON array named by type when the adapter is built. getCount uses that
	 * array's length, not ArrayAdapter's own list; a reply without the array gives no rows.
	 */
	private class MyCustomAdapter extends ArrayAdapter<JSONArray> {

		/**
		 * The array chosen in the constructor; null when the reply lacks it, which getCount turns
		 * into zero rows.
		 */
		JSONArray squadres;

		public int getCount() {
			return squadres == null ? 0 : squadres.length();
		}

		public MyCustomAdapter(Activity context, int resource, JSONObject matchJson) {
			super(context, resource);
			// Also overwrites the outer activity field with the given context.
			activity = context;

			try {
				// type is read once here, so a later change of type needs a new adapter, as the
				// button does.
				if (type.equalsIgnoreCase("action"))
					squadres = matchJson.getJSONArray("action");
				else
					squadres = matchJson.getJSONArray("formazione");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		public class ViewHolder {

			public TextView homeNumber;

			public TextView homePlayer;
			public TextView timePlayer;
			public ImageView homeIcona;

			public ImageView awayIcona;
			public TextView awayNumber;
			public TextView awayPlayer;

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			final ViewHolder viewHolder;
			// rows are always inflated anew; convertView is not reused
			if (v == null) {

				// Layout and holder fields depend on type: an "action" row has icons and a time, a
				// line-up row has shirt numbers.
				if (type.equalsIgnoreCase("action")) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.lives, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.homeIcona = (ImageView) v.findViewById(R.id.player_home_icona);
					viewHolder.awayIcona = (ImageView) v.findViewById(R.id.player_away_icona);
					viewHolder.homePlayer = (TextView) v.findViewById(R.id.player_home);
					viewHolder.awayPlayer = (TextView) v.findViewById(R.id.player_away);
					viewHolder.timePlayer = (TextView) v.findViewById(R.id.time);
				}

				else {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.formazione_list, parent, false);
					viewHolder = new ViewHolder();
					// In formazione_list these ids name TextViews that show the shirt numbers, not
					// images.
					viewHolder.homeNumber = (TextView) v.findViewById(R.id.player_home_icona);
					viewHolder.awayNumber = (TextView) v.findViewById(R.id.player_away_icona);
					viewHolder.homePlayer = (TextView) v.findViewById(R.id.player_home);
					viewHolder.awayPlayer = (TextView) v.findViewById(R.id.player_away);

				}

			} else {
				viewHolder = (ViewHolder) v.getTag();
			}
			// A position with no JSON object gives a blank inflated row.
			JSONObject jsonObj = squadres.optJSONObject(position);

			if (jsonObj != null) {
				if (type.equalsIgnoreCase("action")) {
					// "club" picks the side; a row with neither "home" nor "away" gets only its
					// time below.
					if (jsonObj.optString("club").equalsIgnoreCase("home")) {
						viewHolder.homePlayer.setText(jsonObj.optString("player"));
						// "score_7" is tested on its own before the chain, so it and "score_8"
						// both give the goal icon; a code not listed leaves the icon as inflated.
						if (jsonObj.optString("action").equalsIgnoreCase("score_7")) {
							viewHolder.homeIcona.setImageResource(R.drawable.goal);
						}
						if (jsonObj.optString("action").equalsIgnoreCase("score_8")) {
							viewHolder.homeIcona.setImageResource(R.drawable.goal);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_10")) {
							viewHolder.homeIcona.setImageResource(R.drawable.autogoal);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_14")) {
							viewHolder.homeIcona.setImageResource(R.drawable.ammonizione);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_15")) {
							viewHolder.homeIcona.setImageResource(R.drawable.doppia);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_16")) {
							viewHolder.homeIcona.setImageResource(R.drawable.rosso);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_20")) {
							viewHolder.homeIcona.setImageResource(R.drawable.out);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_32")) {
							viewHolder.homeIcona.setImageResource(R.drawable.in);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_34")) {
							viewHolder.homeIcona.setImageResource(R.drawable.assist);
						}

					} else if (jsonObj.optString("club").equalsIgnoreCase("away")) {
						viewHolder.awayPlayer.setText(jsonObj.optString("player"));

						if (jsonObj.optString("action").equalsIgnoreCase("score_7")) {
							viewHolder.awayIcona.setImageResource(R.drawable.goal);
						}
						if (jsonObj.optString("action").equalsIgnoreCase("score_8")) {
							viewHolder.awayIcona.setImageResource(R.drawable.goal);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_10")) {
							viewHolder.awayIcona.setImageResource(R.drawable.autogoal);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_14")) {
							viewHolder.awayIcona.setImageResource(R.drawable.ammonizione);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_15")) {
							viewHolder.awayIcona.setImageResource(R.drawable.doppia);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_16")) {
							viewHolder.awayIcona.setImageResource(R.drawable.rosso);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_20")) {
							viewHolder.awayIcona.setImageResource(R.drawable.out);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_32")) {
							viewHolder.awayIcona.setImageResource(R.drawable.in);
						} else if (jsonObj.optString("action").equalsIgnoreCase("score_34")) {
							viewHolder.awayIcona.setImageResource(R.drawable.assist);
						}
					}
					// Set for every action row, whichever side it belongs to.
					viewHolder.timePlayer.setText(jsonObj.optString("time"));
				} else {
					// Each line-up row pairs one home and one away player with their shirt
					// numbers.
					viewHolder.homePlayer.setText(jsonObj.optString("playerH"));
					viewHolder.homeNumber.setText(jsonObj.optString("numbH"));
					viewHolder.awayPlayer.setText(jsonObj.optString("playerA"));
					viewHolder.awayNumber.setText(jsonObj.optString("numbA"));
				}

			}

			return v;
		}

	}

	/**
	 * Holds the two header crest views that get ImageManager images.
	 */
	public class ViewHolderImg {
		public ImageView imgHome;
		public ImageView imgTransfer;
	}
}
