package com.evvorix.stdlib;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

import java.util.Stack;

/**
 * Handles the tags that {@link Html#fromHtml} leaves to a tag handler: lists (ul, ol, li) and
 * strike-through (strike, del, s). Newer platforms draw ul and li themselves and only pass ol here;
 * the tags they handle never reach this class.
 */
public class HtmlTagHandler implements Html.TagHandler {

    /**
     * Indent per list level, in pixels.
     */
    private static final int INDENT = 20;
    private static final int BULLET_GAP = 10;

    /**
     * Open lists, innermost last: "ul" or "ol".
     */
    private final Stack<String> mLists = new Stack<>();
    /**
     * Next number for each open list; only used for "ol".
     */
    private final Stack<Integer> mListIndices = new Stack<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                mLists.push(tag.toLowerCase());
                mListIndices.push(1);
            } else if (!mLists.isEmpty()) {
                mLists.pop();
                mListIndices.pop();
            }
            ensureNewLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                ensureNewLine(output);
                start(output, new ListItem());
                // Items of a numbered list get their number as text, e.g. "2. ".
                if (!mLists.isEmpty() && mLists.peek().equals("ol")) {
                    int index = mListIndices.pop();
                    output.append(String.valueOf(index)).append(". ");
                    mListIndices.push(index + 1);
                }
            } else {
                ensureNewLine(output);
                int depth = Math.max(mLists.size(), 1);
                boolean bullet = mLists.isEmpty() || mLists.peek().equals("ul");
                // Nested items are indented one step per level; bullets draw in the last step.
                Object margin = new LeadingMarginSpan.Standard(INDENT * (bullet ? depth - 1 : depth));
                if (bullet) {
                    end(output, ListItem.class, margin, new BulletSpan(BULLET_GAP));
                } else {
                    end(output, ListItem.class, margin);
                }
            }
        } else if (tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("del") || tag.equalsIgnoreCase("s")) {
            if (opening) {
                start(output, new Strike());
            } else {
                end(output, Strike.class, new StrikethroughSpan());
            }
        }
    }

    /**
     * Marks the start of a tag with an empty span, found again when the tag closes.
     */
    private static void start(Editable output, Object mark) {
        int length = output.length();
        output.setSpan(mark, length, length, Spanned.SPAN_MARK_MARK);
    }

    /**
     * Replaces the latest mark of the given kind by the given spans, from the mark to the current
     * end of the text. Empty content gets no span.
     */
    private static void end(Editable output, Class<?> kind, Object... replaces) {
        Object mark = getLast(output, kind);
        if (mark == null) {
            return;
        }

        int start = output.getSpanStart(mark);
        int end = output.length();
        output.removeSpan(mark);

        if (start != end) {
            for (Object replace : replaces) {
                output.setSpan(replace, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static Object getLast(Editable output, Class<?> kind) {
        Object[] marks = output.getSpans(0, output.length(), kind);
        return marks.length == 0 ? null : marks[marks.length - 1];
    }

    /**
     * Starts a new line unless the text is empty or already ends with one.
     */
    private static void ensureNewLine(Editable output) {
        int length = output.length();
        if (length > 0 && output.charAt(length - 1) != '\n') {
            output.append('\n');
        }
    }

    private static class ListItem {}

    private static class Strike {}
}
