/*
 * Stand-in for the ad network's banner view, which is not rebuilt: an empty grey strip of a
 * banner's height that loads nothing.
 */
package com.google.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
  public AdView(Context context) {
    super(context);
    setBackgroundColor(0xFFEEEEEE);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int height = (int) (50 * getResources().getDisplayMetrics().density);
    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
  }
}
