package com.evvorix.stdlib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method for {@link HtmlTextView}. A tap on a link is handed to the application's
 * {@link BaseApplication#HtmlTextViewLinkClicked}, which decides how to open it (for example after
 * asking the user), instead of opening the URL directly. Touches outside a link are not consumed.
 */
public class LocalLinkMovementMethod extends LinkMovementMethod {

    private static LocalLinkMovementMethod sInstance;

    public static LocalLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LocalLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Touch position relative to the text, including the view's padding and scroll.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);

            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    Selection.removeSelection(buffer);
                    onLinkClicked(widget, links[0]);
                } else {
                    // The link is highlighted while it is pressed.
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                }
                return true;
            }

            Selection.removeSelection(buffer);
        }

        return false;
    }

    /**
     * URL links go to the application; any other clickable span handles its own click.
     */
    protected void onLinkClicked(TextView widget, ClickableSpan link) {
        if (link instanceof URLSpan) {
            BaseApplication application = (BaseApplication) widget.getContext().getApplicationContext();
            application.HtmlTextViewLinkClicked(getActivityContext(widget.getContext()), (URLSpan) link);
        } else {
            link.onClick(widget);
        }
    }

    /**
     * The activity the view lives in, so the application can show a dialog on it. A view's context
     * may wrap the activity, e.g. in a ContextThemeWrapper; without an activity the view's own
     * context is returned.
     */
    private static Context getActivityContext(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return context;
    }
}
