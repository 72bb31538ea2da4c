/*
 * Shows a league table that is downloaded in the background and drawn as tinted rows. onCreate
 * builds the screen and fills the column headers with localized labels. It then starts one
 * AsyncTask that reads the reply from Utility.requestClassifica, parses it into a JSONArray and
 * hands it to MyCustomAdapter on the UI thread. The dataLoad field holds that task until it
 * finishes, so onStop and onDestroy can cancel a load that is still running. Every menu item opens
 * another screen without keeping it in the back stack, and Back asks for confirmation before
 * closing.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ClassificaActivity extends Activity
{
	private ActionsContentView viewActionsContentView;
	/**
	 * Row tints used by getView, indexed by the table position that the switch picks.
	 */
	private int colors[] = { 0x90007B00, 0x40007B00, 0x300068B5, 0x30B58400,
			0x60B58400 };
	private ListView listView;
	Activity activity;
	/**
	 * Holds the running table load; it is cleared once results are shown.
	 */
	AsyncTask<Void, Integer, JSONArray> dataLoad;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.fixedmenuview);
		activity = this;
		// The result is set to RESULT_OK up front, so a caller that waits on this screen with
		// request code 1 closes itself when this one ends.
		setResult (Activity.RESULT_OK, null);

		viewActionsContentView = (ActionsContentView) findViewById (R.id.contenuto);
		viewActionsContentView.setLayout (R.layout.classifica_layout);
		
		Utility.setFixedMenu (this, viewActionsContentView);
		ImageView im = (ImageView) findViewById (R.id.imageView);
		im.setImageResource (R.drawable.big_title2);

		TextView partita = (TextView) findViewById (R.id.partita);

		partita.setText (this.getString (R.string.partita));
		TextView squadre = (TextView) findViewById (R.id.squadra);

		squadre.setText (this.getString (R.string.club));
		TextView punti = (TextView) findViewById (R.id.punti);
		punti.setText (this.getString (R.string.punti));
		TextView giocate = (TextView) findViewById (R.id.giocate);
		giocate.setText (this.getString (R.string.giocate));
		TextView vinte = (TextView) findViewById (R.id.vinte);
		vinte.setText (this.getString (R.string.vinte));
		TextView nulle = (TextView) findViewById (R.id.nulle);
		nulle.setText (this.getString (R.string.nulle));
		TextView perse = (TextView) findViewById (R.id.perse);
		perse.setText (this.getString (R.string.perse));
		TextView goalS = (TextView) findViewById (R.id.goalS);
		goalS.setText (this.getString (R.string.gs));
		TextView goalF = (TextView) findViewById (R.id.goalF);
		goalF.setText (this.getString (R.string.gf));

		listView = (ListView) findViewById (android.R.id.list);

		// The progress layout is inflated without attaching it, then added to the items container
		// and made the list's empty view, so it shows until the adapter has rows.
		LinearLayout emptyView = (LinearLayout) getLayoutInflater ()
				.inflate (R.layout.progress_dialog, (ViewGroup) findViewById (R.id.items), false);
		ViewGroup root = (ViewGroup) findViewById (R.id.items);
		root.addView (emptyView);
		listView.setEmptyView (emptyView);

		dataLoad = new AsyncTask<Void, Integer, JSONArray> ()
		{
			@Override
			protected JSONArray doInBackground (Void... arg0)
			{
				InputStream is = null;
				try
				{

					is = Utility.requestClassifica (ClassificaActivity.this);
				}
				catch (IOException e2)
				{
					e2.printStackTrace ();
				}
				// Without a response the empty text falls back to an empty table below.
				BufferedReader bis = is != null ? new BufferedReader (new InputStreamReader (is)) : null;
				StringBuilder res = new StringBuilder ();
				try
				{
					String line;
					while (bis != null && (line = bis.readLine ()) != null)
					{
						res.append (line).append ("\n");
					}
				}
				catch (IOException e)
				{
					e.printStackTrace ();
				}
				Utility.close (bis);
				// With an empty or unreadable reply the parse throws, and the catch below swaps in
				// "[]", so onPostExecute gets an empty array rather than null.
				JSONTokener tokener = new JSONTokener (res.toString ());
				JSONArray jsonClassifica = null;
				try
				{
					jsonClassifica = new JSONArray (tokener);
				}
				catch (JSONException e)
				{
					try
					{
						jsonClassifica = new JSONArray ("[]");
					}
					catch (JSONException e1)
					{
						e1.printStackTrace ();
					}
					e.printStackTrace ();
				}
				return jsonClassifica;
			}

			@Override
			protected void onPostExecute (JSONArray result)
			{
				ArrayAdapter<String> arrayAdapter = new MyCustomAdapter (
						ClassificaActivity.this.activity, android.R.layout.simple_list_item_1, result);
				listView.setAdapter (arrayAdapter);
				// The banner is set only after the rows are in place, and dataLoad is cleared so
				// later lifecycle calls skip cancelling a task that has already finished.
				Utility.setBannerTop (activity);
				dataLoad = null;					
			}
		};
		dataLoad.execute (null, null, null);

	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Pressing the menu key toggles the side actions instead of opening a menu, because
		// returning false keeps the inflated menu hidden.
		viewActionsContentView.toggleActions ();
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.layout.bottom_menu, menu);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId ())
		{
		case R.id.credits:
		{
			Uri uri = Uri.parse ("http://twitter.com/forge_developer");
			Intent it = new Intent (Intent.ACTION_VIEW, uri);
			startActivity (it);
			break;
		}
		case R.id.classifica:
		{
			Intent nextScreen = new Intent (getApplicationContext (), ClassificaActivity.class);
			// With NO_HISTORY the opened screen is dropped from the back stack as soon as the user
			// leaves it; the classifica item opens a fresh copy of this same screen.
			nextScreen.addFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity (nextScreen);
			break;
		}
		case R.id.matches:
		{
			Intent nextScreen = new Intent (getApplicationContext (), MatchesActivity.class);
			nextScreen.addFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity (nextScreen);
			break;
		}
		case R.id.score:
		{
			Intent nextScreen = new Intent (getApplicationContext (), ScoreActivity.class);
			nextScreen.addFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity (nextScreen);
			break;
		}
		default:
			return super.onOptionsItemSelected (item);
		}
		return true;
	}
	
	public void onActionsButtonClick(View view) {
		if (viewActionsContentView.isActionsShown()) {
			viewActionsContentView.showContent();
		} else {
			viewActionsContentView.showActions();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data); 

		switch(requestCode) { 
			// Only request code 1 is handled; a child that returns RESULT_OK closes this screen as
			// well.
			case 1:
				if(resultCode == Activity.RESULT_OK){
					finish();
				}
				break;
		}
	}

	@Override
	public void onBackPressed ()
	{
		// Back does not close the screen straight away: OK finishes the activity, and Cancel
		// leaves it open.
		AlertDialog.Builder builder = new AlertDialog.Builder (activity);
		builder.setIcon (R.drawable.vs2).setTitle ("Close TotalFootballNews")
				.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						activity.finish ();
					}
				}).setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						// do nothing
					}
				});
		AlertDialog questionDialog = builder.create ();
		questionDialog.show ();
	}

	/**
	 * Adapts the parsed JSON array to table rows, passing the superclass no items, so the row
	 * count comes from the array itself.
	 */
	private class MyCustomAdapter extends ArrayAdapter<String>
	{
		private Activity activity;
		private JSONArray items;
		public ImageManager imageManager;

		public int getCount ()
		{
			return items.length ();
		}

		public MyCustomAdapter (Activity a, int textViewResourceId, JSONArray objects)
		{
			super (a, textViewResourceId);
			activity = a;
			items = objects;
			// Images are loaded through the application context.
			imageManager = new ImageManager (activity.getApplicationContext ());
		}

		public View getView (int position, View convertView, ViewGroup parent)
		{

			ViewHolder holder;
			View v = convertView;

			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate (R.layout.classifica, parent, false);

				holder = new ViewHolder ();

				holder.imgHome = (ImageView) v.findViewById (R.id.squadra_icona);

				holder.pos = (TextView) v.findViewById (R.id.posizione);

				holder.nome = (TextView) v.findViewById (R.id.squadra_name);
				holder.punti = (TextView) v.findViewById (R.id.squadra_punti);
				holder.giocate = (TextView) v.findViewById (R.id.squadra_giocate);
				holder.vinte = (TextView) v.findViewById (R.id.squadra_vinte);
				holder.perse = (TextView) v.findViewById (R.id.squadra_perse);
				holder.nulle = (TextView) v.findViewById (R.id.squadra_nulle);
				holder.goalS = (TextView) v.findViewById (R.id.squadra_goalS);
				holder.goalF = (TextView) v.findViewById (R.id.squadra_goalF);

				v.setTag (holder);
			}
			else
				holder = (ViewHolder) v.getTag ();

			// Recycled rows keep their old tint, so each row is reset to white before the switch
			// picks its colour.
			v.setBackgroundColor (Color.WHITE);
			// cases whose condition does not hold fall through to the next one
			switch (position + 1)
			{
			case 1:
				v.setBackgroundColor (colors[0]);
				break;

			case 2:
				if (TotalFootballMenuActivity.campionato == "ITA2")
				{
					v.setBackgroundColor (colors[1]);
					break;
				}
			case 3:
				if (TotalFootballMenuActivity.campionato != "ITA2")
				{
					v.setBackgroundColor (colors[1]);
					break;
				}

			case 4:
			case 5:
				v.setBackgroundColor (colors[2]);
				break;

			case 6:
				// Row 6 keeps the white background when the league is ENG.
				if (TotalFootballMenuActivity.campionato != "ENG")
					v.setBackgroundColor (colors[2]);
				break;

			case 18:
			case 19:

				if (TotalFootballMenuActivity.campionato == "ITA2")
				{
					v.setBackgroundColor (colors[3]);
					break;
				}
			case 20:

				if (TotalFootballMenuActivity.campionato != "ITA2")
				{
					v.setBackgroundColor (colors[3]);
					break;
				}

			case 21:
			case 22:
				v.setBackgroundColor (colors[4]);

				break;

			}

			JSONObject classifica = null;
			try
			{
				// If the entry is not an object, classifica stays null and the row's text and
				// image are left as they were.
				classifica = items.getJSONObject (position);
			}
			catch (JSONException e)
			{
				e.printStackTrace ();
			}
			if (classifica != null)
			{
				// Only the first letter of the name is uppercased and a trailing space is added,
				// so "roma" shows as "Roma ".
				holder.nome.setText (classifica.optString ("nome").substring (0, 1).toUpperCase ()
						+ classifica.optString ("nome").substring (1) + " ");
				holder.pos.setText ((position + 1) + "\t");

				holder.punti.setText (classifica.optString ("punti"));
				holder.giocate.setText (classifica.optString ("giocate"));
				holder.vinte.setText (classifica.optString ("vinte"));
				holder.nulle.setText (classifica.optString ("nulle"));
				holder.perse.setText (classifica.optString ("perse"));
				holder.goalS.setText (classifica.optString ("goalS"));
				holder.goalF.setText (classifica.optString ("goalF"));

				// The image key is the name lowercased with spaces turned to underscores, so
				// "Aston Villa" becomes "aston_villa"; the same key goes on the view's tag and to
				// displayImage.
				holder.imgHome.setTag (classifica.optString ("nome").toLowerCase ().replace (" ", "_"));
				imageManager.displayImage (classifica.optString ("nome").toLowerCase ().replace (" ", "_"),
						activity, holder.imgHome);
			}

			return v;
		}

		/**
		 * Caches a row's child views, kept as the row's tag, so recycled rows skip findViewById.
		 */
		public class ViewHolder
		{

			public TextView goalS;
			public ImageView imgHome;
			public TextView nome;
			public TextView punti;
			public TextView giocate;
			public TextView vinte;
			public TextView perse;
			public TextView nulle;
			public TextView goalF;
			public TextView pos;
		}
	}

	@Override
	protected void onStop ()
	{
		// Only a screen that closes drops its load; one the user comes back to still shows it.
		if (dataLoad != null && isFinishing ())
		{
			dataLoad.cancel (true);
		}
		super.onStop ();
	}
	
	@Override
	protected void onDestroy ()
	{
		if (dataLoad != null)
		{
			dataLoad.cancel (true);
		}
		super.onDestroy ();
	}

}
