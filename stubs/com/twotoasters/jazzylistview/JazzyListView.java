/*
 * Stand-in for the JazzyListView library, which no package registry serves: a plain ListView that
 * keeps its transition effect; the scroll animations are not rebuilt.
 */
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class JazzyListView extends ListView {
  private int effect;

  public JazzyListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setTransitionEffect(int effect) {
    this.effect = effect;
  }
}
