/*
 * Main team screen: a background task downloads the team list and the latest news, then the UI
 * thread fills a list of teams with their images and a clickable news ticker. The task hands its
 * data to the UI through the static fields squadre and info instead of its return value, so both
 * are written before onPostExecute reads them. Tapping a team opens its news, long-pressing opens
 * its matches, and tapping the ticker shows a popup of headlines, each opening a detail dialog.
 * Child screens started with request code 1 that return RESULT_OK make this one finish too.
 */
package com.lanlanix.totalfootballnews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanix.totalfootballnews.Menulib.ActionItem;
import com.lanlanix.totalfootballnews.Menulib.QuickAction;
import com.twotoasters.jazzylistview.JazzyListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TotalFootballActivity extends Activity{
  /**
   * Set to the most recently created instance in onCreate; creditsDialog builds its AlertDialog
   * from it.
   */
  static Context context;
  private Activity activity;

  static final int DIALOG_MENU_CREDITS = 2;
  
  ArrayAdapter<String> arrayAdapter;
  
  JazzyListView listView;

  
  private int posizione;

/**
 * News items from the "item" array of the news response, written by loadLastNews on the background
 * thread; null when the response is missing or has no such array, in which case no ticker is
 * built.
 */
static JSONArray info;

/**
 * Team objects from the "squadre" array; each one's "nome" field is used for the row title, the
 * image key and the news and matches intents. Null when the download or parse fails.
 */
static JSONArray squadre;

private ActionsContentView viewActionsContentView;



  /**
   * The running load; onPostExecute clears it, so onStop and onDestroy only cancel a load still in
   * progress.
   */
  AsyncTask<Void, Void, JSONArray> thread;


  static boolean debug=false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);    
    	 
    setContentView(R.layout.fixedmenuview);
    TotalFootballActivity.context=this;
    activity=this;
   
    // The result is set up front so that whenever this screen finishes, including through the back
    // dialog, a caller that started it for a result receives RESULT_OK.
    setResult(Activity.RESULT_OK, null);
    
    viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
    
    viewActionsContentView.setLayout(R.layout.main);
    

    Utility.setFixedMenu(this,viewActionsContentView);
    
   
    
    final TextView dateDisplay = (TextView) findViewById(R.id.lastinfo);
    dateDisplay.setFocusable(true);
    
    final ImageView headerView = (ImageView) findViewById(R.id.imageView);
    headerView.setImageResource(R.drawable.big_title2);
  

    
    listView=(JazzyListView) findViewById(R.id.arrayList);
    listView.setTransitionEffect(2);

    
    // loading indicator shown while the list is empty
    LinearLayout emptyLoader = (LinearLayout) getLayoutInflater().inflate(
        R.layout.progress_dialog, (ViewGroup) findViewById(R.id.items), false);
    // The loader goes into the same container and is registered as the empty view, so it stays
    // visible until the adapter reports rows; if no teams load, getCount returns 0 and it stays.
    ViewGroup root = (ViewGroup) findViewById(R.id.items);
    root.addView(emptyLoader);
    listView.setEmptyView(emptyLoader);

    
    // The result type goes unused: doInBackground returns null and hands its data over through
    // squadre and info.
    thread = new AsyncTask<Void, Void, JSONArray> (){


      @Override
      protected JSONArray doInBackground(Void... params) {

        
          
        InputStream stream=null;
        try {
          stream=Utility.getSquadre(activity);
        } catch (IOException e2) {
          e2.printStackTrace();
        }
        // Without a response the empty text falls back to an empty object below.
        BufferedReader in = stream != null ? new BufferedReader(new InputStreamReader(stream)) : null;
         

        StringBuilder builder = new StringBuilder();
        String aux = "";

        try {
          // Lines are read whole and re-joined with newlines, so the parsed text matches the
          // response apart from its line endings.
          while (in != null && (aux = in.readLine()) != null) {
              builder.append(aux).append("\n");
          }
        } catch (IOException e1) {
          e1.printStackTrace();
        }
        Utility.close(in);
        aux=builder.toString();
        JSONObject json=null;

        JSONTokener tokener = new JSONTokener(aux);
 
         
        // Falling back to an empty object means optJSONArray below returns null instead of the
        // code dereferencing a null json.
        try{
            json = new JSONObject(tokener);
        } catch (JSONException e) {
          try {
            json = new JSONObject("{}");
          } catch (JSONException e1) {
            e1.printStackTrace();
          }
          e.printStackTrace();
        }
         
        
        squadre=json.optJSONArray("squadre");
          
        try {
          // News is fetched on the same background thread right after the teams, so info is ready
          // before onPostExecute runs.
          loadLastNews(activity);  // aggiorno le ultime news
        } catch (IOException e) {
          e.printStackTrace();
        }
          
          
        return null;
      }

      protected void onPostExecute(JSONArray result) {
        
          // The ticker is only built when news arrived. Each title gets a trailing separator, so
          // titles A and B append "A   -   B   -   " after whatever text the view already holds.
          if(info!=null){
            for(int x=0; x<info.length(); ++x){
              dateDisplay.append(info.optJSONObject(x).optString("title")+"   -   ");
            }

            // Every tap builds a fresh QuickAction anchored to the ticker; contextNewsCreate fills
            // it from info, which is non-null on this path.
            dateDisplay.setOnClickListener(new View.OnClickListener() {
              
              public void onClick(View v) {
                QuickAction mQuickAction 	= new QuickAction(v);
                contextNewsCreate(mQuickAction);

              }
            });
            
            dateDisplay.setSelected(true);
          }
          

          Utility.setBannerBottom(activity);
          
          // The adapter is created even when squadre is null; its getCount then returns 0 and the
          // loading view stays.
          arrayAdapter = new MyCustomAdapter(activity, R.layout.listrow, squadre);
          listView.setAdapter(arrayAdapter);
          // Cleared so the lifecycle callbacks do not cancel a task that has already finished.
          thread=null;
        
      }

    };
    thread.execute(null, null, null);    
    

   
  }

  /**
   * Downloads the "news" JSON and stores its "item" array in info, using the same read-and-parse
   * steps as the team load: request and read errors are printed and leave empty text, which parses
   * to an empty object and sets info to null. It runs on the calling thread; onCreate calls it
   * from its background task.
   */
  static void loadLastNews(Activity context) throws IOException{
  
  InputStream stream=null;
  try {
    stream=Utility.requestJson(context,"news");
  } catch (IOException e2) {
    e2.printStackTrace();
  }
  BufferedReader in = stream != null ? new BufferedReader(new InputStreamReader(stream)) : null;
   

  StringBuilder builder = new StringBuilder();
  String aux = "";

  try {
    while (in != null && (aux = in.readLine()) != null) {
        builder.append(aux).append("\n");
    }
  } catch (IOException e1) {
    e1.printStackTrace();
  }
  Utility.close(in);
  aux=builder.toString();
  JSONObject json=null;

  JSONTokener tokener = new JSONTokener(aux);

   
  try{
      json = new JSONObject(tokener);
  } catch (JSONException e) {
    try {
      json = new JSONObject("{}");
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
    e.printStackTrace();
  }

  info=json.optJSONArray("item");
  

  
  }
  
  /**
   * Pressing the menu key toggles the side action panel; returning false keeps the inflated
   * options menu from being displayed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

      viewActionsContentView.toggleActions();
     getMenuInflater().inflate(R.layout.bottom_menu, menu);

    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent = new Intent();

    // Each screen is started with FLAG_ACTIVITY_NO_HISTORY, so it leaves the back stack once the
    // user navigates away from it; the credits entry hands a fixed web address to whatever app
    // views it.
    switch (item.getItemId()) {
   
    case R.id.credits:
        Uri uri = Uri.parse("http://twitter.com/sample_account");
        intent = new Intent(Intent.ACTION_VIEW, uri); 
        startActivity(intent);
       break;
    case R.id.classifica:
       intent = new Intent(getApplicationContext(), ClassificaActivity.class);
       intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
       startActivity(intent);
      break;
    case R.id.matches:
        intent = new Intent(getApplicationContext(), MatchesActivity.class);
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
   * Builds one popup entry per news item in info, all with the same icon, then shows the popup;
   * info must be non-null. Each entry finds its news item again through item.indexOf(actionItem):
   * entries are added in the same order as info, so the third entry added sits at index 2 and
   * reads info entry 2.
   */
  private void contextNewsCreate(final QuickAction mQuick) {
    
    Drawable icon 				= getResources().getDrawable( R.drawable.subs );
    
    final ArrayList <ActionItem> item = new ArrayList <ActionItem>();
    
    
    for(int x=0; x<info.length(); ++x){
   
    
      final ActionItem actionItem = new ActionItem();   
    actionItem.setTitle(info.optJSONObject(x).optString("title"));
  
    actionItem.setIcon(icon);

    actionItem.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        // The headline popup is dismissed first so the detail dialog opens on its own.
        mQuick.dismiss();
        
          final Dialog dialog = new Dialog(TotalFootballActivity.this);
    			dialog.setContentView(R.layout.news_popup);
    			
    			dialog.setTitle("   FLASH NEWS");
    			
    			// Title and description are parsed as HTML, so markup in the feed is rendered as
    			// styled text.
    			final Spanned spannedTitle  = Html.fromHtml(info.optJSONObject(item.indexOf(actionItem)).optString("title"));
    			final Spanned spannedText  = Html.fromHtml(info.optJSONObject(item.indexOf(actionItem)).optString("description"));
                    
                    TextView text1 = (TextView) dialog.findViewById(R.id.TextView);
                    text1.setText(spannedTitle); // già convertito in html
                    
                    dialog.setCancelable(true);
                    
                    TextView text = (TextView) dialog.findViewById(R.id.TextView01);
                    text.setText(spannedText); // già convertito in html
                    
                    final ImageView img=(ImageView) dialog.findViewById(R.id.ImageView01);
                    final Resources res=getResources();
                    if(info.optJSONObject(item.indexOf(actionItem)).optString("url")!=null){
                      // The picture is fetched off the UI thread; the dialog is shown right away
                      // and the image is filled in when the task finishes.
                      AsyncTask<Void, Void, BitmapDrawable> loadBitmap = new AsyncTask<Void, Void, BitmapDrawable> (){

                        @Override
                        protected BitmapDrawable doInBackground(Void... params) {
                          BitmapDrawable newsImage=null;
                          try {
                            
                              newsImage = new BitmapDrawable(res,Utility.bitmapLoad(info.optJSONObject(item.indexOf(actionItem)).optString("url")));
                          } catch (IOException e) {
                            e.printStackTrace();
                          }
                          return newsImage;
                        }
                        
                        protected void onPostExecute(BitmapDrawable image) {
                          // image is null only when bitmapLoad throws IOException, and then the
                          // app icon is shown instead.
                          if(image!=null)
                              img.setImageDrawable(image);
                          else
                            img.setImageResource(R.drawable.icon);
                        }

                      };
                      
                      
                      loadBitmap.execute(null, null, null);
                  
                      
                    }



                    Button buttonRead = (Button) dialog.findViewById(R.id.Button01);
                    // if button is clicked, close the custom dialog and open the news link
                    buttonRead.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                   dialog.dismiss();
                                    Uri uri = Uri.parse(info.optJSONObject(item.indexOf(actionItem)).optString("link"));
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
                                    startActivity(intent);
                                        }
                            });
                    Button buttonCancel = (Button) dialog.findViewById(R.id.Button02);
                    // if button is clicked, close the custom dialog
                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                        }
                            });
                    

                    
                    dialog.show();
      }
    });

    item.add(actionItem);
    mQuick.addActionItem(actionItem);
    }
    mQuick.setAnimStyle(5);
    mQuick.show();
   
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    // Only DIALOG_MENU_CREDITS is handled here; other ids go to the base class, which returns
    // null.
    switch (id) {
    case DIALOG_MENU_CREDITS:
      return creditsDialog();
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Static, so it builds from the static context field; the dialog belongs to whichever instance
   * ran onCreate last.
   */
  static Dialog creditsDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("Credits: ");
    builder.setIcon(R.drawable.icon_little);
    String credits="Total Football News: il calcio allo stato puro.\n\nTieni premuto il logo della tua squadra e rivivi l'ultimo match di campionato.\n\nLeggi le ultime news cliccando sulla barra FLASH\n\nNomi, marchi, loghi e immagini presenti all'interno di questa applicazione appartengono ai rispettivi proprietari. ";

    builder.setMessage(credits);
    return builder.create();
  }
  
  /**
   * List adapter that draws rows straight from a JSONArray of teams: it passes no strings to
   * ArrayAdapter and overrides getCount and getView instead. Its constructor also wires up the
   * list's click and long-press handling, so it must be built after listView has been found.
   */
  public class MyCustomAdapter extends ArrayAdapter<String>{

    public ImageManager imageManager;

    private final JSONArray squadres;

    /**
     * Caches a row's title and image views in the row's tag so recycled rows skip findViewById.
     */
    public class ViewHolder{
        public TextView title;
        public ImageView img;


    }

    /**
     * Item clicks open the news of the team at that position by its "nome", with request code 1,
     * so a RESULT_OK reply finishes this screen.
     */
    public MyCustomAdapter(final Activity context, int listrow, JSONArray squadre) {
        super(context,listrow);
        squadres=squadre;
        
        registerForContextMenu(listView);

        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view,
              int position, long id) {

              JSONObject squadra=squadres.optJSONObject(position);
              Intent intent = Utility.getNewsIntent(TotalFootballActivity.this,squadra.optString("nome"));
              startActivityForResult(intent, 1);
          }
        });
        imageManager = new ImageManager(context.getApplicationContext());


    }

    @Override
    public int getCount() {
        return squadres == null ? 0 : squadres.length();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // A recycled row already carries its ViewHolder, so views are only looked up when a row is
        // inflated.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listrow, null);
            holder=new ViewHolder(); 
            holder.title=(TextView) v.findViewById(R.id.title);
            holder.img=(ImageView) v.findViewById(R.id.image);
            v.setTag(holder);
        }
        else 
          holder=(ViewHolder)v.getTag();

        JSONObject squadra=squadre.optJSONObject(position);

        if (squadra != null) {

                        holder.title.setText(squadra.optString("nome"));
                        // The image key is the lowercase team name with spaces turned into
                        // underscores, for example "Team One" becomes "team_one"; the same key
                        // goes into the tag and to displayImage.
                        holder.img.setTag(squadra.optString("nome").toLowerCase().replace(" ","_"));
                    ImageManager.save=true;
                    imageManager.displayImage(squadra.optString("nome").toLowerCase().replace(" ","_"), activity, holder.img);
                       

        }

        return v;
    }
  }


  /**
   * Long-pressing a team opens the matches screen with that team's rows highlighted.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // No menu items are added: the long-pressed row's team opens the matches screen directly, with
    // request code 1 so a RESULT_OK reply closes this screen too.
    JSONObject squadra = squadre.optJSONObject(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
    Intent intent = new Intent(this, MatchesActivity.class);
    intent.putExtra("squadra", squadra.optString("nome"));
    startActivityForResult(intent, 1);
  }

  /**
   * Toggles the side panel between its action list and the content.
   */
  public void onActionsButtonClick(View view) {
      if (viewActionsContentView.isActionsShown()) {
        viewActionsContentView.showContent();
      } else {
        viewActionsContentView.showActions();
      }
      
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Request code 1 covers both the news and matches screens started from here; when either
    // finishes with RESULT_OK this screen closes as well.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      finish();
    }
  }
  
  @Override
  public void onBackPressed() {
    // Back does not leave directly: OK finishes the activity, Cancel only closes the dialog.
    AlertDialog dialog = new AlertDialog.Builder(activity)
    .setIcon(R.drawable.vs2)
    .setTitle("Close TotalFootballNews")
    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }

    })
   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

       public void onClick(DialogInterface dialog, int which) {
       }

   })
   .create(); 

   dialog.show();    

  }

  @Override
  protected void onStop() {
    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the load is cancelled
    // only when the screen closes; one the user comes back to still gets its list and ticker.
    if(thread!=null && isFinishing())
      thread.cancel(true);
    super.onStop();
  }
  @Override
  protected void onDestroy() {
    // Unlike onStop, this cancels any load still running whether or not isFinishing is true.
    if(thread!=null)
      thread.cancel(true);
    super.onDestroy();
  }
  }
