package com.lanlanix.totalfootballnews;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Side panel beside the screen's content: the actions list (R.layout.actions) on the left, shown
 * or hidden, and the content area that takes the rest of the width.
 */
public class ActionsContentView extends LinearLayout {

  private final View actions;
  private final FrameLayout content;

  public ActionsContentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    actions = LayoutInflater.from(context).inflate(R.layout.actions, this, false);
    actions.setVisibility(GONE);
    addView(actions);
    content = new FrameLayout(context);
    addView(content, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
  }

  /**
   * Inflates the screen's own layout into the content area.
   */
  public void setLayout(int layoutId) {
    LayoutInflater.from(getContext()).inflate(layoutId, content, true);
  }

  public boolean isActionsShown() {
    return actions.getVisibility() == VISIBLE;
  }

  public void showActions() {
    actions.setVisibility(VISIBLE);
  }

  public void showContent() {
    actions.setVisibility(GONE);
  }

  /**
   * May be called from any thread; the change is made on the UI thread.
   */
  public void toggleActions() {
    Runnable toggle = new Runnable() {
      public void run() {
        if (isActionsShown())
          showContent();
        else
          showActions();
      }
    };
    if (Looper.myLooper() == Looper.getMainLooper())
      toggle.run();
    else
      post(toggle);
  }
}
