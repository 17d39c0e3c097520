/*
 * Pairs an integer mode with the string resource id of its title; toString resolves that id
 * through the stored Context, so the text shown is the localized title rather than the number.
 */
package com.fennevo.app.model;

import android.content.Context;

public class RoundingMode {

  private Context mContext;
  private int mode;
  private int titleResId;

  public RoundingMode(Context context, int mode, int titleResId) {
    mContext = context;
    this.mode = mode;
    this.titleResId = titleResId;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public int getTitleResId() {
    return titleResId;
  }

  public void setTitleResId(int titleResId) {
    this.titleResId = titleResId;
  }

  @Override
  public String toString() {
    return mContext.getString(titleResId);
  }

}
