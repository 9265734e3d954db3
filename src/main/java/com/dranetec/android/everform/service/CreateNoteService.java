/*
 * Uploads a note in the background through EvernoteHelper and records the outcome locally. The
 * caller puts the note and its matching EverFormNote in the intent. onHandleIntent runs on the
 * service's worker thread and creates the note. On success it marks the form's row as uploaded and
 * shows a toast through the handler made in onCreate. On failure it posts a notification whose tap
 * reopens CreateNoteActivity with the same form, so the user can try again.
 */
package com.dranetec.android.everform.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.evernote.edam.type.Note;
import com.dranetec.android.everform.R;
import com.dranetec.android.everform.entity.EverFormNote;
import com.dranetec.android.everform.ui.CreateNoteActivity;
import com.dranetec.android.everform.util.DbHelper;
import com.dranetec.android.everform.util.EvernoteHelper;

public class CreateNoteService extends IntentService {

    public static final String CREATE_NOTE_ACTION = "com.dranetec.android.everform.CREATE_NOTE";
    public static final String EXTRA_NOTE = "note";
    public static final String EXTRA_FORM = "form";

    private static final String TAG = "CreateNoteService";

    /**
     * Created in onCreate, which runs on the main thread, so posted runnables run there; the toast
     * needs this because onHandleIntent runs on a worker thread.
     */
    private Handler mHandler;

    public CreateNoteService() {
        super("CreateNoteService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Note note = (Note) intent.getSerializableExtra(EXTRA_NOTE);
        EverFormNote form = intent.getParcelableExtra(EXTRA_FORM);

        EvernoteHelper helper = new EvernoteHelper(this);
        final Note createdNote = helper.createNote(note);
        // A null result counts as failure; the database is not touched, so the row stays not
        // uploaded.
        if (createdNote == null) {
            Intent i = new Intent(this, CreateNoteActivity.class);
            i.putExtra(EXTRA_FORM, form);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so the notification reopens the most recent failed form.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(getText(R.string.msg_create_note_failed))
                    .setContentTitle(getText(R.string.msg_create_note_failed))
                    .setContentText(getText(R.string.msg_create_note_failed_detail))
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // With the fixed id 1, a new failure replaces the earlier failure notification instead
            // of adding another.
            notificationManager.notify(1, builder.build());

        } else {
            updateNote(form);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CreateNoteService.this,
                            R.string.msg_create_note_finished, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sets uploaded to 1 and uploaded_at to SQLite's current local time on the row whose id equals
     * the form's id; if no row matches, nothing changes.
     */
    private void updateNote(EverFormNote note) {
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        try {
            db = new DbHelper(this).getWritableDatabase();

            StringBuilder query = new StringBuilder();
            query.append("UPDATE notes ");
            query.append("SET ");
            query.append("uploaded_at = DATETIME('now', 'localtime'), ");
            query.append("uploaded = 1 ");
            query.append("WHERE id = ?;");
            statement = db.compileStatement(query.toString());

            int i = 1;
            statement.bindLong(i++, note.id);
            statement.execute();

        } finally {
            if (statement != null) {
                statement.close();
            }
            db.close();
        }
    }

}
