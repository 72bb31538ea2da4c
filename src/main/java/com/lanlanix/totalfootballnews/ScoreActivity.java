/*
 * Shows one matchday of league results in a list, loaded off the UI thread from a JSON response.
 * onCreate builds the layout, puts a progress view in as the list's empty view, starts the first
 * load and wires prev/next buttons that move the matchday and reload. Each load is a new
 * AsyncTask. It reads the stream from Utility.requestScore into a string and parses it into a
 * JSONObject, using an empty one on failure. Its onPostExecute then builds a MyCustomAdapter over
 * the "items" array and takes the response's "giornata" as the current matchday. The dataLoad
 * field holds the latest task, so onStop and onDestroy can cancel it.
 */
package com.lanlanix.totalfootballnews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ScoreActivity extends Activity {
	
	/**
	 * Starts at 0 and is sent with the first request; onPostExecute then replaces it with the
	 * matchday the response names, so the buttons step from there.
	 */
	private int giornataNumber=0;
	/**
	 * Upper bound for the next button; onCreate raises it to 42 for the "ITA2" league.
	 */
	private int maxGiornata=38;
	private ActionsContentView viewActionsContentView;
	Activity activity;
	/**
	 * Latest load task; replaced on each dataLoad() call and cleared when that task completes.
	 */
	AsyncTask<Void,Void,JSONObject> dataLoad;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fixedmenuview);
		setResult(RESULT_OK, null);
		viewActionsContentView = (ActionsContentView) this.findViewById(R.id.contenuto);
		viewActionsContentView.setLayout(R.layout.score_layout);
		Utility.setFixedMenu(this, viewActionsContentView);
		
		
		activity=this;
		if(TotalFootballMenuActivity.campionato == "ITA2") maxGiornata=42;
				
		dayNumber=(TextView)findViewById(R.id.giornataNumber);
		dateView=(TextView)findViewById(R.id.data);
		
		ImageView img=(ImageView)findViewById(R.id.imageView);
		img.setImageResource(R.drawable.big_title2);
		
		listView = (ListView)findViewById(R.id.scoreLayout);
		
		// The items group is passed only for layout parameters and the view is attached by hand;
		// as the empty view it stays visible while the adapter reports zero rows.
		LinearLayout emptyView = (LinearLayout) getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)findViewById(R.id.items), false);
		ViewGroup v=(ViewGroup)findViewById(R.id.items);
		v.addView(emptyView);
	    listView.setEmptyView(emptyView);
		
	    // The first load runs before the buttons are wired, with giornataNumber still 0.
	    dataLoad();
	    
	    Button prev=(Button)findViewById(R.id.prevMatch);
		prev.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Stops at matchday 1: at 1 a press neither changes the number nor reloads.
	        	if (giornataNumber > 1){
	        		giornataNumber-=1;
	        		dataLoad();
	        	}
	        }
	    });
		
		Button next=(Button)findViewById(R.id.nextMatch);
		next.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Keeps the matchday at maxGiornata or below.
	        	if (giornataNumber< maxGiornata){
	        		giornataNumber+=1;
	        		dataLoad();
	        	}
	        }
	    });
		
		Utility.setBannerBottom(activity);
	}
	
	/**
	 * An earlier task still running is not cancelled here, so whichever task finishes last sets
	 * the list and the matchday number.
	 */
	private void dataLoad(){
		dataLoad =new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
            	InputStream source = null;
				try {
					// giornataNumber is read on the worker thread when the task runs, not when it
					// was created.
					source = Utility.requestScore(ScoreActivity.this, giornataNumber);
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				// request failed: fall back to an empty result
				if (source == null) {
					return new JSONObject();
				}
       		    BufferedReader reader = new BufferedReader(new InputStreamReader(source));
       		    StringBuilder builder = new StringBuilder();
       		    String line = null;
       		    try {
       		        while ((line = reader.readLine()) != null) {
       		            // Lines are rejoined with newlines; if a read fails midway, the text read
       		            // so far is still handed to the parser.
       		            builder.append(line).append("\n");
       		        }
       		    } catch (IOException e) {
       		        e.printStackTrace();
       		    }
       		    // The reader can be closed before parsing because the whole body is already in
       		    // builder.
       		    Utility.close(reader);
       		    JSONTokener tokener = new JSONTokener(builder.toString());
       		    JSONObject finalResult = null;
       			try {
       		        finalResult = new JSONObject(tokener);
       		    } catch (JSONException e) {
       		         // If a string that can't be interpreted as a JSONObject is returned this will be thrown.
       		        try {
       					finalResult = new JSONObject("{}");
       				} catch (JSONException e1) {
       					e1.printStackTrace();
       				}
       		        e.printStackTrace();
       		    }
                // Parsing "{}" cannot fail, so a body that is not a JSON object still yields an
                // empty object rather than null.
                return finalResult;
            }

            // Runs on the UI thread. With an empty object, getJSONArray throws and squadre keeps
            // its previous value. On the first load that value is null, so the adapter reports
            // zero rows, the progress view stays, and giornataNumber becomes 0.
            protected void onPostExecute(JSONObject result) {
                try {
					squadre=result.getJSONArray("items");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A new adapter is built for every load; its constructor also re-registers the
				// list's item click listener.
				arrayAdapter = new MyCustomAdapter(ScoreActivity.this, R.layout.score	,squadre);
	    		listView.setAdapter(arrayAdapter);   
	    		dayNumber.setText(getString(R.string.giornata)+" "+result.optString("giornata"));
	    		// optInt gives 0 when the key is missing and coerces numeric strings, so
	    		// "giornata":"12" becomes 12.
	    		giornataNumber=result.optInt("giornata");
	    		// Cleared after completion so onStop and onDestroy only cancel a load still in
	    		// flight; a later load started meanwhile stays in the field.
	    		if (dataLoad == this) dataLoad=null;
            }
		};

		dataLoad.execute(null,null,null);
	}
	
	
  
  
	
	/**
	 * Rows of the shown matchday, taken from the "items" array and handed to each new adapter.
	 */
	JSONArray squadre;
	TextView dayNumber;
	TextView dateView;
	ListView listView;
	ArrayAdapter<String> arrayAdapter;
	SoftReference<Bitmap> bitmapRef;
	
	/**
	 * Each time the system asks for the options menu, the side actions are toggled; returning
	 * false keeps the inflated menu from being displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		viewActionsContentView.toggleActions();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.bottom_menu, menu);
		return false;
	}
	/**
	 * Each screen is started with NO_HISTORY, so it leaves the back stack once the user navigates
	 * away. The credits entry opens an external profile page through ACTION_VIEW.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		Intent intent = new Intent();
	    switch (item.getItemId()) {
	    case R.id.classifica:
	    	intent = new Intent(getApplicationContext(), ClassificaActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	startActivity(intent);
	      break;
	    // Starts a fresh copy of this screen instead of reloading the current one.
	    case R.id.score:
	    	intent = new Intent(getApplicationContext(), ScoreActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	startActivity(intent);
	      break;
	    case R.id.matches:
	    	intent = new Intent(getApplicationContext(), MatchesActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	startActivity(intent);
	      break;
	    case R.id.credits:	
        	Uri uri = Uri.parse("http://twitter.com/sample_developer");
        	intent = new Intent(Intent.ACTION_VIEW, uri);
        	startActivity(intent);
	      break;
	    default:
	    	returnValue = super.onOptionsItemSelected(item); 
	        
	    }
	    return returnValue;
	}
	
    /**
     * Switches between the side actions panel and the main content, depending on which is shown.
     */
    public void onActionsButtonClick(View button) {
        if (viewActionsContentView.isActionsShown()) {
        	viewActionsContentView.showContent();
        } 
        else {
            viewActionsContentView.showActions();
        }
    }
    
    /**
     * The superclass's own item list stays empty; getCount and getView read straight from the
     * JSONArray.
     */
    private class MyCustomAdapter extends ArrayAdapter<String> {

    	private final JSONArray squadre;
    	private Activity activity;
    	public ImageManager imageManager;
    	
    	public class ViewHolder{
	        public TextView home;
	        public TextView transfer;
	        public TextView result;
	        public TextView data;
	        public ImageView imgHome;
	        public ImageView imgTransfer;
	    }
    	
    	/**
    	 * Also configures the shared listView. A row tap opens LiveMatchActivity with that row's
    	 * "infoUrl" as the "REQUEST" extra, read from the array of the adapter built last.
    	 */
    	public MyCustomAdapter(Activity context, int textViewResourceId,JSONArray squadre) {
    		super(context, textViewResourceId);
    		this.squadre = squadre;
    		this.activity=context;
    		listView.setTextFilterEnabled(true);  
    		
    		// Each adapter gets its own ImageManager built on the application context.
    		imageManager=new ImageManager(activity.getApplicationContext());
    		
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
              	  	Intent intent = new Intent(ScoreActivity.this,LiveMatchActivity.class);
              	  	intent.putExtra("REQUEST", squadre.optJSONObject(pos).optString("infoUrl"));
              	  	startActivity(intent);
                }
            });
    	}
    	
    	@Override
    	public int getCount() {
    		// A null array yields zero rows, which keeps the list's empty view showing.
    		return squadre == null ? 0 : squadre.length();
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// A new row inflates the layout once and caches its child views in a ViewHolder tag;
			// recycled rows reuse that holder.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.score, null);
				
				holder=new ViewHolder();
				holder.imgHome=(ImageView)v.findViewById(R.id.home_icona);
				holder.imgTransfer=(ImageView)v.findViewById(R.id.transfer_icona);
				
				holder.home=(TextView)v.findViewById(R.id.home);
				holder.transfer=(TextView)v.findViewById(R.id.transfer);
				holder.result=(TextView)v.findViewById(R.id.result);
				holder.data=(TextView)v.findViewById(R.id.data);
				
				v.setTag(holder);
			}
			else{
				holder=(ViewHolder)v.getTag();
			}
			JSONObject c = squadre.optJSONObject(position);
			if (c != null) {
				// Upper-cases the first letter and adds a trailing space, e.g. "milan" becomes
				// "Milan ".
				holder.home.setText(c.optString("nome").substring(0, 1).toUpperCase() + c.optString("nome").substring(1)+" ");
				holder.transfer.setText(c.optString("avversario").substring(0, 1).toUpperCase() + c.optString("avversario").substring(1)+" ");
				holder.result.setText(c.optString("result"));
				
				// Image key: lowercase with spaces turned into underscores, e.g. "Real Madrid"
				// becomes "real_madrid"; the same key is passed to displayImage.
				holder.imgHome.setTag(c.optString("nome").toLowerCase().replace(" ", "_"));
	            holder.imgTransfer.setTag(c.optString("avversario").toLowerCase().replace(" ", "_"));
	            
	            imageManager.displayImage(c.optString("nome").toLowerCase().replace(" ", "_"), activity, holder.imgHome);
	            imageManager.displayImage(c.optString("avversario").toLowerCase().replace(" ", "_"), activity, holder.imgTransfer);
	            
	            Date realDate=null;
	            // The value arrives as day, month and year; " +0100" is appended so the "z" field
	            // parses as a fixed offset.
	            SimpleDateFormat formatter = new SimpleDateFormat ("dd MM y z");
	            try {
	    			String data=c.optString("data");
	    			try {
	    				realDate = formatter.parse(data+" +0100");
	    			} catch (ParseException e1) {
	    				e1.printStackTrace();
	    			}
	    		} catch (android.net.ParseException e) {
	    			e.printStackTrace();
	    		}
				// On a failed parse the cell is cleared, so a recycled row shows no date from an
				// earlier item.
				if(realDate != null){
					formatter=new SimpleDateFormat ("E, dd MMM y");
					holder.data.setText(formatter.format(realDate));
				}
				else holder.data.setText("");
				
			}
    		return v;
		}
    	
    }
    
    /**
     * Closes this screen when a child started with request code 1 returns RESULT_OK.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				this.finish();
			}		}
	}
    
    @Override	  
    public void onBackPressed() {
    	   
    // Back asks for confirmation: OK finishes the screen, and Cancel only dismisses the dialog.
    new AlertDialog.Builder(activity)
            .setIcon(R.drawable.vs2)
            .setTitle("Close TotalFootballNews")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            }).create().show();
    }
    
    @Override
    protected void onStop() {
    	// Cancelling keeps onPostExecute from running and touching views once the screen closes;
    	// a screen that is only stopped keeps its load for when the user comes back.
    	if(dataLoad!=null && isFinishing()) dataLoad.cancel(true);
        super.onStop();
    }
    /*
     * Handle onDestroy
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	// Covers destruction without finishing, such as rotation, where onStop does not cancel
    	// because isFinishing() is false.
    	if(dataLoad!=null) dataLoad.cancel(true);
        super.onDestroy();
    }

    
}
