package com.evvorix.fcframework;

import com.evvorix.loyaltyapp.LoyaltyAppApplication;
import com.evvorix.stdlib.typeface.TypefaceLoader;

/**
 * FC app application class.
 * Creates the app specific typeface loader and adds additional overridable package names.
 */
public class FcApplication extends LoyaltyAppApplication {

    /**
     * Supplies this app's own typeface loader in place of the parent's.
     */
    @Override
    public TypefaceLoader createTypefaceLoader() {
        return new TypeFaceLoaderImpl(this);
    }

    /**
     * A new array of the three framework packages is built on every call.
     */
    @Override
    public String[] getOverridablePackageNames() {
        return new String[]{"com.evvorix.stdlib", "com.evvorix.loyaltyapp", "com.evvorix.fcframework"};
    }
}
