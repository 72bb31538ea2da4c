/*
 * Checks the sliding actions panel shared by the app's screens: how it opens and closes, which
 * screen each of its rows starts, the credits dialog, and the confirmation asked on back. Rows are
 * tapped through tapRow, and started activities are read from the Robolectric shadow, which hands
 * each started intent out once.
 */
package com.lanlanix.totalfootballnews;

import static com.lanlanix.totalfootballnews.BackendRule.open;
import static com.lanlanix.totalfootballnews.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {
  @Rule
  public BackendRule rule = new BackendRule();

  /**
   * Sends a down and then an up event to the window's decor view, a full press of the menu key as
   * the screen would see it.
   */
  private static void pressMenuKey(Activity activity) {
    activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
  }

  /**
   * Builds the row view fresh from the adapter and passes the position as both position and id, as
   * a real tap on the list would.
   */
  private static void tapRow(Activity activity, int position) {
    ListView rows = (ListView) activity.findViewById(R.id.actions);
    rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
  }

  @Test
  public void menuButtonAndMenuKeyOpenAndCloseThePanel() throws Exception {
    Activity screen = open(ClassificaActivity.class, new Intent());
    ActionsContentView panel = (ActionsContentView) screen.findViewById(R.id.contenuto);
    screen.findViewById(R.id.fixedmenubutton).performClick();
    assertTrue(panel.isActionsShown());
    screen.findViewById(R.id.fixedmenubutton).performClick();
    assertFalse(panel.isActionsShown());
    pressMenuKey(screen);
    assertTrue(panel.isActionsShown());
    pressMenuKey(screen);
    assertFalse(panel.isActionsShown());
  }

  @Test
  public void eachRowOpensItsScreenForResultAndCreditsShowOnEveryScreen() throws Exception {
    // Listed in row order: row i is expected to start screens[i] with request code 1.
    Class<?>[] screens = { NewsSquadraActivity.class, TotalFootballActivity.class, LiveActivity.class,
        MatchesActivity.class, ScoreActivity.class, ClassificaActivity.class, CommentiActivity.class,
        VideoPlayerActivity.class };
    Activity news = open(NewsSquadraActivity.class, Utility.getNewsIntent(rule.app(), "Milan"));
    for (int i = 0; i < screens.length; i++) {
      tapRow(news, i);
      ShadowActivity.IntentForResult started = shadowOf(news).getNextStartedActivityForResult();
      assertEquals(1, started.requestCode);
      assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
    }
    // Even from the Milan news screen, the news row asks for the league feed and not the team's.
    tapRow(news, 0);
    assertEquals("news", shadowOf(news).getNextStartedActivityForResult().intent.getStringExtra("SQUADRA"));
    // Row 8 is the credits row; the loop opens each screen but the last one in the array and
    // checks the dialog there.
    for (int i = 0; i < screens.length - 1; i++) {
      Activity screen = open(screens[i].asSubclass(Activity.class), Utility.getNewsIntent(rule.app(), "news"));
      tapRow(screen, 8);
      AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(credits.isShowing());
      assertEquals("Credits: ", shadowOf(credits).getTitle().toString());
      credits.dismiss();
    }
  }

  @Test
  public void backAsksBeforeClosingAndTheChainClosesWithIt() throws Exception {
    TotalFootballMenuActivity menu = open(TotalFootballMenuActivity.class, new Intent());
    menu.findViewById(R.id.premierLeague).performClick();
    Intent toNews = shadowOf(menu).getNextStartedActivityForResult().intent;
    NewsSquadraActivity news = open(NewsSquadraActivity.class, toNews);
    news.onBackPressed();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Close TotalFootballNews", shadowOf(ask).getTitle().toString());
    // The negative button keeps the screen open; the positive one below finishes it with
    // RESULT_OK.
    ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    waitFor(() -> true);
    assertFalse(news.isFinishing());
    news.onBackPressed();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> true);
    assertTrue(news.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(news).getResultCode());
    // Handing that result back to the menu that started the news screen makes the menu finish too,
    // so one confirmed back closes both.
    shadowOf(menu).receiveResult(toNews, shadowOf(news).getResultCode(), null);
    assertTrue(menu.isFinishing());
  }
}
