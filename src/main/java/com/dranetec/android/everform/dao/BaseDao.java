/*
 * Holds the Context that subclasses pass to DbHelper when opening the database through
 * getContext().
 */
package com.dranetec.android.everform.dao;

import android.content.Context;

public abstract class BaseDao {

  private Context mContext;

  public BaseDao(Context context) {
    mContext = context;
  }

  protected Context getContext() {
    return mContext;
  }
}
