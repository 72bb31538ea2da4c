/*
 * Lists comments from a server and lets the user post a new one with a user name and a title. A
 * toggle button shows or hides the posting form, and the formVisible flag records which state it
 * is in. Sending starts a background task that passes both fields to Utility.addComment, then
 * resets the form and calls loadData. loadData reads the reply from Utility.getComment, takes its
 * "commenti" array and shows it through MyCustomAdapter. Both tasks are stored in the single
 * thread field, which is cleared when each one finishes.
 */
package com.lanlanix.totalfootballnews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.twotoasters.jazzylistview.JazzyListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentiActivity extends Activity
{
	private ActionsContentView viewActionsContentView;
	ArrayAdapter<JSONArray> arrayAdapter;
	JazzyListView listView;
	EditText msgTextTitle;
	EditText msgTextUser;
	/**
	 * Tracks whether the user and title fields and the send button are shown; the comment button's
	 * label follows it.
	 */
	boolean formVisible = false;
	Button send;
	Button commenta;
	AsyncTask<Void, Void, JSONArray> thread;
	Activity context;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.fixedmenuview);
		context = this;
		setResult (Activity.RESULT_OK, null);

		viewActionsContentView = (ActionsContentView) findViewById (R.id.contenuto);
		viewActionsContentView.setLayout (R.layout.commenti);
		Utility.setFixedMenu (this, viewActionsContentView);
		ImageView im = (ImageView) findViewById (R.id.imageView);
		im.setImageResource (R.drawable.big_title2);

		msgTextUser = (EditText) findViewById (R.id.username);
		msgTextUser.setVisibility (View.GONE);
		msgTextTitle = (EditText) findViewById (R.id.title);
		msgTextTitle.setVisibility (View.GONE);
		commenta = (Button) findViewById (R.id.comment);
		commenta.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				if (!formVisible)
				{
					formVisible = true;
					commenta.setText ("Hide");
					msgTextUser.setVisibility (View.VISIBLE);
					msgTextTitle.setVisibility (View.VISIBLE);
					send.setVisibility (View.VISIBLE);
				}
				else
				{
					formVisible = false;
					commenta.setText ("Tweet");
					msgTextUser.setVisibility (View.GONE);
					msgTextTitle.setVisibility (View.GONE);
					send.setVisibility (View.GONE);
				}

			}
		});

		send = (Button) findViewById (R.id.sendButton);
		// Send starts INVISIBLE, so it still takes up space until the first toggle; after that it
		// switches between VISIBLE and GONE with the form.
		send.setVisibility (View.INVISIBLE);
		send.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{

				final String user = msgTextUser.getText ().toString ();
				final String title = msgTextTitle.getText ().toString ();
				// Both fields must be non-empty; otherwise a toast is shown and nothing is sent.
				if (user.length () > 0 && title.length () > 0)
				{
					thread = new AsyncTask<Void, Void, JSONArray> ()
					{
						@Override
						protected JSONArray doInBackground (Void... params)
						{
							// The two fields go to Utility.addComment as the keys "user" and
							// "title"; a failed request is only logged, and the task returns null
							// either way.
							Map<String, String> datas = new HashMap<String, String> ();
							datas.put ("user", user);
							datas.put ("title", title);
							try
							{
								Utility.addComment (context, datas);
							}
							catch (IOException e)
							{
								e.printStackTrace ();
							}
							return null;
						}

						@Override
						protected void onPostExecute (JSONArray data)
						{
							formVisible = false;
							msgTextUser.setText ("");
							msgTextTitle.setText ("");
							msgTextUser.setVisibility (View.GONE);
							msgTextTitle.setVisibility (View.GONE);
							send.setVisibility (View.GONE);
							commenta.setText ("Tweet");
							thread = null;
							// The list is reloaded after posting, from the UI thread as tasks must be,
							// so the new comment appears whether or not the post succeeded.
							loadData ();
						}
					};
					thread.execute (null, null, null);
				}
				else
				{
					Toast.makeText (getBaseContext (), "All field are required", Toast.LENGTH_SHORT)
							.show ();
				}
			}
		});

		listView = (JazzyListView) findViewById (R.id.commentLayout);

		LinearLayout emptyView = (LinearLayout) getLayoutInflater ()
				.inflate (R.layout.progress_dialog, (ViewGroup) findViewById (R.id.items), false);
		ViewGroup root = (ViewGroup) findViewById (R.id.items);
		root.addView (emptyView);
		listView = (JazzyListView) findViewById (android.R.id.list);

		loadData ();

	}
	
	/**
	 * Fetches the comments off the UI thread and replaces the list's adapter with the new result.
	 */
	private void loadData()
	{
		thread = new AsyncTask<Void, Void, JSONArray> ()
		{
			@Override
			protected JSONArray doInBackground (Void... params)
			{
				InputStream is = null;

				try
				{
					is = Utility.getComment (context);
				}
				catch (IOException e1)
				{
					e1.printStackTrace ();
				}
				BufferedReader bis = null;
				try
				{
					// The response is decoded as UTF-8 and read line by line; without a response
					// the empty text gives an empty list below.
					if (is != null)
						bis = new BufferedReader (new InputStreamReader (is, "UTF-8"));
				}
				catch (UnsupportedEncodingException e2)
				{
				}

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

				}
				Utility.close (bis);

				JSONObject jsonObj = null;
				try
				{
					// Text that is not a JSON object becomes an empty object, so the lookup below
					// fails and the task returns null, which the adapter shows as no rows.
					jsonObj = new JSONObject (res.toString ());
				}
				catch (JSONException e)
				{
					jsonObj = new JSONObject ();
				}
				JSONArray jsonCommenti = null;
				try
				{
					jsonCommenti = jsonObj.getJSONArray ("commenti");
				}
				catch (JSONException e)
				{

				}
				return jsonCommenti;
			}

			@Override
			protected void onPostExecute (JSONArray data)
			{
				super.onPostExecute (data);
				// A new adapter is built on every load rather than updating the old one.
				arrayAdapter = new MyCustomAdapter (CommentiActivity.this,
						android.R.layout.simple_list_item_1, data);
				listView.setAdapter (arrayAdapter);
				thread = null;
			}

		};
		thread.execute (null, null, null);		
	}

	public void onActionsButtonClick (View view)
	{
		if (viewActionsContentView.isActionsShown ())
		{
			viewActionsContentView.showContent ();
		}
		else
		{
			viewActionsContentView.showActions ();
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);

		switch (requestCode)
		{
		// Only request code 1 is handled; a child that returns RESULT_OK closes this screen as
		// well.
		case 1:
			if (resultCode == Activity.RESULT_OK)
			{
				finish ();
			}
			break;
		}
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
			// leaves it.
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

	/**
	 * Maps each comment object in the array to a row with a title, a user name and a date.
	 */
	private class MyCustomAdapter extends ArrayAdapter<JSONArray>
	{
		private Activity activity;
		JSONArray commenti;

		public MyCustomAdapter (Activity a, int textViewResourceId, JSONArray arrayList)
		{
			super (a, textViewResourceId);
			activity = a;
			commenti = arrayList;
		}

		/**
		 * The superclass holds no items, so the row count must come from the JSON array; a reply
		 * without comments gives no rows.
		 */
		public int getCount ()
		{
			return commenti == null ? 0 : commenti.length ();
		}

		/**
		 * v starts as null, so every call inflates a new row and builds a fresh holder.
		 */
		public View getView (int position, View convertView, ViewGroup parent)
		{

			ViewHolder holder;
			View v = null;

			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate (R.layout.commentis, null);

				holder = new ViewHolder ();
				holder.titolo = (TextView) v.findViewById (R.id.titolo);
				holder.user = (TextView) v.findViewById (R.id.user);
				holder.data = (TextView) v.findViewById (R.id.data);
				// The date field is filled in below but stays INVISIBLE, keeping its space in the
				// row.
				holder.data.setVisibility (View.INVISIBLE);
				v.setTag (holder);
			}
			else
				holder = (ViewHolder) v.getTag ();

			// optJSONObject gives null for an entry that is not an object, and that row is then
			// left blank.
			JSONObject jsonObj = commenti.optJSONObject (position);

			if (jsonObj != null)
			{
				holder.titolo.setText (jsonObj.optString ("title"));
				holder.user.setText (jsonObj.optString ("user"));
				holder.data.setText (jsonObj.optString ("data"));
			}
			return v;
		}

		public class ViewHolder
		{
			public TextView titolo;
			public TextView user;
			public TextView data;
		}

	}
}
