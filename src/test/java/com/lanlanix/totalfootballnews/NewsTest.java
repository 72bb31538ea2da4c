/*
 * Drives the news list screen against the backend held by the rule, checking what it shows for the
 * league feed, for one team and for an empty or unparsable reply, and what a tap or a share sends
 * out. Each test goes through openNews, which leaves the activity and its list in fields, and then
 * builds rows on demand with row. The backend's reads and shares lists are how the tests see what
 * the screen reported after a tap.
 */
package com.lanlanix.totalfootballnews;

import static com.lanlanix.totalfootballnews.BackendRule.open;
import static com.lanlanix.totalfootballnews.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
  @Rule
  public BackendRule rule = new BackendRule();

  /**
   * Set by openNews; each test must call it before using row or these fields.
   */
  private NewsSquadraActivity news;
  private ListView list;

  /**
   * The SIMULATE extra decides the panel case below: with true the actions panel opens by itself,
   * with false it stays shut. Returning only once the list has an adapter means the feed reply has
   * been handled, so counts can be read straight away.
   */
  private void openNews(String squadra, boolean simulate) throws Exception {
    Intent intent = Utility.getNewsIntent(rule.app(), squadra).putExtra("SIMULATE", simulate);
    news = open(NewsSquadraActivity.class, intent);
    list = (ListView) news.findViewById(R.id.list_news);
    waitFor(() -> list.getAdapter() != null);
  }

  /**
   * Asks the adapter for a fresh view with no recycled one, so the row exists even if the list has
   * not laid it out.
   */
  private View row(int position) {
    return list.getAdapter().getView(position, null, list);
  }

  @Test
  public void leagueNewsShowsEachItemAsPlainTextWithItsImageAndOpensThePanel() throws Exception {
    openNews("news", true);
    assertEquals("NEWS: ", ((TextView) news.findViewById(R.id.squadra)).getText().toString());
    assertEquals(4, list.getAdapter().getCount());
    View first = row(0);
    assertEquals("Milan win the derby", ((TextView) first.findViewById(R.id.title)).getText().toString());
    String text = ((TextView) first.findViewById(R.id.testo)).getText().toString();
    assertTrue(text, text.startsWith("Leoni scores twice against Inter."));
    final ImageView image = (ImageView) first.findViewById(R.id.image);
    // The row first shows the app icon; the wait ends when the downloaded image has replaced it.
    waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.icon);
    final ActionsContentView panel = (ActionsContentView) news.findViewById(R.id.contenuto);
    waitFor(() -> panel.isActionsShown());
    // Sleeping and then handing control to waitFor once more lets any delayed close of the panel
    // happen before the last check, so the test proves the panel stays open and not merely that it
    // opened.
    Thread.sleep(700);
    waitFor(() -> true);
    assertTrue(panel.isActionsShown());
  }

  @Test
  public void teamNewsListsOnlyThatTeamAndLeavesThePanelClosed() throws Exception {
    openNews("Milan", false);
    assertEquals(" >> Milan", ((TextView) news.findViewById(R.id.squadra)).getText().toString());
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Milan rest Leoni", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
    Thread.sleep(700);
    waitFor(() -> true);
    assertFalse(((ActionsContentView) news.findViewById(R.id.contenuto)).isActionsShown());
  }

  @Test
  public void emptyOrUnparsableReplySaysNoData() throws Exception {
    openNews("Nobody", false);
    assertEquals(0, list.getAdapter().getCount());
    assertEquals("Whoops.. no data available!!!", ((TextView) news.findViewById(R.id.message)).getText().toString());
    // Appending an image path and a question mark sends the next feed request to that image, with
    // the rest of the request in the query string, so the reply is not a parsable feed.
    Utility.server = Utility.server + "news/derby.png?";
    openNews("news", false);
    assertEquals(0, list.getAdapter().getCount());
    assertEquals(View.VISIBLE, news.findViewById(R.id.message).getVisibility());
  }

  @Test
  public void tappingARowRecordsTheReadAndOpensTheMobileLink() throws Exception {
    openNews("news", false);
    row(0).performClick();
    Intent view = shadowOf(news).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // Row 0 opens the mobile variant of its article link, while row 2 opens its own link
    // unchanged.
    assertEquals("http://m.tuttomercatoweb.com/serie-a/milan-derby.html", view.getDataString());
    row(2).performClick();
    assertEquals("http://news.example/juventus-keeper.html", shadowOf(news).getNextStartedActivity().getDataString());
    waitFor(() -> rule.backend.reads.size() == 2);
    Map<String, String> read = rule.backend.reads.get(0);
    assertEquals("Milan win the derby", read.get("news"));
    // The image URL is sent encoded, so its slashes arrive as %2F; row 2 has no image and is
    // reported as the text "null".
    assertTrue(read.get("image").endsWith("%2Fnews%2Fderby.png"));
    assertEquals("news", read.get("squadra"));
    assertEquals("ITA", read.get("campionato"));
    assertEquals("null", rule.backend.reads.get(1).get("image"));
  }

  @Test
  public void shareOpensAChooserAndRecordsTheShare() throws Exception {
    openNews("news", false);
    row(0).findViewById(R.id.share).performClick();
    Intent chooser = shadowOf(news).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // The shared text is the title followed by the app's short link, while the backend records the
    // article's full link.
    assertEquals("Milan win the derby bit.ly/exampleapp", send.getStringExtra(Intent.EXTRA_TEXT));
    waitFor(() -> rule.backend.shares.size() == 1);
    assertEquals("http://www.tuttomercatoweb.com/serie-a/milan-derby.html", rule.backend.shares.get(0).get("link"));
  }

  @Test
  public void removeImageSpanObjectsKeepsTheTextOnly() {
    assertEquals("a b c", Utility.removeImageSpanObjects("a <img src='x.png'/>b <i>c</i>"));
    assertEquals("plain", Utility.removeImageSpanObjects("plain"));
  }
}
