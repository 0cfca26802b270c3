/*
 * Empty support-library Fragment subclass that adds no behaviour of its own.
 */
package com.evvorix.stdlib;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {}
