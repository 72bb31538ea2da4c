/*
 * Screen with no layout that requests video JSON through Utility.requestVideo in the background,
 * reads its "url" field and hands that address to whatever app views it. onStop cancels a fetch
 * still running and clears the field, so leaving the screen before the reply arrives opens
 * nothing, since a cancelled task skips onPostExecute.
 */
package com.lanlanix.totalfootballnews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VideoPlayerActivity extends Activity {

  /**
   * Holds the running fetch; execute returns the task itself, so the assignment keeps a handle
   * onStop can cancel.
   */
  AsyncTask<Void, Void, String> dataLoad;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);    
    
      dataLoad=new AsyncTask<Void, Void, String>(){

        @Override
        protected String doInBackground(Void... params) {
          InputStream stream=null;
          try {
            stream=Utility.requestVideo(VideoPlayerActivity.this);
          } catch (IOException e1) {
            e1.printStackTrace();
          }
  
          BufferedReader in = stream != null ? new BufferedReader(new InputStreamReader(stream)) : null;
           

          StringBuilder builder = new StringBuilder();
          String aux = "";

          try {
            // Lines are re-joined with newlines; a null reader leaves the text empty, which makes
            // the JSONObject constructor throw and json stay null.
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
            e.printStackTrace();
          }
          
          // No response, a reply that does not parse or one without a url gives null: nothing opens.
          return json != null ? json.optString("url", null) : null;

        }
        
        @Override
        protected void onPostExecute(String result) {
          if(result!=null){
            Uri uri = Uri.parse(result); 

            Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
            startActivity(intent);
          }

        }
      }.execute();
    
  }
  @Override
  protected void onStop() {
    if(dataLoad!=null){
      dataLoad.cancel(true);
      dataLoad=null;
    }
    super.onStop();
  }


  
}
