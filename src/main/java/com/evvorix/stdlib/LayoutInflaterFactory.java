/*
 * Inflater factory that creates views for an AppCompatActivity and applies custom fonts and
 * strikethrough from XML attributes. onCreateView builds four class names directly, lets the
 * activity and then its AppCompat delegate create the others, and reads the std_text_view typeface
 * and strikeThrough attributes for any resulting TextView. Fonts come from TypeFaceLoaderFactory
 * by name, and a null font leaves the view's own typeface. Toolbars become TypefaceToolbarV7,
 * which wraps each title in a span carrying the font named by std_action_bar_font.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DialogTitle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.evvorix.stdlib.typeface.TypeFaceLoaderFactory;

public class LayoutInflaterFactory implements android.support.v4.view.LayoutInflaterFactory {

    private static final String TAG = LayoutInflaterFactory.class.getSimpleName();

    private AppCompatActivity mAppCompatActivity;

    public LayoutInflaterFactory(AppCompatActivity appCompatActivity) {
        mAppCompatActivity = appCompatActivity;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View result = null;

        switch (name) {
            case "android.support.v7.widget.DialogTitle" : result = new DialogTitle(context, attrs); break;
            case "android.support.v7.widget.Toolbar" :
                // A theme attribute on the Toolbar tag is honoured by wrapping the context, so the
                // toolbar and its styled attributes resolve against that theme.
                TypedArray themeAttributes = context.obtainStyledAttributes(attrs, new int[]{R.attr.theme});
                int themeID = themeAttributes.getResourceId(0, 0);
                themeAttributes.recycle();
                if (themeID != 0) context = new ContextThemeWrapper(context, themeID);

                result = new TypefaceToolbarV7(context, attrs);
                break;
            case "android.support.v7.widget.SwitchCompat" : result = new SwitchCompat(context, attrs); break;
            case "com.evvorix.stdlib.HtmlTextView" : result = new HtmlTextView(context, attrs); break;
        }

        // Names not matched above fall through to the activity and then to the AppCompat delegate.
        // If both return null, LayoutInflater builds the view itself and the font handling below
        // does not apply.
        if (result == null) result = mAppCompatActivity.onCreateView(name, context, attrs);
        if (result == null) result = mAppCompatActivity.getDelegate().createView(parent, name, context, attrs);

        // Runs for every TextView subclass, buttons and edit texts included; a missing typeface
        // attribute passes null to loadFont.
        if (result instanceof TextView){
            TypedArray textViewOptions = context.obtainStyledAttributes(attrs, R.styleable.std_text_view);
            final String typeface = textViewOptions.getString(R.styleable.std_text_view_typeface);
            final boolean strikeThrough = textViewOptions.getBoolean(R.styleable.std_text_view_strikeThrough, false);
            textViewOptions.recycle();

            Typeface font = TypeFaceLoaderFactory.getInstance(context).loadFont(typeface);

            if (font != null) {
                ((TextView) result).setTypeface(font);
                if (result instanceof SwitchCompat) {
                    SwitchCompat ht = (SwitchCompat) result;
                    ht.setTypeface(font);
                }
            }
            // OR-ing in the flag keeps any paint flags already set on the view.
            if(strikeThrough){
                ((TextView) result).setPaintFlags(((TextView) result).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
        return result;
    }

    /**
     * Toolbar subclass that loads the {@link Typeface} associated with the {@link R.attr#std_action_bar_font} attribute
     */
    static class TypefaceToolbarV7 extends Toolbar {
        /**
         * Null when the named font cannot be loaded, in which case setTitle passes titles through
         * unchanged.
         */
        Typeface mTypeface;

        public TypefaceToolbarV7(Context context) {
            super(context);
            setTypeface(context, null);
        }

        public TypefaceToolbarV7(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTypeface(context, attrs);
        }

        public TypefaceToolbarV7(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTypeface(context, attrs);
        }


        /**
         * Non-zero ids are routed through the CharSequence overload so the font span is applied;
         * id 0 keeps Toolbar's own handling.
         */
        @Override
        public void setTitle(int resId) {
            if (resId == 0)
                super.setTitle(0);
            else
                setTitle(getResources().getText(resId));
        }

        @Override
        public void setTitle(CharSequence title) {

            // the custom typeface is not applied on api 17 and lower
            if (Build.VERSION.SDK_INT <= 17) {
                super.setTitle(title);
            } else {
                // Title
                if (title == null)
                    super.setTitle(null);
                else if (mTypeface == null)
                    super.setTitle(title);
                else {
                    // The span runs from 0 to the title length, so a five-character title gets the
                    // font on characters 0 to 4.
                    SpannableString titleSpannableString = new SpannableString(title);
                    titleSpannableString.setSpan(new CustomTypefaceSpan(null, mTypeface), 0, titleSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    super.setTitle(titleSpannableString);
                }
            }
        }

        /**
         * Called from every constructor. With null attrs, as in the context-only constructor,
         * obtainStyledAttributes reads only the theme, so the font name can still come from there.
         */
        protected void setTypeface(Context context, AttributeSet attrs) {
            TypedArray toolbarOptions = context.obtainStyledAttributes(attrs, new int[]{R.attr.std_action_bar_font});
            String typeface = toolbarOptions.getString(0);
            toolbarOptions.recycle();

            mTypeface = TypeFaceLoaderFactory.getInstance(context).loadFont(typeface);
        }
    }

}
