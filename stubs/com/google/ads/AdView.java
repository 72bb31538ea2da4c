/*
 * Stand-in for the ad network's banner view, which is not rebuilt: an empty view that loads
 * nothing.
 */
package com.google.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
  public AdView(Context context) {
    super(context);
  }
}
