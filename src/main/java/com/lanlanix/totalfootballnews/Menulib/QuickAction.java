/*
 * Builds a focusable popup list that drops down below an anchor view: the constructor inflates
 * R.layout.popup and keeps its tracks container, each addActionItem appends one row there, and
 * show and dismiss open and close the window.
 */
package com.lanlanix.totalfootballnews.Menulib;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanlanix.totalfootballnews.R;

/**
 * Popup list shown below its anchor view, one row (icon and title) per action item.
 */
public class QuickAction {
  private final View anchor;
  private final PopupWindow window;
  private final ViewGroup tracks;
  private final LayoutInflater inflater;

  public QuickAction(View anchor) {
    this.anchor = anchor;
    inflater = LayoutInflater.from(anchor.getContext());
    View root = inflater.inflate(R.layout.popup, null);
    tracks = (ViewGroup) root.findViewById(R.id.tracks);
    window = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
  }

  public void addActionItem(ActionItem item) {
    // Inflated with tracks as parent so the row gets that container's layout params, but not
    // attached until the addView below.
    View row = inflater.inflate(R.layout.action_item, tracks, false);
    ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(item.icon);
    ((TextView) row.findViewById(R.id.title)).setText(item.title);
    // A tap runs only the item's listener; the popup stays open unless that listener dismisses it.
    row.setOnClickListener(item.listener);
    tracks.addView(row);
  }

  /**
   * Any style gives the framework's dialog animation.
   */
  public void setAnimStyle(int style) {
    window.setAnimationStyle(android.R.style.Animation_Dialog);
  }

  public void show() {
    window.showAsDropDown(anchor);
  }

  public void dismiss() {
    window.dismiss();
  }
}
