package com.dranetec.android.everform;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
