/*
 * Lets the user pick one notebook from a single-choice list and returns its guid and name as
 * result extras with RESULT_OK. A guid passed in the starting intent marks the matching row as
 * checked. Notebooks come from a NotebookLoader: the first load does not force an update and the
 * refresh item does, mLoading drops requests while one is running, and onDestroy cancels a loader
 * that has not completed. Slide animations play on entry and in finish.
 */
package com.dranetec.android.everform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dranetec.android.everform.R;
import com.dranetec.android.everform.entity.WrappedNotebook;
import com.dranetec.android.everform.task.NotebookLoader;

import java.util.ArrayList;
import java.util.List;

public final class ListNotebookActivity extends BaseActivity {

    /**
     * These keys work in both directions: the incoming guid preselects a row, and the outgoing
     * result carries the chosen guid and name.
     */
    public static final String EXTRA_SELECTED_NOTEBOOK_GUID = "selectedNotebookGuid";
    public static final String EXTRA_SELECTED_NOTEBOOK_NAME = "selectedNotebookName";

    /**
     * Set at the start of loadNotebooks and cleared at the end of the loader callback. A second
     * refresh tapped during a load is ignored.
     */
    private boolean mLoading;

    /**
     * Replaced on each load and kept so that stopRefreshingNotebook can cancel it.
     */
    private NotebookLoader mNotebookLoader;
    /**
     * Indexed like the list rows, because the click handler reads the chosen notebook by position.
     */
    private List<WrappedNotebook> mNotebooks;
    /**
     * Holds the guid preselected from the intent; a row click overwrites it just before returning.
     */
    private String mSelectedNotebookGuid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the reverse slide played in finish.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        setContentView(R.layout.activity_list_notebook);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        setDataFromSavedIntent(intent);
        loadNotebooks(false);
    }

    @Override
    protected void onDestroy() {
        stopRefreshingNotebook();
        super.onDestroy();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.activity_list_notebook, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        // Up finishes without calling setResult, so the caller receives RESULT_CANCELED.
        case android.R.id.home:
            finish();
            break;

        case R.id.menu_item_refresh:
            loadNotebooks(true);
            break;

        default:
            result = false;
        }

        return result;
    }

    /**
     * Overridden so that both exit paths that call finish here, up and a row click, play the
     * slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_from_left,
                R.anim.slide_to_right);
    }

    /**
     * A missing, null or empty guid leaves mSelectedNotebookGuid null, so no row is checked.
     */
    private void setDataFromSavedIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra(EXTRA_SELECTED_NOTEBOOK_GUID)) {
                String guid = intent.getStringExtra(EXTRA_SELECTED_NOTEBOOK_GUID);
                if (!TextUtils.isEmpty(guid)) {
                    mSelectedNotebookGuid = guid;
                }
            }
        }
    }

    /**
     * Hides the list and empty view and shows progress until the callback sets the final views.
     */
    private void loadNotebooks(boolean forceUpdate) {
        if (mLoading) {
            return;
        }

        mLoading = true;

        findViewById(R.id.list).setVisibility(View.GONE);
        findViewById(R.id.nonotebook).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        mNotebookLoader = new NotebookLoader(this,
                new NotebookLoader.OnCompleteListener() {

                    @Override
                    public void onComplete(List<WrappedNotebook> result) {
                        // On a null result the empty view is shown. mLoading is still cleared
                        // below, so the refresh item can try again.
                        if (result == null) {
                            findViewById(R.id.list).setVisibility(View.GONE);
                            findViewById(R.id.nonotebook).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.progress).setVisibility(
                                    View.GONE);
                        } else {
                            mNotebooks = result;

                            ArrayList<String> notebookNames = new ArrayList<String>();
                            // Stays -1 when nothing matches. If the selected guid equals the third
                            // notebook's guid, it becomes 2; if several match, the last one wins.
                            int checkedPosition = -1;
                            for (int i = 0; i < mNotebooks.size(); i++) {
                                WrappedNotebook notebook = mNotebooks.get(i);
                                notebookNames.add(notebook.getName());

                                if (!TextUtils.isEmpty(mSelectedNotebookGuid)
                                        && mSelectedNotebookGuid
                                                .equals(notebook.getGuid())) {
                                    checkedPosition = i;
                                }
                            }

                            ListView notebookList = (ListView) findViewById(R.id.list);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                    ListNotebookActivity.this,
                                    android.R.layout.simple_list_item_single_choice,
                                    notebookNames);
                            notebookList.setAdapter(adapter);
                            // Single-choice mode is what lets setItemChecked show the preselected
                            // row as checked.
                            notebookList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                            if (checkedPosition >= 0) {
                                notebookList.setItemChecked(checkedPosition,
                                        true);
                            }

                            notebookList
                                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                        @Override
                                        public void onItemClick(
                                                AdapterView<?> parent,
                                                View view, int position,
                                                long id) {
                                            // The position matches mNotebooks because
                                            // notebookNames was built in the same order.
                                            mSelectedNotebookGuid = mNotebooks
                                                    .get(position).getGuid();
                                            String notebookName = mNotebooks
                                                    .get(position).getName();

                                            Intent returnIntent = new Intent();
                                            returnIntent
                                                    .putExtra(
                                                            EXTRA_SELECTED_NOTEBOOK_GUID,
                                                            mSelectedNotebookGuid);
                                            returnIntent
                                                    .putExtra(
                                                            EXTRA_SELECTED_NOTEBOOK_NAME,
                                                            notebookName);
                                            setResult(RESULT_OK,
                                                    returnIntent);
                                            finish();
                                        }

                                    });

                            stopRefreshingNotebook();

                            findViewById(R.id.list).setVisibility(View.VISIBLE);
                            findViewById(R.id.nonotebook).setVisibility(
                                    View.GONE);
                            findViewById(R.id.progress).setVisibility(View.GONE);
                        }

                        mLoading = false;
                    }

                });

        mNotebookLoader.setForceUpdate(forceUpdate);
        mNotebookLoader.execute((Void) null);
    }

    private void stopRefreshingNotebook() {
        // Does nothing before the first load or once the loader reports that it has completed.
        if (mNotebookLoader != null && !mNotebookLoader.hasCompleted()) {
            mNotebookLoader.cancel(true);
        }
    }

}
