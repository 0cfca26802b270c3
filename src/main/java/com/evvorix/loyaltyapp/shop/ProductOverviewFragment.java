/*
 * Declares an empty fragment type adding nothing to BaseFragment.
 */
package com.evvorix.loyaltyapp.shop;

import com.evvorix.stdlib.BaseFragment;

public class ProductOverviewFragment extends BaseFragment {
}
