/*
 * Shows a scrolling list of football news for the team or section named by the intent's SQUADRA
 * extra, which is stored in the static TotalFootballMenuActivity.squadra. onCreate builds the
 * screen and starts a background task that fetches JSON through Utility.requestJson and keeps its
 * "item" array in the info field. Back on the UI thread, createItems turns that array into
 * CustomItem rows, and MyCustomAdapter binds them. In each row the share icon sends the title and
 * reports the entry's link, and a tap on the row records the news as read and opens its link. The
 * row handlers look up info by list position, so info and the adapter must stay in the same order;
 * onStop and onDestroy cancel a load that is still running.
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
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewsSquadraActivity extends Activity {
		
	/**
	 * Sliding container that holds the news layout and the fixed action menu; the options menu,
	 * the actions button and the SIMULATE path all open or close it.
	 */
	private ActionsContentView viewActionsContentView;
	final Handler updateHandler = new Handler();
	/**
	 * Initial load task; it is set to null once it finishes, so the lifecycle callbacks only
	 * cancel a task that is still pending.
	 */
	AsyncTask<Void,Integer,JSONArray> dataLoad;
	ArrayAdapter<CustomItem> arrayAdapter;
	JazzyListView actualListView;
	List<Bitmap> icon;
	/**
	 * The "item" array from the latest parse; a background thread writes it, and the UI thread
	 * reads it in createItems and in row clicks by position.
	 */
	JSONArray info;
    /**
     * Points to this activity so the anonymous tasks, listeners and dialog can reach it.
     */
    private Activity activity;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    
        setContentView(R.layout.fixedmenuview);
		// Set up front, so a caller that started this screen for a result receives RESULT_OK
		// unless a later call changes it.
		setResult(Activity.RESULT_OK, null);
		
        viewActionsContentView = (ActionsContentView)findViewById(R.id.contenuto);
	    viewActionsContentView.setLayout(R.layout.news);
        Utility.setFixedMenu(this,viewActionsContentView);
        
  	    ImageView top = (ImageView)findViewById(R.id.imageView);
	    top.setImageResource(R.drawable.big_title2);
	    	   
    	activity = this;
    	// The SQUADRA extra must be present, because the header check below calls a method on it
    	// and the load tasks send it with each request.
    	TotalFootballMenuActivity.squadra = getIntent().getStringExtra("SQUADRA");
    	
    	TextView header = (TextView)findViewById(R.id.squadra);
    	// The value "news", in any letter case, gives a generic header; any other name is shown
    	// after " >> ".
    	if (!TotalFootballMenuActivity.squadra.equalsIgnoreCase("news"))
    		header.setText(" >> "+TotalFootballMenuActivity.squadra);
    	else
    		header.setText("NEWS: ");
    	
		actualListView = (JazzyListView) findViewById(R.id.list_news);
        
	    // The progress layout is inflated without attaching and then added to the items container
	    // by hand, so it can act as the list's empty view, which shows while the adapter has no
	    // rows.
	    LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.progress_dialog,(ViewGroup)findViewById(R.id.items) , false);
        ViewGroup root = (ViewGroup)findViewById(R.id.items);
	    root.addView(layout);
	      
        actualListView.setEmptyView(layout);
        actualListView.setTransitionEffect(14);
        
        dataLoad = new AsyncTask<Void,Integer,JSONArray>(){

			@Override
			protected JSONArray doInBackground(Void... params) {
  		
	            InputStream source=null;

				try {
					// On IOException source stays null, and the read below is skipped.
					source = Utility.requestJson(activity, TotalFootballMenuActivity.squadra);
				} catch (IOException e) {
					e.printStackTrace();
				}
				StringBuilder builder = new StringBuilder();
				// Without a response the empty builder falls back to an empty item list below
				if (source != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(source));
					String line;
					
					try {
						while ((line = reader.readLine()) != null) {
						    builder.append(line).append("\n");
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					}
					Utility.close(reader);
				}
				
				// An empty or malformed body makes the JSONObject constructor throw, and the
				// fallback then yields an empty "item" array; for example, with no network the
				// body is "", the parse fails, info becomes [] and the list shows zero rows.
				JSONTokener tokener = new JSONTokener(builder.toString());
				JSONObject jsonObj=null;
				try{
					jsonObj = new JSONObject(tokener);
				}catch(JSONException e){
					try {
						jsonObj = new JSONObject("{'item':[]}");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
				// optJSONArray returns null when "item" is missing or is not an array; createItems
				// turns a null info into an empty list.
				info = jsonObj.optJSONArray("item");
  			
				return info;
			}
 
		     @Override
		     protected void onPostExecute(JSONArray channel) {
		         super.onPostExecute(channel);
		         
		         // createItems reads the info field, which holds the same array as channel.
		         arrayAdapter = new MyCustomAdapter(activity,android.R.layout.simple_list_item_1, createItems());
		         actualListView.setAdapter(arrayAdapter);
		         Utility.setBannerBottom(activity);
		         // A finished task no longer needs cancelling in onStop or onDestroy.
		         dataLoad=null;
		         // The progress bar is hidden and the message is set even when rows arrived,
		         // because the empty view only shows while the adapter has zero items.
		         ProgressBar prg = ((ProgressBar)activity.findViewById(android.R.id.progress));
		         prg.setVisibility(View.INVISIBLE);
	 	         TextView dataNotFound = (TextView)activity.findViewById(R.id.message);
 	    		 dataNotFound.setText("Whoops.. no data available!!!");
 	    		 
 	    		 // When the intent carries SIMULATE=true, the action menu is toggled after a 500
 	    		 // ms pause.
 	    		 new AsyncTask<Void, Void, Void>(){

 	    			@Override
					protected Void doInBackground(Void... params) {	 	    			
 	    				 try {
							if (activity.getIntent().getBooleanExtra("SIMULATE", false)){
								 Thread.sleep(500);
								 viewActionsContentView.toggleActions();
							}
 	    				 } catch (InterruptedException e) {
							e.printStackTrace();
						 }
							return null;
						}
 	    			 
 	    		  }.execute(null,null,null);
		     }};
        
		// The three nulls fill the varargs parameter, which doInBackground ignores.
		dataLoad.execute(null,null,null);
   
}
    
	//Create one item per news entry
    public CustomItem[] createItems(){
    	
    	CustomItem[] items=null;
    	
         
    	try{
          items = new CustomItem[info.length()];
    	}catch(NullPointerException e){
    		e.printStackTrace();
    		items = new CustomItem[0];
    	}

               
        for (int i = 0; i < items.length; i++) {            
             items[i] = new CustomItem();
             items[i].title = info.optJSONObject(i).optString("title");
             items[i].text = info.optJSONObject(i).optString("description");  
             
  			try {           
             items[i].image = info.optJSONObject(i).getString("url");
  			}catch(NullPointerException e){
  				e.printStackTrace();
  				items[i].image = "null";
  			}catch (JSONException e) {
				e.printStackTrace();
  				items[i].image = "null";
			}
         }

    	return items;
    	
    }
    
	    
	//Our custom adapter
	public class MyCustomAdapter extends ArrayAdapter<CustomItem> {
	 
	        private Activity activity;
	        
	        //Handles loading and caching of our remote images
	        public ImageManager imageManager; 
	 
	        public MyCustomAdapter(Activity a, int textViewResourceId,
	                        CustomItem[] objects) {
	                super(a, textViewResourceId, objects);
	                this.activity = a;                
	                // Each adapter gets its own ImageManager, built on the application context.
	                this.imageManager = new ImageManager(activity.getApplicationContext());
	        }
	 
	        public class ViewHolder{
	                public TextView title;
	                public TextView testo;
	                public ImageView img;
	                public ImageView share;
	        }
	 
	         /**
	          * On IOException vi stays null and is returned as is.
	          */
	         @Override
	         public View getView(int position, View convertView, ViewGroup parent) {
	        	 
	        	 View vi=null;
	        	 try {
	 				 vi = getViewNoOptimized(position,convertView,parent);
	 			} catch (IOException e) {
	 			}
	 
	             return vi;  
	         }
	         
	         public View getViewNoOptimized(final int position, View convertView, ViewGroup parent) throws IOException {
		        ViewHolder holder;
		        // A new row is inflated once and its views are cached in a ViewHolder tag; a
		        // recycled row reuses that holder, so findViewById runs only on first inflation.
		        if (convertView == null) {
		         
		                LayoutInflater vi = (LayoutInflater)NewsSquadraActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                convertView = vi.inflate(R.layout.custom_row,parent,false);
		              
		                holder = new ViewHolder();
		                holder.title = (TextView) convertView.findViewById(R.id.title);
		                holder.testo = (TextView) convertView.findViewById(R.id.testo);
		                holder.img = (ImageView) convertView.findViewById(R.id.image);
		                holder.share = (ImageView) convertView.findViewById(R.id.share);
		                convertView.setTag(holder);
		                
		        } else {
		                holder = (ViewHolder) convertView.getTag();
		        }
		                 
		        final CustomItem item = getItem(position);
		 
		        if (item != null){

	            // The stripped text is written back into the item itself, so later binds start
	            // from the cleaned strings.
	            item.title = Utility.removeImageSpanObjects(item.title);
	            item.text = Utility.removeImageSpanObjects(item.text);
	            
		                        holder.title.setText(item.title);
		                        holder.testo.setText(item.text);
 		                        // The image view is tagged with the item's URL before displayImage
 		                        // runs for it.
 		                        holder.img.setTag(item.image);
 		                        
                                 holder.share.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View v) {
										
										Intent sharingIntent = new Intent(Intent.ACTION_SEND);
										sharingIntent.setType("text/plain");
										// The shared text is the item title followed by a fixed
										// short link.
										sharingIntent.putExtra(Intent.EXTRA_TEXT,item.title+" bit.ly/exampleapp");
										startActivity(Intent.createChooser(sharingIntent, "Share with"));										
										
										new AsyncTask<Void, Void, Void>(){

											@Override
											protected Void doInBackground(Void... arg0) {
												try {
													// The link comes from info at the row's position,
													// which matches the item because createItems keeps
													// the same order.
													String link = info.optJSONObject(position).optString("link");
													shareStatsUpdate(link);
												} catch (IOException e) {
													e.printStackTrace();
												}
												return null;
											}
											
										}.execute(null,null,null);
									
									}
                                	 
                                 });
		                        
		                         // Static flag, reset before every image display of every row.
		                         ImageManager.save = false;
		                         imageManager.displayImage(item.image, activity, holder.img);
		        }
		        
		        // The listener is set again on each bind, replacing the one on a recycled view, so
		        // it always captures the current position and item.
		        convertView.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick( final View view ) {
		            	
		            	// Records the read on a background thread with the title, the URL-encoded
		            	// image, the team and the league; the page opens without waiting for this
		            	// to finish.
		            	new AsyncTask<CustomItem, Void, Void>(){

							@Override
							protected Void doInBackground(CustomItem... params) {
								try {
						    		Map<String,String> datas = new HashMap<String,String>();
									datas.put("news",params[0].title);
									datas.put("image",Uri.encode(params[0].image));
									datas.put("squadra", TotalFootballMenuActivity.squadra);
									datas.put("campionato", TotalFootballMenuActivity.campionato);
						    					
									Utility.setNewsRead(NewsSquadraActivity.this,
											datas);
								} catch (IOException e) {
									e.printStackTrace();
								}								
								return null;
							}		                	
		            	}.execute(item);
		            	
			            // Rewrites the site's desktop host to its mobile host before opening the
			            // link in a browser.
			            Uri webpage = Uri.parse(info.optJSONObject(position).optString("link").replace("www.tuttomercatoweb.com", "m.tuttomercatoweb.com"));
		                Intent in = new Intent(Intent.ACTION_VIEW, webpage);
		                startActivity(in);
		                
		            }
		        });
		        
		                 
		        return convertView;
		}    
	        
 }
	
	//Simple Struct for use in our custom adapter
	static class CustomItem{
	        public String title;
	        public String text;
	        //URL of image we're loading
	        public String image;
	}
    
	 /** Use XML to build our menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu key opens or closes the action panel; returning false keeps the inflated
        // options menu from being shown.
        viewActionsContentView.toggleActions();
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.bottom_menu, menu);
        return false;
    }
    
    
    
    /** Default Menu handler */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	Intent intent = new Intent();
    	
        // The credits entry opens a web page; the other three start app screens with NO_HISTORY,
        // so those screens are not kept on the back stack.
        switch(item.getItemId()) {
            case R.id.credits:
            	Uri uri = Uri.parse("http://twitter.com/example_developer");
        		intent = new Intent(Intent.ACTION_VIEW, uri);
        		startActivity(intent);
        		break;

            case R.id.matches:
            	intent = new Intent(getApplicationContext(), MatchesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                break;

            case R.id.classifica:
                	intent = new Intent(getApplicationContext(), ClassificaActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    break;

            case R.id.score:
            	intent = new Intent(getApplicationContext(), ScoreActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                break;  
                
            default:
            	return super.onOptionsItemSelected(item);
        }
        
        return true;
    }


    /**
     * Switches the panel to whichever side is not currently shown.
     */
    public void onActionsButtonClick(View view) {
        if (viewActionsContentView.isActionsShown())
            viewActionsContentView.showContent();
        else
        	viewActionsContentView.showActions();
    }

    
    
    /**
     * Always called from a background task, because Utility.shareNews may throw IOException.
     */
    public static void shareStatsUpdate(String link) throws IOException {
        Utility.shareNews(link);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // A child started with request code 1 that returns RESULT_OK also closes this screen.
       if (requestCode == 1){
          if( resultCode == RESULT_OK) {
             finish();
          }
       }
    } 
    
    
    @Override
    public void onBackPressed(){
     	
        // Back asks for confirmation: OK finishes the activity, and Cancel only dismisses the
        // dialog.
        new AlertDialog.Builder(activity)
        .setIcon(R.drawable.vs2)
        .setTitle("Close TotalFootballNews")
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();    
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
           }
        })
        .create()
        .show();
    	
   	
    }

	/**
	 * A second load path: it waits 1200 ms, fetches the same team's JSON again, replaces info, and
	 * then rebuilds the adapter and hides the progress bar on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
	    	try {
				Thread.sleep(1200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
	        InputStream source=null;
		
			try {
				source = Utility.requestJson(activity, TotalFootballMenuActivity.squadra);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(source));
			StringBuilder builder = new StringBuilder();
			String line;
			try {
				while ((line = reader.readLine()) != null) {
				    builder.append(line).append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			JSONTokener tokener = new JSONTokener(builder.toString());
			JSONObject jsonObj=null;
			try{
				jsonObj = new JSONObject(tokener);
			}catch(JSONException e){
				try {
					jsonObj = new JSONObject("[]");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			info = jsonObj.optJSONArray("item");
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
	         // The adapter is rebuilt from the new info, so row positions match the fresh array
	         // that the click handlers read.
	         arrayAdapter = new MyCustomAdapter(NewsSquadraActivity.this,android.R.layout.simple_list_item_1, createItems());
	         actualListView.setAdapter(arrayAdapter);		
			
			super.onPostExecute(result);
		    ProgressBar prg = ((ProgressBar)activity.findViewById(android.R.id.progress));
			prg.setVisibility(View.INVISIBLE);
		    TextView dataNotFound = (TextView)activity.findViewById(R.id.message);
			dataNotFound.setText("Whoops.. no data available!!!");
		}
	}
	
	@Override
	protected void onStop() {
		// cancel(true) interrupts a load that is still running, and a cancelled AsyncTask skips
		// onPostExecute. Only a screen that closes drops its load, so one the user comes back to
		// still gets its list.
		if (dataLoad!=null && isFinishing())dataLoad.cancel(true);	
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any load that is still running, whether or not the activity is finishing.
		if (dataLoad!=null)dataLoad.cancel(true);	
		super.onDestroy();
	}
	
}
