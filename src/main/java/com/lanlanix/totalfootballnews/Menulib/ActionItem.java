package com.lanlanix.totalfootballnews.Menulib;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One row of a QuickAction: its icon, its title and what a tap on it does.
 */
public class ActionItem {
  String title;
  Drawable icon;
  View.OnClickListener listener;

  public void setTitle(String title) {
    this.title = title;
  }

  public void setIcon(Drawable icon) {
    this.icon = icon;
  }

  public void setOnClickListener(View.OnClickListener listener) {
    this.listener = listener;
  }
}
