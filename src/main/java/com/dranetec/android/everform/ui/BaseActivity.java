package com.dranetec.android.everform.ui;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Every screen of the app extends this, for ActionBarSherlock's action bar and menus.
 */
public abstract class BaseActivity extends SherlockActivity {
}
