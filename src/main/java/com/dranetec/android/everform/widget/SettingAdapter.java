/*
 * Builds rows for a list of Setting entries using two layouts. A setting with a non-empty header
 * becomes a header row that shows only that text. Any other setting becomes an item row with a
 * title and an optional summary, and the row is disabled when the setting is not enabled.
 */
package com.dranetec.android.everform.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dranetec.android.everform.R;
import com.dranetec.android.everform.entity.Setting;

import java.util.List;

public final class SettingAdapter extends ArrayAdapter<Setting> {
    
    private LayoutInflater mInflater;

    public SettingAdapter(Context context, List<Setting> settings) {
        // Resource id 0 is passed because getView inflates its own layouts.
        super(context, 0, settings);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Starts as the recycled view, so an out-of-range position or a null setting returns it
        // unchanged.
        View retval = convertView;
        
        if (position < getCount()) {
            final Setting setting = getItem(position);
            if (setting != null) {
                if (TextUtils.isEmpty(setting.header)) {
                    // A new view is inflated on every call for a non-null setting; the recycled
                    // view is not reused.
                    retval = mInflater.inflate(R.layout.item_setting, null);
                    // Only the disable case is needed, because a freshly inflated view starts out
                    // enabled.
                    if (!setting.enabled) {
                        retval.setEnabled(false);
                    }
                    // title
                    final TextView title = (TextView) retval.findViewById(R.id.title);
                    title.setText(setting.title);
                    // summary
                    if (TextUtils.isEmpty(setting.summary)) {
                        // A null or empty summary is hidden with GONE, so it takes no space in the
                        // row.
                        retval.findViewById(R.id.summary).setVisibility(View.GONE);
                    } else {
                        // The summary is made visible again before its text is set.
                        retval.findViewById(R.id.summary).setVisibility(View.VISIBLE);
                        final TextView summary = (TextView) retval.findViewById(R.id.summary);
                        summary.setText(setting.summary);    
                    }
                } else {
                    // A non-empty header selects the header layout, and the title, summary and
                    // enabled fields are not used.
                    retval = mInflater.inflate(R.layout.item_setting_header, null);
                    final TextView header = (TextView) retval.findViewById(R.id.header);
                    header.setText(setting.header);
                }
            }
        }
        
        return retval;
    }

}
