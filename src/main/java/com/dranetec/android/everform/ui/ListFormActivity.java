/*
 * Shows one list screen that switches, through the action bar spinner, between saved forms, unsent
 * notes and all notes. loadData shows a progress view and calls loadNotebooks. On its first
 * success, loadNotebooks caches a notebook guid-to-name map, and loadForms then queries the DAO
 * for the current mode and builds a FormAdapter with that map. Item taps, the per-item button and
 * long presses lead to note creation, the form detail or edit screens, or a delete confirmation.
 * Each item menu is a PopupMenu when an anchor view exists on Honeycomb or later, and an
 * AlertDialog item list otherwise. Confirmed deletes run a SQL DELETE and rebuild the list.
 */
package com.dranetec.android.everform.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dranetec.android.everform.R;
import com.dranetec.android.everform.dao.FormDao;
import com.dranetec.android.everform.dao.NoteDao;
import com.dranetec.android.everform.entity.EverFormNote;
import com.dranetec.android.everform.entity.Form;
import com.dranetec.android.everform.entity.WrappedNotebook;
import com.dranetec.android.everform.task.NotebookLoader;
import com.dranetec.android.everform.util.DbHelper;
import com.dranetec.android.everform.util.EvernoteHelper;
import com.dranetec.android.everform.util.FormEditorUtils;
import com.dranetec.android.everform.widget.FormAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ListFormActivity extends BaseActivity implements
        ActionBar.OnNavigationListener {

    /**
     * onActivityResult uses these codes to tell which screen returned; createForm and editForm
     * both use REQUEST_CODE_EDIT, so either one reloads the list on RESULT_OK.
     */
    private static final int REQUEST_CODE_EDIT = 1;
    private static final int REQUEST_CODE_SETTINGS = 2;
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    /**
     * Declared in spinner order; onNavigationItemSelected maps position 1 to UNSENT_NOTES, 2 to
     * ALL_NOTES and anything else to FORMS.
     */
    private enum ListMode {
        FORMS, UNSENT_NOTES, ALL_NOTES,
    }

    /**
     * Read by getForms to pick the data source and by loadForms to pick the click handlers and the
     * empty-list text.
     */
    private ListMode mMode;
    /**
     * Null until a NotebookLoader call returns a non-null list; once set it is reused for the life
     * of this activity instance, so later loads skip the loader.
     */
    private Map<String, String> mNotebookGuidNamesMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_form);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The positions of these spinner entries must match the switch in
        // onNavigationItemSelected.
        ArrayAdapter<CharSequence> listNavigationAdapter = ArrayAdapter
                .createFromResource(this, R.array.navigation_list_home,
                        R.layout.sherlock_spinner_item);
        listNavigationAdapter
                .setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        getSupportActionBar().setListNavigationCallbacks(
                listNavigationAdapter, this);

        // Starts in the same mode that position 0 selects, so a first navigation callback at
        // position 0 sees no change and does not reload.
        mMode = ListMode.FORMS;

        findViewById(R.id.button_create).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        createForm();
                    }

                });

        initAdMob();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so changes made on other screens show when
        // the user comes back.
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.activity_list_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case R.id.menu_item_create_form:
            createForm();
            break;

        case R.id.menu_item_settings:
            showSettings();
            break;

        default:
            // Returning false leaves unknown menu ids for other handlers.
            result = false;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings signals a reload with RESULT_LIST_SHOULD_BE_REFRESHED rather than RESULT_OK. Any
        // other settings result leaves the list as it is.
        if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK) {
            loadData();
        } else if (requestCode == REQUEST_CODE_SETTINGS
                && resultCode == SettingsActivity.RESULT_LIST_SHOULD_BE_REFRESHED) {
            loadData();
        }
    }

    private void createForm() {
        startActivityForResult(new Intent(this, EditFormActivity.class),
                REQUEST_CODE_EDIT);
    }

    private void showSettings() {
        startActivityForResult(new Intent(this, SettingsActivity.class),
                REQUEST_CODE_SETTINGS);
    }

    /**
     * Both note modes use NoteDao, with true for UNSENT_NOTES and false for ALL_NOTES; any other
     * mode reads saved forms from FormDao.
     */
    private List<Form> getForms() {
        List<Form> forms;

        switch (mMode) {
        case UNSENT_NOTES:
            forms = new NoteDao(this).find(true);
            break;

        case ALL_NOTES:
            forms = new NoteDao(this).find(false);
            break;

        default:
            forms = new FormDao(this).find();
            break;
        }

        return forms;
    }

    /**
     * The list and empty view stay hidden until loadForms finishes, and loadForms is the step that
     * hides the progress view again.
     */
    private void loadData() {
        findViewById(R.id.list).setVisibility(View.GONE);
        findViewById(R.id.noform).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        loadNotebooks();
    }

    /**
     * If the map is already cached, forms load at once; otherwise loading waits on the
     * asynchronous notebook fetch.
     */
    private void loadNotebooks() {
        if (mNotebookGuidNamesMap != null) {
            loadForms();
            return;
        }

        NotebookLoader notebookLoader = new NotebookLoader(this,
                new NotebookLoader.OnCompleteListener() {

                    @Override
                    public void onComplete(List<WrappedNotebook> result) {
                        // A null result leaves the map null and skips loadForms, so the next
                        // loadData, for example on the next resume, tries the loader again.
                        if (result != null) {
                            Map<String, String> guidNames = new HashMap<String, String>();
                            for (WrappedNotebook notebook : result) {
                                guidNames.put(notebook.getGuid(),
                                        notebook.getName());
                            }
                            mNotebookGuidNamesMap = guidNames;
                            loadForms();
                        }
                    }

                });
        notebookLoader.setForceUpdate(false);
        notebookLoader.execute((Void) null);
    }

    /**
     * Builds a new adapter on each call. It runs after the notebook map is ready, on a mode
     * change, and after a delete.
     */
    private void loadForms() {
        List<Form> forms = getForms();
        final ListView list = (ListView) findViewById(R.id.list);
        list.setClickable(true);

        final FormAdapter adapter = new FormAdapter(this,
                R.layout.item_form, forms, mNotebookGuidNamesMap);
        list.setAdapter(adapter);

        // Forms: a tap creates a note. The item's button opens the menu anchored to that button,
        // and a long press passes no anchor, so it always gets the dialog form of the menu.
        if (mMode == ListMode.FORMS) {
            adapter.setOnItemClickListener(new FormAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, final Form form) {
                    createNote(form);
                }
            });

            adapter.setOnItemPrefClickListener(new FormAdapter.OnItemPrefClickListener() {
                @Override
                public void onClick(View parent, View view, Form form) {
                    showItemMenu(form, view);
                }

            });

            adapter.setOnItemLongClickListener(new FormAdapter.OnItemLongClickListener() {
                @Override
                public boolean onLongClick(View view, final Form form) {
                    showItemMenu(form, null);
                    return true;
                }

            });
        } else {
            // Only unsent notes get a tap handler (editNote); in ALL_NOTES a tap does nothing. The
            // casts rely on NoteDao returning EverFormNote objects.
            if (mMode == ListMode.UNSENT_NOTES) {
                adapter.setOnItemClickListener(new FormAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(View view, final Form form) {
                        editNote((EverFormNote) form);
                    }
                });
            }

            adapter.setOnItemPrefClickListener(new FormAdapter.OnItemPrefClickListener() {
                @Override
                public void onClick(View parent, View view, Form form) {
                    showItemMenuForNote((EverFormNote) form, view);
                }
            });

            adapter.setOnItemLongClickListener(new FormAdapter.OnItemLongClickListener() {
                @Override
                public boolean onLongClick(View view, final Form form) {
                    showItemMenuForNote((EverFormNote) form, null);
                    return true;
                }

            });
        }

        findViewById(R.id.progress).setVisibility(View.GONE);

        // With no rows, forms mode shows the create button and msg_noform; the note modes hide the
        // button and show msg_nonote instead.
        if (forms.size() == 0) {
            findViewById(R.id.noform).setVisibility(View.VISIBLE);

            int button_create_visibility = View.VISIBLE;
            int noform_description_id = R.string.msg_noform;
            if (mMode != ListMode.FORMS) {
                button_create_visibility = View.GONE;
                noform_description_id = R.string.msg_nonote;
            }

            findViewById(R.id.button_create)
                    .setVisibility(button_create_visibility);
            ((TextView) findViewById(R.id.noform_description))
                    .setText(noform_description_id);
            findViewById(R.id.list).setVisibility(View.GONE);
        } else {
            findViewById(R.id.noform).setVisibility(View.GONE);
            findViewById(R.id.list).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the list only when the mode really changes, for example moving from position 0 to
     * 2. It calls loadForms directly, so no progress view appears, and the adapter gets whatever
     * notebook map is cached at that moment, which is null before the first successful load.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        ListMode oldMode = mMode;

        switch (itemPosition) {
        case 1:
            mMode = ListMode.UNSENT_NOTES;
            break;

        case 2:
            mMode = ListMode.ALL_NOTES;
            break;

        default:
            mMode = ListMode.FORMS;
            break;
        }

        if (oldMode != mMode) {
            loadForms();
        }

        return true;
    }

    /**
     * Adds a wrap-content banner AdView to the R.id.ad container and starts loading one ad request
     * that has a test device registered.
     */
    private void initAdMob() {
        AdView adView = new AdView(this, AdSize.BANNER, AD_UNIT_ID);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        adView.setLayoutParams(params);
        ((LinearLayout) findViewById(R.id.ad)).addView(adView);

        AdRequest request = new AdRequest();
        request.addTestDevice("YOUR_TEST_DEVICE_ID");
        adView.loadAd(request);
    }

    /**
     * PopupMenu needs API 11 and an anchor view. Long presses pass null, so they fall back to the
     * dialog on every API level.
     */
    private void showItemMenu(final Form form, View menuItemView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && menuItemView != null) {
            showItemMenuHoneycomb(form, menuItemView);
        } else {
            showItemMenuGingerbread(form);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showItemMenuHoneycomb(final Form form, View menuItemView) {
        PopupMenu popup = new PopupMenu(this, menuItemView);
        popup.getMenuInflater().inflate(R.menu.item_menu_form,
                popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                boolean result = true;

                switch (item.getItemId()) {
                case R.id.menu_item_create_note:
                    createNote(form);
                    break;

                case R.id.menu_item_edit:
                    editForm(form);
                    break;

                case R.id.menu_item_delete:
                    confirmDeleteForm(form);
                    break;

                case R.id.menu_item_show:
                    showForm(form);
                    break;

                default:
                    result = false;
                    break;
                }

                return result;
            }

        });
    }

    /**
     * The indexes depend on the order of R.array.dialog_items_list: 0 creates a note, 1 shows the
     * form, 2 edits it and 3 deletes it; any other index does nothing.
     */
    private void showItemMenuGingerbread(final Form form) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(form.title);
        builder.setItems(getResources().getStringArray(
                R.array.dialog_items_list), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    createNote(form);
                    break;

                case 1:
                    showForm(form);
                    break;

                case 2:
                    editForm(form);
                    break;

                case 3:
                    confirmDeleteForm(form);
                    break;
                }
            }
        });

        builder.show();
    }

    /**
     * Same choice as showItemMenu: the popup needs an anchor on Honeycomb or later, and the dialog
     * is used otherwise.
     */
    private void showItemMenuForNote(final EverFormNote form, View menuItemView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && menuItemView != null) {
            showItemMenuForNoteHoneycomb(form, menuItemView);
        } else {
            showItemMenuForNoteGingerbread(form);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showItemMenuForNoteHoneycomb(final EverFormNote form,
            View menuItemView) {
        PopupMenu popup = new PopupMenu(this, menuItemView);
        popup.getMenuInflater().inflate(R.menu.item_menu_form,
                popup.getMenu());
        popup.getMenu().removeItem(R.id.menu_item_create_note);
        popup.getMenu().removeItem(R.id.menu_item_show);

        if (form.uploaded) {
            popup.getMenu().removeItem(R.id.menu_item_edit);
        }

        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                boolean result = true;

                switch (item.getItemId()) {
                case R.id.menu_item_edit:
                    editNote(form);
                    break;

                case R.id.menu_item_delete:
                    confirmDeleteForm(form);
                    break;

                default:
                    result = false;
                    break;
                }

                return result;
            }

        });
    }

    /**
     * Picks one of two string arrays, and the index handling must match each array's order.
     * Uploaded notes have only index 0, which deletes; unsent notes have 0 to edit and 1 to
     * delete.
     */
    private void showItemMenuForNoteGingerbread(final EverFormNote form) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(form.title);

        int itemsId = form.uploaded ? R.array.dialog_items_list_sent_notes
                : R.array.dialog_items_list_unsent_notes;
        builder.setItems(getResources().getStringArray(itemsId),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (form.uploaded) {
                            if (which == 0) {
                                confirmDeleteForm(form);
                            }
                        } else {
                            if (which == 0) {
                                editNote(form);
                            } else if (which == 1) {
                                confirmDeleteForm(form);
                            }
                        }
                    }

                });

        builder.show();
    }

    /**
     * Chooses the path by login state: FormEditorUtils.createNote when logged in, and
     * createNoteByIntent when not.
     */
    private void createNote(Form form) {
        if (new EvernoteHelper(this).isLoggedIn()) {
            FormEditorUtils.createNote(this, form);
        } else {
            FormEditorUtils.createNoteByIntent(this, form);
        }
    }

    /**
     * Sends the form under the "form" extra, so Form must be Serializable or Parcelable for the
     * putExtra overload to accept it.
     */
    private void showForm(Form form) {
        Intent intent = new Intent(this, DetailFormActivity.class);
        intent.putExtra("form", form);
        startActivity(intent);
    }

    /**
     * Uses REQUEST_CODE_EDIT, so a RESULT_OK from the editor triggers loadData in
     * onActivityResult.
     */
    private void editForm(Form form) {
        Intent intent = new Intent(this, EditFormActivity.class);
        intent.putExtra("form", form);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    /**
     * Hands a saved note to the editor, which keeps its ID; a form from createNote makes a new note.
     */
    private void editNote(EverFormNote form) {
        createNote(form);
    }

    /**
     * The title is set only before Honeycomb. The message depends on the object's type and, for
     * notes, on the uploaded flag.
     */
    private void confirmDeleteForm(final Form form) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder.setTitle(R.string.dialog_title_confirm_delete);
        }

        if (form instanceof EverFormNote) {
            int message = ((EverFormNote) form).uploaded ? R.string.msg_confirm_delete_note_sent
                    : R.string.msg_confirm_delete_note_unsent;
            builder.setMessage(message);
        } else {
            builder.setMessage(R.string.msg_confirm_delete_form);
        }
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteForm(form);
                        loadForms();
                    }

                });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Picks the table from the runtime type: an EverFormNote with id 7 runs DELETE FROM notes
     * WHERE id = 7, and any other Form deletes from forms. The id is bound as a parameter, and the
     * statement and its own database handle are closed before the list is rebuilt.
     */
    private void deleteForm(final Form form) {
        String table = form instanceof EverFormNote ? "notes" : "forms";
        SQLiteDatabase db = new DbHelper(this).getWritableDatabase();
        SQLiteStatement statement = db.compileStatement("DELETE FROM " + table
                + " WHERE id = ?;");
        statement.bindLong(1, form.id);
        statement.execute();
        statement.close();
        db.close();

        loadForms();
    }

}
