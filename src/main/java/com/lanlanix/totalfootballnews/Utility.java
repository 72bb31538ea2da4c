package com.lanlanix.totalfootballnews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared helpers of every screen: the side panel, the banner, and the requests to the backend.
 * Every request is for the league picked in TotalFootballMenuActivity.campionato.
 */
public class Utility {

  /**
   * Base address of the backend; runs and tests point it at their own server.
   */
  static String server = "http://localhost:8080/";

  /**
   * Screens of the side panel rows, in the order of R.array.site_names; the row after them is
   * Credits.
   */
  private static final Class<?>[] SCREENS = { NewsSquadraActivity.class, TotalFootballActivity.class,
      LiveActivity.class, MatchesActivity.class, ScoreActivity.class, ClassificaActivity.class,
      CommentiActivity.class, VideoPlayerActivity.class };

  static Intent getNewsIntent(Context context, String squadra) {
    Intent intent = new Intent(context, NewsSquadraActivity.class);
    intent.putExtra("SQUADRA", squadra);
    return intent;
  }

  /**
   * Fills the panel's list with one row per site name and its icon. A row opens its screen for
   * result 1, so that the chain of screens closes together; the last row shows the credits.
   */
  static void setFixedMenu(final Activity activity, ActionsContentView view) {
    final TypedArray icons = activity.getResources().obtainTypedArray(R.array.site_icons);
    String[] names = activity.getResources().getStringArray(R.array.site_names);
    ListView list = (ListView) view.findViewById(R.id.actions);
    list.setAdapter(new ArrayAdapter<String>(activity, R.layout.action_list_item, names) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setCompoundDrawablesWithIntrinsicBounds(icons.getDrawable(position), null, null, null);
        return row;
      }
    });
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
        if (position == 0) {
          activity.startActivityForResult(getNewsIntent(activity, "news"), 1);
        } else if (position < SCREENS.length) {
          activity.startActivityForResult(new Intent(activity, SCREENS[position]), 1);
        } else {
          TotalFootballActivity.context = activity;
          TotalFootballActivity.creditsDialog().show();
        }
      }
    });
  }

  static void setBannerTop(Activity activity) {
    ((ViewGroup) activity.findViewById(R.id.adView)).addView(new AdView(activity));
  }

  static void setBannerBottom(Activity activity) {
    ((ViewGroup) activity.findViewById(R.id.adView1)).addView(new AdView(activity));
  }

  static InputStream requestJson(Activity activity, String squadra) throws IOException {
    return get("news", "squadra", squadra);
  }

  static InputStream getSquadre(Activity activity) throws IOException {
    return get("squadre");
  }

  static InputStream requestLive(Activity activity) throws IOException {
    return get("live");
  }

  /**
   * The url is a match's infoUrl, relative to the backend's address.
   */
  static InputStream requestLiveJson(Activity activity, String url) throws IOException {
    return new URL(new URL(server), url).openStream();
  }

  static InputStream requestNextMatch(Activity activity) throws IOException {
    return get("fixtures");
  }

  /**
   * Matchday 0 asks for the current one.
   */
  static InputStream requestScore(Activity activity, int giornata) throws IOException {
    return get("score", "giornata", String.valueOf(giornata));
  }

  static InputStream requestClassifica(Activity activity) throws IOException {
    return get("classifica");
  }

  static InputStream getComment(Context context) throws IOException {
    return get("commenti");
  }

  static InputStream requestVideo(Activity activity) throws IOException {
    return get("video");
  }

  static void addComment(Context context, Map<String, String> datas) throws IOException {
    post("commenti", datas);
  }

  static void setNewsRead(Activity activity, Map<String, String> datas) throws IOException {
    post("read", datas);
  }

  static void shareNews(String link) throws IOException {
    Map<String, String> datas = new HashMap<String, String>();
    datas.put("link", link);
    post("share", datas);
  }

  /**
   * Sends the registration id to the backend and records there that it has it.
   */
  static void register(Context context, String regId) {
    registration(context, "register", regId, true);
  }

  static void unregister(Context context, String regId) {
    registration(context, "unregister", regId, false);
  }

  private static void registration(Context context, String path, String regId, boolean onServer) {
    Map<String, String> datas = new HashMap<String, String>();
    datas.put("regId", regId);
    try {
      post(path, datas);
      GCMRegistrar.setRegisteredOnServer(context, onServer);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Throws when the address can't be read or holds no image.
   */
  static Bitmap bitmapLoad(String url) throws IOException {
    InputStream stream = new URL(url).openStream();
    try {
      Bitmap bitmap = BitmapFactory.decodeStream(stream);
      if (bitmap == null)
        throw new IOException("No image at " + url);
      return bitmap;
    } finally {
      stream.close();
    }
  }

  /**
   * Closes the reader of a response once it is read; a reader that was never opened is left alone.
   */
  static void close(Closeable reader) {
    try {
      if (reader != null)
        reader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  static String md5sum(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
        hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Renders the HTML to plain text, leaving out the placeholders of its images.
   */
  static String removeImageSpanObjects(String html) {
    SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
    for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class))
      text.delete(text.getSpanStart(span), text.getSpanEnd(span));
    return text.toString();
  }

  /**
   * GET on the backend for the current league, with the given name/value pairs.
   */
  private static InputStream get(String path, String... params) throws IOException {
    StringBuilder query = new StringBuilder(path).append("?campionato=")
        .append(URLEncoder.encode(TotalFootballMenuActivity.campionato, "UTF-8"));
    for (int i = 0; i < params.length; i += 2)
      query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
    return new URL(server + query).openStream();
  }

  /**
   * Form POST on the backend for the current league; throws when it does not answer 200.
   */
  private static void post(String path, Map<String, String> datas) throws IOException {
    StringBuilder body = new StringBuilder("campionato=")
        .append(URLEncoder.encode(TotalFootballMenuActivity.campionato, "UTF-8"));
    for (Map.Entry<String, String> entry : datas.entrySet())
      body.append('&').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
    HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    OutputStream out = connection.getOutputStream();
    out.write(body.toString().getBytes("UTF-8"));
    out.close();
    int code = connection.getResponseCode();
    connection.disconnect();
    if (code != HttpURLConnection.HTTP_OK)
      throw new IOException(path + ": HTTP " + code);
  }
}
