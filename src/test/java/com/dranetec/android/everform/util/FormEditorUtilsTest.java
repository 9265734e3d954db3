/*
 * Robolectric tests of FormEditorUtils. They check that expandEfTags replaces each placeholder
 * bracketed by U+3018 and U+3019 with the current time in the enclosed date pattern, drops a
 * placeholder whose pattern is invalid, and leaves plain text alone. They also check that
 * disableTags escapes markup characters to entities while keeping spans on their text, and that
 * enableTags reverses it.
 */
package com.dranetec.android.everform.util;

import static org.junit.Assert.assertEquals;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FormEditorUtilsTest {

    @Test
    public void placeholdersExpandToTheCurrentTimeAndBadPatternsToNothing() {
        // Formatting the current year the same way the placeholder yyyy is formatted keeps the
        // expected text correct in any year.
        String year = new SimpleDateFormat("yyyy").format(new Date());
        assertEquals("from " + year + " to " + year + "!",
                FormEditorUtils.expandEfTags("from \u3018yyyy\u3019 to \u3018yyyy\u3019!")
                        .toString());
        // Letters such as b and q are not SimpleDateFormat pattern letters, so the whole
        // placeholder, brackets included, expands to nothing.
        assertEquals("[]", FormEditorUtils.expandEfTags("[\u3018bad pattern q\u3019]").toString());
        assertEquals("no placeholder", FormEditorUtils.expandEfTags("no placeholder").toString());
    }

    @Test
    public void escapingRoundTripsAndDecodesAmpersandLast() {
        SpannableStringBuilder text = new SpannableStringBuilder("a<b>&\"c\"");
        StyleSpan span = new StyleSpan(0);
        // The span covers index 6 to 7, the c between the quotes.
        text.setSpan(span, 6, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder escaped = FormEditorUtils.disableTags(text);
        assertEquals("a&lt;b&gt;&amp;&quot;c&quot;", escaped.toString());
        // After escaping, the c sits at index 21, behind the 20 characters that a, &lt;, b, &gt;,
        // &amp; and &quot; now take, and the span must have moved there with it.
        assertEquals("c", escaped.subSequence(escaped.getSpanStart(span), escaped.getSpanEnd(span))
                .toString());
        assertEquals("a<b>&\"c\"", FormEditorUtils.enableTags(escaped).toString());
        // Decoding &amp; first would turn this into &lt; and then into <, so a single &lt; is left
        // only if &amp; is decoded last.
        assertEquals("&lt;", FormEditorUtils.enableTags(new SpannableStringBuilder("&amp;lt;"))
                .toString());
    }
}
