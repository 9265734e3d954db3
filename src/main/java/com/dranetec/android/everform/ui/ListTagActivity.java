/*
 * Lets the user pick tags for a form from a checkable list and hands the chosen names back to the
 * calling screen. Starting tags arrive as one comma-joined string extra, are split into a set, and
 * the rows whose names are in that set are checked once TagLoader delivers the tag list. The same
 * extra key carries the result back as a comma-joined string with RESULT_OK when the select
 * control is tapped. Back and the home button both go through a change check that asks before
 * dropping edits, and a load still running is cancelled when the activity is destroyed.
 */
package com.dranetec.android.everform.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evernote.edam.type.Tag;
import com.dranetec.android.everform.R;
import com.dranetec.android.everform.task.TagLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ListTagActivity extends BaseActivity {
    /**
     * Key used both for the starting tags in the launching intent and for the chosen tags in the
     * result intent.
     */
    public static final String EXTRA_SELECTED_TAGS = "selectedTags";
    /**
     * Joins tag names in both directions; setDataFromSavedIntent passes it to String.split, which
     * treats it as a regular expression, and a plain comma matches itself there.
     */
    public static final String TAG_DELIMITER = ",";
    /**
     * Names to check when the list first loads; being a set, a name given twice in the extra is
     * stored once.
     */
    private Set<String> mSelectedTags;
    /**
     * The raw starting string, kept as it arrived so selectionChanged can compare the current
     * picks against it.
     */
    private String mPassedTags;
    private List<Tag> mTags;
    /**
     * Set while a TagLoader is running so a refresh tap during a load does not start a second one;
     * cleared in both branches of the completion callback.
     */
    private boolean mLoading;
    private TagLoader mTagLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        setContentView(R.layout.activity_list_tag);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSelectedTags = new HashSet<>();
        Intent intent = getIntent();
        setDataFromSavedIntent(intent);
        // The first load does not force an update; only the refresh menu item does.
        loadTags(false);
    }

    @Override
    protected void onDestroy() {
        // Cancels a load that has not finished yet before the activity goes away.
        stopRefreshingTag();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.activity_list_tag, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; it goes through the same change check as the home button.
        showDiscardConfirmDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        boolean handled = true;

        switch (menu.getItemId()) {
            case android.R.id.home:
                showDiscardConfirmDialog();
                break;
            case R.id.menu_item_refresh:
                loadTags(true);
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void finish() {
        super.finish();
        // Reverse slide, mirroring the one set in onCreate, so every exit path that calls finish
        // leaves with the same animation.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void setDataFromSavedIntent(Intent intent) {
        // With no extra, or an empty one, the set stays empty and no row is checked. For example
        // "work,home" yields the set {work, home}.
        if (intent != null && intent.hasExtra(EXTRA_SELECTED_TAGS)) {
            mPassedTags = intent.getStringExtra(EXTRA_SELECTED_TAGS);
            if (!TextUtils.isEmpty(mPassedTags)) {
                String[] tags = mPassedTags.split(TAG_DELIMITER);
                for (String tag : tags) {
                    mSelectedTags.add(tag);
                }
            }
        }
    }

    private void loadTags(boolean forceUpdate) {
        // Hides the list and the no-tag message and shows only the progress view until the
        // callback picks one outcome.
        if (!mLoading) {
            mLoading = true;
            findViewById(R.id.list_area).setVisibility(View.GONE);
            findViewById(R.id.notag).setVisibility(View.GONE);
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            mTagLoader = new TagLoader(this, new TagLoader.OnCompleteListener() {
                @Override
                public void onComplete(List<Tag> result) {
                    // On a null result the no-tag view replaces the progress view and no adapter
                    // is set.
                    if (result == null) {
                        findViewById(R.id.list_area).setVisibility(View.GONE);
                        findViewById(R.id.notag).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress).setVisibility(View.GONE);
                    } else {
                        mTags = result;
                        ArrayList<String> tags = new ArrayList<>();

                        int i;
                        for (i = 0; i < mTags.size(); i++) {
                            Tag tag = mTags.get(i);
                            tags.add(tag.getName());
                        }


                        ListView list = (ListView) findViewById(R.id.list);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                ListTagActivity.this,
                                android.R.layout.simple_list_item_multiple_choice,
                                tags);
                        list.setAdapter(adapter);
                        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                        // Rows keep the order of mTags, so position i shows the name of
                        // mTags.get(i); a row is checked when that name is in mSelectedTags, e.g.
                        // names [home, work, misc] with selection {work} check only row 1.
                        for (i = 0; i < list.getCount(); i++) {
                            list.setItemChecked(i, mSelectedTags.contains(list.getItemAtPosition(i)));
                        }

                        // The select control is wired only after a successful load, so tapping it
                        // before then does nothing here.
                        findViewById(R.id.list_selected).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String tags = getSelectedTags();
                                Intent data = new Intent();
                                data.putExtra(
                                        EXTRA_SELECTED_TAGS,
                                        tags);
                                // RESULT_OK with the joined string; an empty selection sends an
                                // empty string rather than leaving the extra out.
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        });

                        stopRefreshingTag();
                        findViewById(R.id.list_area).setVisibility(View.VISIBLE);
                        findViewById(R.id.notag).setVisibility(View.GONE);
                        findViewById(R.id.progress).setVisibility(View.GONE);
                    }

                    mLoading = false;
                }
            });
            mTagLoader.setForceUpdate(forceUpdate);
            mTagLoader.execute((Void) null);
        }
    }

    private void stopRefreshingTag() {
        if (mTagLoader != null && !mTagLoader.hasCompleted()) {
            mTagLoader.cancel(true);
        }
    }

    /**
     * Builds the result by looping over indexes below the size of the checked-position array and,
     * for each index marked true, appending the name shown at that list position, with the
     * delimiter only between names. For example rows 0 and 1 checked, showing "home" and "work",
     * give "home,work"; nothing checked gives an empty string.
     */
    private String getSelectedTags() {
        ListView list = (ListView) findViewById(R.id.list);
        SparseBooleanArray positions = list.getCheckedItemPositions();
        String tags = "";

        for (int i = 0; i < positions.size(); i++) {
            if (positions.get(i)) {
                if (!TextUtils.isEmpty(tags)) {
                    tags += TAG_DELIMITER;
                }
                tags += list.getItemAtPosition(i);
            }
        }

        return tags;
    }

    /**
     * When selectionChanged reports a difference, asks before leaving: OK finishes without setting
     * a result, so the caller receives the default cancelled result, while Cancel only closes the
     * dialog. With no difference it finishes at once.
     */
    protected void showDiscardConfirmDialog() {
        if (selectionChanged()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The title is only set on versions before Honeycomb; newer ones show the message
            // alone.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                builder.setTitle(R.string.dialog_title_confirm_discarding_changes);
            }
            builder.setMessage(
                    R.string.msg_confirm_discarding_changes);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            finish();
        }
    }

    /**
     * Null and empty strings count the same, so starting empty and ending with nothing checked is
     * reported as unchanged.
     */
    private boolean selectionChanged() {
        // Check if anything has changed
        String currentTags = getSelectedTags();
        boolean changed;
        if (TextUtils.isEmpty(mPassedTags)) {
            if (!TextUtils.isEmpty(currentTags)) {
                changed = true;
            } else {
                changed = false;
            }
        } else {
            if (TextUtils.isEmpty(currentTags)) {
                changed = true;
            } else {
                // Both lists are sorted so that the order of tags does not matter.
                String[] currentTagsArray = currentTags.split(",");
                // Sorting both arrays makes order irrelevant: passed "work,home" and current
                // "home,work" both become [home, work] and compare equal. Duplicates are not
                // removed, so "a,a" and "a" still differ.
                Arrays.sort(currentTagsArray);
                String[] passedTagsArray = mPassedTags.split(",");
                Arrays.sort(passedTagsArray);
                if (!Arrays.toString(currentTagsArray).equals(Arrays.toString(passedTagsArray))) {
                    changed = true;
                } else {
                    changed = false;
                }
            }
        }

        return changed;
    }
}
