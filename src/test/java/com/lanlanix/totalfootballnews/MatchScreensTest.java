/*
 * Robolectric tests of the live list, single match, fixtures, results and table screens, each run
 * against the backend that BackendRule starts on a free port. Requests read the static
 * TotalFootballMenuActivity.campionato, so a test sets it before opening a screen. Replies reach
 * the views asynchronously, so helpers wait through waitFor, which idles the main looper, for an
 * adapter or a visibility change before reading rows. The live screen's refresh thread is reached
 * by reflection so its periodic fetch can be run on demand, and pointing Utility.server at port 1
 * makes requests fail.
 */
package com.lanlanix.totalfootballnews;

import static com.lanlanix.totalfootballnews.BackendRule.leaveAndReturn;
import static com.lanlanix.totalfootballnews.BackendRule.open;
import static com.lanlanix.totalfootballnews.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MatchScreensTest {
  @Rule
  public BackendRule rule = new BackendRule();

  /**
   * Waits until the screen has set an adapter, which these tests take as the first load delivered,
   * and returns that adapter.
   */
  private static ListAdapter loaded(final ListView list) throws Exception {
    waitFor(() -> list.getAdapter() != null);
    return list.getAdapter();
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /**
   * Opens the match screen for one infoUrl and waits until R.id.items turns visible, the sign used
   * here that the reply is on screen.
   */
  private static LiveMatchActivity openMatch(String infoUrl) throws Exception {
    final LiveMatchActivity match = open(LiveMatchActivity.class, new Intent().putExtra("REQUEST", infoUrl));
    waitFor(() -> match.findViewById(R.id.items).getVisibility() == View.VISIBLE);
    return match;
  }

  /**
   * Reads the private loadThread field of LiveActivity, then waits until that thread is in a timed
   * wait, its pause between fetches, before refetch drives it.
   */
  private static Thread refreshThread(LiveActivity live) throws Exception {
    Field thread = LiveActivity.class.getDeclaredField("loadThread");
    thread.setAccessible(true);
    final Thread refresh = (Thread) thread.get(live);
    waitFor(() -> refresh.getState() == Thread.State.TIMED_WAITING);
    return refresh;
  }

  /**
   * Runs the refresh thread's five-minutely fetch now, on this thread.
   */
  private static void refetch(Thread refresh) throws Exception {
    // notifyMessage(String) is private to MyThread, so reflection opens it; the refresh thread
    // object is only the receiver and keeps sleeping while the call runs here.
    Method fetch = LiveActivity.MyThread.class.getDeclaredMethod("notifyMessage", String.class);
    fetch.setAccessible(true);
    fetch.invoke(refresh, "test");
  }

  @Test
  public void liveListsTodaysMatchesOfEachLeagueAndRefetches() throws Exception {
    for (String league : new String[] { "ITA", "ENG" }) {
      TotalFootballMenuActivity.campionato = league;
      // The controller is kept so the screen can be paused, stopped and destroyed at the end of
      // each pass.
      ActivityController<LiveActivity> screen = Robolectric.buildActivity(LiveActivity.class, new Intent()).setup();
      LiveActivity live = screen.get();
      ListView list = (ListView) live.findViewById(R.id.list_live);
      ListAdapter adapter = loaded(list);
      assertEquals(2, adapter.getCount());
      View row = adapter.getView(1, null, list);
      if (league.equals("ITA")) {
        // Team names carry a trailing space; for ITA, row 1 shows the kick-off time in date and
        // the score in orario.
        assertEquals("Roma ", text(row, R.id.home));
        assertEquals("Milan ", text(row, R.id.transfer));
        assertEquals("20:45", text(row, R.id.date));
        assertEquals("1 - 0", text(row, R.id.orario));
      }
      // A row tap starts LiveMatchActivity for a result, passing the match path in REQUEST, which
      // begins with the league's query.
      row.performClick();
      ShadowActivity.IntentForResult started = shadowOf(live).getNextStartedActivityForResult();
      assertEquals(LiveMatchActivity.class.getName(), started.intent.getComponent().getClassName());
      assertTrue(started.intent.getStringExtra("REQUEST").startsWith("match?campionato=" + league));

      final Thread refresh = refreshThread(live);
      refetch(refresh);
      // The refetch ends in a new adapter set through the main looper, so the test waits for it
      // rather than reading at once.
      waitFor(() -> list.getAdapter() != adapter);
      assertEquals(2, list.getAdapter().getCount());
      // Destroying the screen must stop the refresh thread, so the pass waits for it to terminate
      // before the next league.
      screen.pause().stop().destroy();
      waitFor(() -> refresh.getState() == Thread.State.TERMINATED);
    }
  }

  @Test
  public void aRefreshLeavesTheShownRowsAloneUntilItHasNewOnes() throws Exception {
    LiveActivity live = open(LiveActivity.class, new Intent());
    final ListView list = (ListView) live.findViewById(R.id.list_live);
    final ListAdapter two = loaded(list);
    Thread refresh = refreshThread(live);
    // Changing league before refetch makes the next reply GER's single match; the old two-row
    // adapter must stay shown until the new one is set.
    TotalFootballMenuActivity.campionato = "GER";
    refetch(refresh);
    assertEquals(2, two.getCount());
    waitFor(() -> list.getAdapter() != two);
    final ListAdapter one = list.getAdapter();
    assertEquals(1, one.getCount());
    // Port 1 makes the fetch fail; the screen still sets an adapter, and it must keep the one row
    // it had.
    Utility.server = "http://localhost:1/";
    refetch(refresh);
    waitFor(() -> list.getAdapter() != one);
    assertEquals(1, list.getAdapter().getCount());
    // This screen is never destroyed, so the thread is interrupted directly.
    refresh.interrupt();
  }

  @Test
  public void liveWithoutMatchesSaysNoMatch() throws Exception {
    // The ESP reply has no match today, so the message view must read No match.
    TotalFootballMenuActivity.campionato = "ESP";
    final LiveActivity live = open(LiveActivity.class, new Intent());
    waitFor(() -> "No match".equals(text(live.getWindow().getDecorView(), R.id.message)));
  }

  @Test
  public void matchShowsHeaderLineUpsAndActions() throws Exception {
    // Match 0 is finished; its date is formatted in the GMT+01:00 default zone that BackendRule
    // sets.
    LiveMatchActivity match = openMatch("match?campionato=ITA&id=0");
    assertEquals("Serie A ", text(match.getWindow().getDecorView(), R.id.barra));
    assertEquals("Milan ", text(match.getWindow().getDecorView(), R.id.home));
    assertEquals("Inter ", text(match.getWindow().getDecorView(), R.id.transfer));
    assertEquals(" 2 - 1 ", text(match.getWindow().getDecorView(), R.id.score));
    assertEquals("Sun, 13 Sep 2026 20:45", text(match.getWindow().getDecorView(), R.id.orario));
    assertEquals("finished", text(match.getWindow().getDecorView(), R.id.time));
    ListView list = (ListView) match.findViewById(R.id.listaction);
    // The list starts with three line-up rows; row 2 gives each side's player and shirt number.
    assertEquals(3, list.getAdapter().getCount());
    View lineUp = list.getAdapter().getView(2, null, list);
    assertEquals("Leoni", text(lineUp, R.id.player_home));
    assertEquals("10", text(lineUp, R.id.player_home_icona));
    assertEquals("Marino", text(lineUp, R.id.player_away));
    assertEquals("9", text(lineUp, R.id.player_away_icona));

    // The formazione button switches the list to the five match actions, and a second tap switches
    // back to the three rows.
    match.findViewById(R.id.formazione).performClick();
    assertEquals(5, list.getAdapter().getCount());
    // Each action's icon sits on the side of the team it belongs to, so icons and sides are
    // checked in pairs; row 2 is an away booking for Greco at minute 41.
    int[] icons = { R.drawable.goal, R.drawable.goal, R.drawable.ammonizione, R.drawable.assist, R.drawable.goal };
    int[] sides = { R.id.player_home_icona, R.id.player_away_icona, R.id.player_away_icona, R.id.player_home_icona, R.id.player_home_icona };
    for (int i = 0; i < icons.length; i++) {
      View action = list.getAdapter().getView(i, null, list);
      assertEquals(icons[i], shadowOf(((ImageView) action.findViewById(sides[i])).getDrawable()).getCreatedFromResId());
    }
    assertEquals("Greco", text(list.getAdapter().getView(2, null, list), R.id.player_away));
    assertEquals("41", text(list.getAdapter().getView(2, null, list), R.id.time));
    match.findViewById(R.id.formazione).performClick();
    assertEquals(3, list.getAdapter().getCount());
  }

  @Test
  public void matchTimeTextAndActionIconsFollowTheReply() throws Exception {
    // The time field follows the match state: minute 67 in play, half-time, kick-off 20:45 for ITA
    // match 4, and minute 25 for ENG match 4.
    assertEquals("67", text(openMatch("match?campionato=ITA&id=3").getWindow().getDecorView(), R.id.time));
    LiveMatchActivity halfTime = openMatch("match?campionato=ITA&id=2");
    assertEquals("half-time", text(halfTime.getWindow().getDecorView(), R.id.time));
    halfTime.findViewById(R.id.formazione).performClick();
    ListView substitution = (ListView) halfTime.findViewById(R.id.listaction);
    assertEquals(R.drawable.out, shadowOf(((ImageView) substitution.getAdapter().getView(1, null, substitution).findViewById(R.id.player_home_icona)).getDrawable()).getCreatedFromResId());
    assertEquals("20:45", text(openMatch("match?campionato=ITA&id=4").getWindow().getDecorView(), R.id.time));
    assertEquals("25", text(openMatch("match?campionato=ENG&id=4").getWindow().getDecorView(), R.id.time));
    // An ESP match with no date leaves orario empty and shows 00:00 as time.
    View unscheduled = openMatch("match?campionato=ESP&id=4").getWindow().getDecorView();
    assertEquals("", text(unscheduled, R.id.orario));
    assertEquals("00:00", text(unscheduled, R.id.time));
    LiveMatchActivity match = openMatch("match?campionato=ITA&id=3");
    match.findViewById(R.id.formazione).performClick();
    ListView list = (ListView) match.findViewById(R.id.listaction);
    // Match 3's actions use the goal, doppia and in icons; match 1 shows autogoal and rosso on the
    // away side.
    int[] icons = { R.drawable.goal, R.drawable.doppia, R.drawable.in };
    int[] sides = { R.id.player_home_icona, R.id.player_away_icona, R.id.player_away_icona };
    for (int i = 0; i < icons.length; i++)
      assertEquals(icons[i], shadowOf(((ImageView) list.getAdapter().getView(i, null, list).findViewById(sides[i])).getDrawable()).getCreatedFromResId());
    match = openMatch("match?campionato=ITA&id=1");
    match.findViewById(R.id.formazione).performClick();
    list = (ListView) match.findViewById(R.id.listaction);
    assertEquals(R.drawable.autogoal, shadowOf(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.player_away_icona)).getDrawable()).getCreatedFromResId());
    assertEquals(R.drawable.rosso, shadowOf(((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.player_away_icona)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void aMatchThatCantBeReadSaysOoopsAndYesCloses() throws Exception {
    // NONE is a league the backend can't answer for; the screen opens an alert titled ooops!!!!
    // and its positive button finishes the activity.
    final LiveMatchActivity match = open(LiveMatchActivity.class, new Intent().putExtra("REQUEST", "match?campionato=NONE&id=0"));
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog oops = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("ooops!!!!", shadowOf(oops).getTitle().toString());
    oops.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> match.isFinishing());
  }

  @Test
  public void fixturesShowDatesHighlightTheTeamAndOpenTheMatch() throws Exception {
    for (String league : new String[] { "ITA", "ENG" }) {
      TotalFootballMenuActivity.campionato = league;
      // The squadra extra names the team to highlight: in ENG only row 1 is tinted 0x60007B00 and
      // the other row stays white.
      MatchesActivity matches = open(MatchesActivity.class, new Intent().putExtra("squadra", "Chelsea"));
      ListView list = (ListView) matches.findViewById(android.R.id.list);
      ListAdapter adapter = loaded(list);
      assertEquals(2, adapter.getCount());
      View first = adapter.getView(0, null, list), second = adapter.getView(1, null, list);
      if (league.equals("ITA")) {
        // ITA row 0 shows date and time with - in orario, while row 1 shows the date alone.
        assertEquals("Sun, 04 Oct 20:45", text(first, R.id.date));
        assertEquals("Mon, 05 Oct", text(second, R.id.date));
        assertEquals("-", text(first, R.id.orario));
        assertEquals(Color.WHITE, ((ColorDrawable) second.getBackground()).getColor());
      } else {
        assertEquals(Color.WHITE, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(0x60007B00, ((ColorDrawable) second.getBackground()).getColor());
      }
      // Tapping a row starts LiveMatchActivity with that fixture's match path in REQUEST.
      list.performItemClick(first, 0, 0);
      Intent started = shadowOf(matches).getNextStartedActivity();
      assertEquals(LiveMatchActivity.class.getName(), started.getComponent().getClassName());
      assertEquals(league.equals("ITA") ? "match?campionato=ITA&id=4" : "match?campionato=ENG&id=5", started.getStringExtra("REQUEST"));
    }
    // In ESP the third fixture has no date, and its date field stays empty.
    TotalFootballMenuActivity.campionato = "ESP";
    ListView list = (ListView) open(MatchesActivity.class, new Intent()).findViewById(android.R.id.list);
    assertEquals("", text(loaded(list).getView(2, null, list), R.id.date));
  }

  @Test
  public void resultsStepThroughMatchdaysWithinTheLeaguesBounds() throws Exception {
    // The screen opens on Matchday 2 for ITA, and the header text serves as the sign that the
    // reply is shown.
    ScoreActivity score = open(ScoreActivity.class, new Intent());
    final ListView list = (ListView) score.findViewById(R.id.scoreLayout);
    final TextView day = (TextView) score.findViewById(R.id.giornataNumber);
    waitFor(() -> day.getText().toString().equals("Matchday 2"));
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("Inter ", text(row, R.id.home));
    assertEquals("0 - 2", text(row, R.id.result));
    assertEquals("Sun, 20 Sep 2026", text(row, R.id.data));
    list.performItemClick(row, 0, 0);
    assertEquals("match?campionato=ITA&id=2", shadowOf(score).getNextStartedActivity().getStringExtra("REQUEST"));
    score.findViewById(R.id.prevMatch).performClick();
    waitFor(() -> day.getText().toString().equals("Matchday 1"));
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Milan ", text(list.getAdapter().getView(0, null, list), R.id.home));
    // Previous from Matchday 1 starts no load, so dataLoad stays null right after the click.
    score.findViewById(R.id.prevMatch).performClick();
    assertEquals(null, score.dataLoad);

    for (String league : new String[] { "ENG", "ITA2" }) {
      TotalFootballMenuActivity.campionato = league;
      score = open(ScoreActivity.class, new Intent());
      final TextView last = (TextView) score.findViewById(R.id.giornataNumber);
      waitFor(() -> last.getText().length() > 0);
      final ScoreActivity screen = score;
      // 45 Next taps exceed both seasons; each waits for dataLoad to clear, and the header must
      // stop at the last matchday, 38 for ENG and 42 for ITA2.
      for (int i = 0; i < 45; i++) {
        screen.findViewById(R.id.nextMatch).performClick();
        waitFor(() -> screen.dataLoad == null);
      }
      assertEquals(league.equals("ENG") ? "Matchday 38" : "Matchday 42", last.getText().toString());
    }
  }

  @Test
  public void tableShowsTheComputedStandingsTintedPerLeague() throws Exception {
    // The ITA table has six rows; row 0 is Milan in first place with 3 points, one played, one
    // won, goalS 1 and goalF 2.
    ClassificaActivity table = open(ClassificaActivity.class, new Intent());
    ListView list = (ListView) table.findViewById(android.R.id.list);
    ListAdapter adapter = loaded(list);
    assertEquals(6, adapter.getCount());
    View first = adapter.getView(0, null, list);
    String[] ids = { "1\t", "Milan ", "3", "1", "1", "0", "0", "1", "2" };
    int[] views = { R.id.posizione, R.id.squadra_name, R.id.squadra_punti, R.id.squadra_giocate, R.id.squadra_vinte,
        R.id.squadra_nulle, R.id.squadra_perse, R.id.squadra_goalS, R.id.squadra_goalF };
    for (int i = 0; i < ids.length; i++)
      assertEquals(ids[i], text(first, views[i]));
    // ITA tints by position: row 1 0x90007B00, rows 2 and 3 0x40007B00, rows 4 to 6 0x300068B5.
    int[] ita = { 0x90007B00, 0x40007B00, 0x40007B00, 0x300068B5, 0x300068B5, 0x300068B5 };
    for (int i = 0; i < ita.length; i++)
      assertEquals(ita[i], ((ColorDrawable) adapter.getView(i, null, list).getBackground()).getColor());

    TotalFootballMenuActivity.campionato = "ENG";
    table = open(ClassificaActivity.class, new Intent());
    list = (ListView) table.findViewById(android.R.id.list);
    adapter = loaded(list);
    assertEquals("Liverpool ", text(adapter.getView(0, null, list), R.id.squadra_name));
    assertEquals(Color.WHITE, ((ColorDrawable) adapter.getView(5, null, list).getBackground()).getColor());

    TotalFootballMenuActivity.campionato = "ITA2";
    table = open(ClassificaActivity.class, new Intent());
    list = (ListView) table.findViewById(android.R.id.list);
    adapter = loaded(list);
    assertEquals(22, adapter.getCount());
    // ITA2 has 22 rows; the checked positions cover each tint band, from 0x40007B00 at 2 through
    // white mid-table to 0x60B58400 from 20 to 22.
    int[] positions = { 2, 3, 7, 17, 18, 19, 20, 21, 22 };
    int[] ita2 = { 0x40007B00, 0x300068B5, Color.WHITE, Color.WHITE, 0x30B58400, 0x30B58400, 0x60B58400, 0x60B58400, 0x60B58400 };
    for (int i = 0; i < positions.length; i++)
      assertEquals("row " + positions[i], ita2[i], ((ColorDrawable) adapter.getView(positions[i] - 1, null, list).getBackground()).getColor());
  }

  @Test
  public void aScreenLeftWhileLoadingShowsItsDataOnReturn() throws Exception {
    // leaveAndReturn pauses, stops and restarts each screen before the main looper runs, so every
    // first load delivers after the return and the list must still fill.
    Intent news = Utility.getNewsIntent(rule.app(), "news");
    Intent match = new Intent().putExtra("REQUEST", "match?campionato=ITA&id=0");
    Object[][] screens = { { LiveActivity.class, new Intent(), R.id.list_live }, { LiveMatchActivity.class, match, R.id.listaction },
        { MatchesActivity.class, new Intent(), android.R.id.list }, { ScoreActivity.class, new Intent(), R.id.scoreLayout },
        { ClassificaActivity.class, new Intent(), android.R.id.list }, { NewsSquadraActivity.class, news, R.id.list_news },
        { TotalFootballActivity.class, new Intent(), R.id.arrayList } };
    for (Object[] screen : screens) {
      ListView list = (ListView) leaveAndReturn((Class<? extends Activity>) screen[0], (Intent) screen[1]).findViewById((Integer) screen[2]);
      assertTrue(screen[0].toString(), loaded(list).getCount() > 0);
    }
  }

  @Test
  public void withoutTheBackendEachScreenShowsNoRowsAndVideoOpensNothing() throws Exception {
    // With every request failing, each list must still get an adapter, holding no rows.
    Utility.server = "http://localhost:1/";
    Object[][] screens = { { ClassificaActivity.class, android.R.id.list }, { MatchesActivity.class, android.R.id.list },
        { TotalFootballActivity.class, R.id.arrayList }, { CommentiActivity.class, android.R.id.list } };
    for (Object[] screen : screens) {
      ListView list = (ListView) open((Class<? extends Activity>) screen[0], new Intent()).findViewById((Integer) screen[1]);
      assertEquals(screen[0].toString(), 0, loaded(list).getCount());
    }
    final VideoPlayerActivity video = open(VideoPlayerActivity.class, new Intent());
    // The video task must run to FINISHED without being cancelled, and no viewer may be started.
    waitFor(() -> video.dataLoad.getStatus() == AsyncTask.Status.FINISHED);
    assertFalse(video.dataLoad.isCancelled());
    assertEquals(null, shadowOf(video).getNextStartedActivity());
  }
}
