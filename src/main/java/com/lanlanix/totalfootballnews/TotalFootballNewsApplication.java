/*
 * Application subclass whose only override, onTrimMemory, just passes the level to the base class.
 */
package com.lanlanix.totalfootballnews;

import android.app.Application;

public class TotalFootballNewsApplication extends Application{
  
  
  
  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
  }
}
