package com.evvorix.stdlib;

import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every activity. It installs the library's {@link LayoutInflaterFactory}, so every
 * inflated TextView and Toolbar gets the fonts and strike-through set in its layout.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory must be set before super.onCreate, where AppCompat installs its own one. A
        // LayoutInflater takes only one factory; ours falls back to the AppCompat delegate for
        // every view it does not build itself.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new LayoutInflaterFactory(this));
        super.onCreate(savedInstanceState);
    }
}
