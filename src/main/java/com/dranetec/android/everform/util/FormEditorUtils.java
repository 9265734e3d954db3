package com.dranetec.android.everform.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;

import com.dranetec.android.everform.R;
import com.dranetec.android.everform.entity.Form;
import com.dranetec.android.everform.ui.CreateNoteActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormEditorUtils {

    public static SpannableStringBuilder disableTags(Editable e) {
        
        // Copies only the characters first; the spans are attached separately below at their
        // original offsets.
        SpannableStringBuilder s = new SpannableStringBuilder();
        for (int i = 0; i < e.length(); i++) {
            s.append(e.charAt(i));
        }

        // Spanを保存
        Object[] spans = e.getSpans(0, e.length(), Object.class);
        // The spans are attached before escaping, so each replace below moves their boundaries as
        // the text grows.
        for (Object span : spans) {
            int start = e.getSpanStart(span);
            int end = e.getSpanEnd(span);
            int flags = e.getSpanFlags(span);
            s.setSpan(span, start, end, flags);
        }

        // タグをエスケープ
        for (int i = 0; i < s.length(); i++) {
            // Only these four characters are escaped and the apostrophe is left as it is; for
            // example, a<b becomes a&lt;b.
            char c = s.charAt(i);
            CharSequence replacement = null;
            switch (c) {
                case '&':
                    replacement = "&amp;";
                    break;
                case '>':
                    replacement = "&gt;";
                    break;
                case '<':
                    replacement = "&lt;";
                    break;
                case '"':
                    replacement = "&quot;";
                    break;
            }
            if (replacement != null) {
                s.replace(i, i + 1, replacement);
                // Skips past the inserted entity so its '&' is not escaped again. For example, "<"
                // at index 3 becomes "&lt;" and scanning resumes at 7.
                i += replacement.length() - 1;
            }
        }
        return s;
    }

    /**
     * Reverses disableTags. &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    public static SpannableStringBuilder enableTags(SpannableStringBuilder input) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(input);
        
        spannable = replaceString(spannable, "&quot;", "\"");
        spannable = replaceString(spannable, "&lt;", "<");
        spannable = replaceString(spannable, "&gt;", ">");
        spannable = replaceString(spannable, "&amp;", "&");
        
        return spannable;
    }
    
    /**
     * Dates are expanded while the text is still escaped, so a marker's pattern still holds
     * entities such as &amp; when it is formatted.
     */
    public static SpannableStringBuilder expandEfTags(CharSequence input) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(input);
        
        spannable = expandDateTime(spannable);
        return enableTags(spannable);
    }

    public static  SpannableStringBuilder expandDateTime(SpannableStringBuilder input) {

        Pattern p = Pattern.compile("\u3018([^\u3019]*)\u3019");
        Matcher m = p.matcher(input);
        
        SpannableStringBuilder replaced = new SpannableStringBuilder();
        int idx = 0;
        // One Date is shared by every marker, so all markers in a call show the same instant.
        Date now = new Date();
        while (m.find()) {
            String format = m.group(1);
            String dateTimeString = "";
            // SimpleDateFormat uses the default locale, and an invalid pattern such as q throws
            // IllegalArgumentException; the marker then becomes an empty string.
            try {
                dateTimeString = new SimpleDateFormat(format).format(now);
            } catch (Exception e) {
            }
            replaced.append(input.subSequence(idx, m.start()));
            replaced.append(dateTimeString);
            idx = m.end();
        }
        // Copies the text after the last match; with no match, this copies the whole input.
        if (idx != input.length()) {
            replaced.append(input.subSequence(idx, input.length()));
        }

        return replaced;
    }

    /**
     * The pattern is compiled as a regex, not a literal; the entities passed by enableTags contain
     * no metacharacters. Matches are replaced left to right without overlap.
     */
    public static SpannableStringBuilder replaceString(
            SpannableStringBuilder input,
            String regex, CharSequence replacement) {

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);
        
        SpannableStringBuilder replaced = new SpannableStringBuilder();
        int idx = 0;
        while (m.find()) {
            replaced.append(input.subSequence(idx, m.start()));
            replaced.append(replacement);
            idx = m.end();
        }
        if (idx != input.length()) {
            replaced.append(input.subSequence(idx, input.length()));
        }
        
        return replaced;
    }
    
    /**
     * Intent.putExtra takes the form only as Parcelable or Serializable, so Form must remain one
     * of these for this to compile.
     */
    public static void createNote(Context context, Form form) {
        Intent intent = new Intent(context, CreateNoteActivity.class);
        intent.putExtra("form", form);
        context.startActivity(intent);
    }
    
    public static void createNoteByIntent(final Context context, Form form) {
        Intent intent = new Intent();
        // Setting the package limits ACTION_SEND to the Evernote app, so no chooser appears, and a
        // missing app raises ActivityNotFoundException.
        intent.setPackage("com.evernote");
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        
        String title = FormEditorUtils.expandEfTags(form.title).toString();
        intent.putExtra(Intent.EXTRA_TITLE, title);
        
        String content = FormEditorUtils.expandEfTags(form.content).toString();
        // Removes the ballot box characters U+2610 and U+2611 and keeps the text after them;
        // replaceAll reads each as a single literal character.
        content = content.replaceAll("\u2610", "");
        content = content.replaceAll("\u2611", "");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            promptDownloadingEvernote(context);
        }
    }

    /**
     * The download button opens the Evernote listing through a market: URI, and if no app handles
     * that URI the sorry dialog follows.
     */
    private static void promptDownloadingEvernote(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.dialog_title_download_evernote);
        builder.setMessage(R.string.msg_download_evernote);
        builder.setPositiveButton(R.string.label_button_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=com.evernote");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showSorryDialog(context);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    };

    /**
     * Last step of the fallback: an OK button with no listener just closes the dialog.
     */
    private static void showSorryDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.dialog_title_market_not_found);
        builder.setMessage(R.string.msg_market_not_found);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
}
