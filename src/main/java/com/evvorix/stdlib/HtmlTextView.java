/*
 * TextView that shows an HTML string. It first strips a fixed set of tags, renders the rest with
 * Html.fromHtml and an HtmlTagHandler, and makes links respond through LocalLinkMovementMethod.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

import java.util.Arrays;

public class HtmlTextView extends AppCompatTextView {

    protected static final String[] DEFAULT_HTML_ATTRIBUTES =  { "p", "div", "b", "i", "strong", "em", "u", "tt", "dfn", "sub", "sup","blockquote", "cite", "big","small"};
    /**
     * Tags found in both arrays, here b and i, are kept; every other tag in the default list is
     * removed.
     */
    protected static final String[] SUPPORTED_HTML_ATTRIBUTES =  { "b", "i"};
    public static final String TAG = "HtmlTextView";

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context) {
        super(context);
    }

    public void setHtmlFromString(String html) {
        html = removeUnsupportedDefaultTags(html);
        this.setText(Html.fromHtml(html, null, new HtmlTagHandler()));
        setMovementMethod(LocalLinkMovementMethod.getInstance());
    }

    /**
     * Only the exact, attribute-free forms such as <p> and </p> are stripped, so <p class=x>
     * stays. Each tag string is used as a regex pattern. For example, "<p><b>Hi</b></p>" becomes
     * "<b>Hi</b>".
     */
    protected String removeUnsupportedDefaultTags(String html){

        for(String tag : DEFAULT_HTML_ATTRIBUTES){
            if(!Arrays.asList(SUPPORTED_HTML_ATTRIBUTES).contains(tag)){
                String start = "<" + tag + ">";
                html = html.replaceAll(start, "");
                String end = "</" + tag + ">";
                html = html.replaceAll(end, "");
            }
        }
        return html;
    }
}
