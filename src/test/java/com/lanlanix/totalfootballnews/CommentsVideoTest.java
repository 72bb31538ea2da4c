/*
 * Robolectric tests of the comments and video screens, run against the backend that BackendRule
 * starts for each test. The comment tests treat an adapter on the list plus a null thread field as
 * the end of a load, then drive the form by clicks: the comment button shows and hides the fields,
 * and the send button posts and reloads. The video test checks that the screen hands the league's
 * video link to another activity.
 */
package com.lanlanix.totalfootballnews;

import static com.lanlanix.totalfootballnews.BackendRule.open;
import static com.lanlanix.totalfootballnews.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentsVideoTest {
  @Rule
  public BackendRule rule = new BackendRule();

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void aCommentSentWithBothFieldsIsStoredAndListed() throws Exception {
    final CommentiActivity comments = open(CommentiActivity.class, new Intent());
    final ListView list = (ListView) comments.findViewById(android.R.id.list);
    // The first load must finish before the count is read; the test expects no comment stored for
    // the league yet.
    waitFor(() -> list.getAdapter() != null && comments.thread == null);
    assertEquals(0, list.getAdapter().getCount());
    Button tweet = (Button) comments.findViewById(R.id.comment);
    EditText user = (EditText) comments.findViewById(R.id.username);
    EditText title = (EditText) comments.findViewById(R.id.title);
    View send = comments.findViewById(R.id.sendButton);
    tweet.performClick();
    assertEquals("Hide", tweet.getText().toString());
    assertEquals(View.VISIBLE, user.getVisibility());
    assertEquals(View.VISIBLE, send.getVisibility());
    user.setText("Marco");
    title.setText("Forza Milan");
    // Sending replaces the adapter after reloading, so waiting for a different adapter and a null
    // thread covers both the post and the reload.
    final ListAdapter before = list.getAdapter();
    send.performClick();
    waitFor(() -> list.getAdapter() != before && comments.thread == null);
    assertEquals(1, list.getAdapter().getCount());
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("Forza Milan", text(row, R.id.titolo));
    assertEquals("Marco", text(row, R.id.user));
    assertEquals("", user.getText().toString());
    assertEquals(View.GONE, title.getVisibility());
    assertEquals(View.GONE, send.getVisibility());
    // After a send the form is hidden; two more taps must end with the button reading Tweet and
    // the fields hidden.
    tweet.performClick();
    tweet.performClick();
    assertEquals("Tweet", tweet.getText().toString());
    assertEquals(View.GONE, user.getVisibility());
  }

  @Test
  public void aCommentWithAnEmptyFieldIsNotSent() throws Exception {
    final CommentiActivity comments = open(CommentiActivity.class, new Intent());
    // Once the first load has ended, a non-null thread after the click could only come from a
    // send.
    waitFor(() -> comments.thread == null);
    comments.findViewById(R.id.comment).performClick();
    ((EditText) comments.findViewById(R.id.username)).setText("Marco");
    comments.findViewById(R.id.sendButton).performClick();
    assertEquals("All field are required", ShadowToast.getTextOfLatestToast());
    assertNull(comments.thread);
  }

  @Test
  public void videoOpensTheLeaguesVideoInItsViewer() throws Exception {
    for (String league : new String[] { "ITA", "GER" }) {
      TotalFootballMenuActivity.campionato = league;
      final VideoPlayerActivity video = open(VideoPlayerActivity.class, new Intent());
      // The viewer is started only once the reply arrives, so the test waits for it; campionato is
      // set on each pass because every request reads it.
      waitFor(() -> shadowOf(video).peekNextStartedActivity() != null);
      Intent viewer = shadowOf(video).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, viewer.getAction());
      assertEquals(league.equals("ITA") ? "http://video.example/seriea/highlights.mp4"
          : "http://video.example/bundesliga/highlights.mp4", viewer.getDataString());
    }
  }
}
