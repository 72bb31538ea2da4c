/*
 * Checks the team list screen: its rows and crests, the news ticker with its popup and flash-news
 * dialog, and where a tap or long press on a team leads. Crest and news images start as the app
 * icon and are swapped once their download ends, so showsIcon tells whether an image is still on
 * the icon. Each test opens the screen through openTeams, which keeps the activity and its list in
 * fields.
 */
package com.lanlanix.totalfootballnews;

import static com.lanlanix.totalfootballnews.BackendRule.open;
import static com.lanlanix.totalfootballnews.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TeamsTest {
  @Rule
  public BackendRule rule = new BackendRule();

  private TotalFootballActivity teams;
  private ListView list;

  /**
   * Returns once the list has an adapter, that is once the team list has been loaded.
   */
  private void openTeams() throws Exception {
    teams = open(TotalFootballActivity.class, new Intent());
    list = (ListView) teams.findViewById(R.id.arrayList);
    waitFor(() -> list.getAdapter() != null);
  }

  /**
   * Compares the resource the drawable was created from, so a downloaded bitmap gives false.
   */
  private static boolean showsIcon(ImageView image) {
    return shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.icon;
  }

  @Test
  public void teamsShowWithTheirCrests() throws Exception {
    openTeams();
    assertEquals(6, list.getAdapter().getCount());
    View row = list.getAdapter().getView(1, null, list);
    assertEquals("Inter", ((TextView) row.findViewById(R.id.title)).getText().toString());
    final ImageView crest = (ImageView) row.findViewById(R.id.image);
    waitFor(() -> !showsIcon(crest));
  }

  @Test
  public void aCrestThatCantBeHadShowsTheAppIcon() throws Exception {
    // The league is a static field on the menu activity, so setting it here chooses whose teams
    // this screen loads.
    TotalFootballMenuActivity.campionato = "ESP";
    // Sending HTTP through port 1 makes each crest download fail.
    System.setProperty("http.proxyPort", "1");
    openTeams();
    final TotalFootballActivity.MyCustomAdapter adapter = (TotalFootballActivity.MyCustomAdapter) list.getAdapter();
    ImageView crest = (ImageView) adapter.getView(0, null, list).findViewById(R.id.image);
    // The crest's key appears in the adapter's bitmap map once the attempt for that crest is over;
    // the row must then still show the icon.
    waitFor(() -> adapter.imageManager.getBitmapMap().containsKey("real_madrid"));
    waitFor(() -> true);
    assertTrue(showsIcon(crest));
  }

  @Test
  public void tickerListsTheNewsAndATitleOpensTheFlashNews() throws Exception {
    openTeams();
    final TextView ticker = (TextView) teams.findViewById(R.id.lastinfo);
    // The ticker joins the news titles with a dash padded by three spaces on each side.
    assertTrue(ticker.getText().toString().startsWith("Milan win the derby   -   Milan rest Leoni   -   "));
    ticker.performClick();
    PopupWindow popup = shadowOf(rule.app()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
    assertEquals(4, tracks.getChildCount());
    assertEquals("Milan win the derby", ((TextView) tracks.getChildAt(0).findViewById(R.id.title)).getText().toString());
    // Picking a title closes the popup and opens the flash-news dialog for that item.
    tracks.getChildAt(0).performClick();
    assertFalse(popup.isShowing());
    Dialog flash = ShadowDialog.getLatestDialog();
    assertEquals("   FLASH NEWS", shadowOf(flash).getTitle().toString());
    assertEquals("Milan win the derby", ((TextView) flash.findViewById(R.id.TextView)).getText().toString());
    assertTrue(((TextView) flash.findViewById(R.id.TextView01)).getText().toString().startsWith("Leoni scores twice"));
    final ImageView image = (ImageView) flash.findViewById(R.id.ImageView01);
    waitFor(() -> image.getDrawable() != null && !showsIcon(image));
    // Button01 closes the dialog and opens the article's link; Button02 below only closes it.
    flash.findViewById(R.id.Button01).performClick();
    assertFalse(flash.isShowing());
    assertEquals("http://www.tuttomercatoweb.com/serie-a/milan-derby.html", shadowOf(teams).getNextStartedActivity().getDataString());

    ticker.performClick();
    ViewGroup again = (ViewGroup) shadowOf(rule.app()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
    // The second news item has no image, so its dialog must settle on the app icon.
    again.getChildAt(1).performClick();
    final Dialog noImage = ShadowDialog.getLatestDialog();
    waitFor(() -> ((ImageView) noImage.findViewById(R.id.ImageView01)).getDrawable() != null);
    assertTrue(showsIcon((ImageView) noImage.findViewById(R.id.ImageView01)));
    noImage.findViewById(R.id.Button02).performClick();
    assertFalse(noImage.isShowing());
  }

  @Test
  public void tapOpensTheTeamsNewsAndLongPressItsMatches() throws Exception {
    openTeams();
    // A tap opens that team's news for a result, with request code 1.
    list.performItemClick(null, 0, 0);
    ShadowActivity.IntentForResult news = shadowOf(teams).getNextStartedActivityForResult();
    assertEquals(1, news.requestCode);
    assertEquals(NewsSquadraActivity.class.getName(), news.intent.getComponent().getClassName());
    assertEquals("Milan", news.intent.getStringExtra("SQUADRA"));

    // A long press needs a laid-out row view, so the test waits until the list has created more
    // than one child.
    waitFor(() -> list.getChildCount() > 1);
    list.getChildAt(1).performLongClick();
    Intent toMatches = shadowOf(teams).getNextStartedActivity();
    assertEquals("Inter", toMatches.getStringExtra("squadra"));
    MatchesActivity matches = open(MatchesActivity.class, toMatches);
    final ListView rows = (ListView) matches.findViewById(android.R.id.list);
    waitFor(() -> rows.getAdapter() != null);
    // The first match row has a white background and the second the other colour given below.
    assertEquals(Color.WHITE, ((ColorDrawable) rows.getAdapter().getView(0, null, rows).getBackground()).getColor());
    assertEquals(0x60007B00, ((ColorDrawable) rows.getAdapter().getView(1, null, rows).getBackground()).getColor());
  }
}
