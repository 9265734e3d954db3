/*
 * Binds each Form in the list to a row view, reusing the recycled view when one is passed in and
 * otherwise inflating the layout given to the constructor. Each row shows the title, the content
 * (in a font loaded from the app's assets), the update time and the notebook name, with
 * placeholder strings for missing values. The Form is stored as the row's tag, and the row's click
 * handlers read it back and pass it to whichever callbacks were registered through the three
 * setters. Listener fields are read only when a click happens, so setting or replacing them after
 * rows are built still takes effect.
 */
package com.dranetec.android.everform.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dranetec.android.everform.R;
import com.dranetec.android.everform.entity.Form;

import java.util.List;
import java.util.Map;

public final class FormAdapter extends ArrayAdapter<Form> {

    public interface OnItemClickListener {
        public void onClick(View view, Form form);
    }

    public interface OnItemPrefClickListener {
        /**
         * root is the nearest ancestor of the tapped button whose id is root, and button is the
         * view with id pref_btn_image found inside it.
         */
        public void onClick(View root, View button, Form form);
    }

    public interface OnItemLongClickListener {
        /**
         * The returned value becomes the row's long-click result, so true consumes the long press.
         */
        public boolean onLongClick(View view, Form form);
    }

    private LayoutInflater mInflater;
    /**
     * Layout resource inflated for every new row and also handed to ArrayAdapter.
     */
    private int mTextViewResourceId;
    /**
     * Maps a notebook GUID to its display name; a missing key or empty name shows the default
     * notebook label.
     */
    private Map<String, String> mNotebookGuidNamesMap;
    private OnItemPrefClickListener mPrefClickListener;
    private OnItemClickListener mClickListener;
    private OnItemLongClickListener mLongClickListener;

    public FormAdapter(Context context, int textViewResourceId,
            List<Form> forms, Map<String, String> notebookGuidNamesMap) {
        super(context, textViewResourceId, forms);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTextViewResourceId = textViewResourceId;
        mNotebookGuidNamesMap = notebookGuidNamesMap;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    public void setOnItemPrefClickListener(OnItemPrefClickListener listener) {
        mPrefClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mLongClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // Inflated with no parent, so only recycled views skip this step.
            view = mInflater.inflate(mTextViewResourceId, null);
        }

        // An out-of-range position or a null item leaves the view unbound and returns it as it is.
        if (position < getCount()) {
            final Form form = getItem(position);
            if (form != null) {
                String title = form.title;
                // A null or empty title shows the no_title string.
                if (TextUtils.isEmpty(title)) {
                    title = getContext().getString(R.string.no_title);
                }
                final TextView title_view = (TextView) view
                        .findViewById(R.id.title);
                title_view.setText(title);

                // The font is loaded from the asset file on every bind, even when the row is
                // recycled.
                final Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/checks3d.ttf");
                final TextView content_view = (TextView) view.findViewById(R.id.content);
                content_view.setTypeface(font);
                
                // A null or empty content shows the no_content string.
                String content = form.content;
                if (TextUtils.isEmpty(content)) {
                    content = getContext().getString(R.string.no_content);
                }
                content_view.setText(content);

                final TextView date = (TextView) view
                        .findViewById(R.id.updated_at);
                // updatedAt is shown exactly as stored, without formatting.
                date.setText(form.updatedAt);

                // The Form's notebook GUID is the lookup key into the name map.
                String name = mNotebookGuidNamesMap.get(form.notebookGuid);
                if (TextUtils.isEmpty(name)) {
                    name = getContext().getString(
                            R.string.label_default_notebook);
                }
                final TextView notebook_name = (TextView) view
                        .findViewById(R.id.notebookName);
                notebook_name.setText(name);

                // The click handlers read the Form back from this tag rather than from the local
                // variable.
                view.setTag(form);

                // プリファレンスボタン
                view.findViewById(R.id.btn_item_pref).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (mPrefClickListener != null) {
                                    // The loop climbs one parent at a time until it reaches the
                                    // view with id root; if it runs out of parents first, the
                                    // callback is not called.
                                    View root = (View) v.getParent();
                                    while (root != null
                                            && root.getId() != R.id.root) {
                                        root = (View) root.getParent();
                                    }
                                    if (root != null) {
                                        final View image = root
                                                .findViewById(R.id.pref_btn_image);
                                        // The Form comes from the root's tag at click time.
                                        final Form f = (Form) root.getTag();
                                        mPrefClickListener.onClick(root, image,
                                                f);
                                    }
                                }
                            }
                        });
                // フォーム内容ボタン
                final View root = view.findViewById(R.id.root);
                // New listeners are set on every bind and replace those from the row's earlier
                // position.
                root.setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                if (mClickListener != null) {
                                    // The Form is read from the clicked view's own tag.
                                    final Form f = (Form) view.getTag();
                                    mClickListener.onClick(view, f);
                                }
                            }
                        });
                root.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Stays false when no listener is set, so the long press is reported as
                        // not consumed.
                        boolean retval = false;
                        if (mLongClickListener != null) {
                            final Form f = (Form) v.getTag();
                            retval = mLongClickListener.onLongClick(v, f);
                        }
                        return retval;
                    }
                });
            }
        }

        return view;
    }

}
