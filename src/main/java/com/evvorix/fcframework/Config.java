/*
 * A singleton that reads FC web addresses, versions, a newsletter platform key and a contact phone
 * number from string resources, all in the constructor. Each value has a getter named after its
 * field. getInstance builds the object on its first call with the Context given then, and returns
 * that same object on every later call. The values never change after construction.
 */
package com.evvorix.fcframework;

import android.content.Context;

public class Config extends com.evvorix.lastdlib.Config {

    /**
     * Set by the first getInstance call and never reset.
     */
    private static Config msInstance = null;

    private String FC_URL;
    private String FC_VERSION;

    private String FC_NEWSLETTER_PLATFORM;

    private String ASSORTMENT_URL;
    private String ASSORTMENT_VERSION;

    private String CONTACT_URL_EUROSPAREN;
    private String CONTACT_URL_ASSORTMENT;

    private String CONTACT_PHONE;

    public static Config getInstance(Context context) {
        if (msInstance == null) {
            msInstance = new Config(context);
        }
        return msInstance;
    }

    /**
     * The lastdlib base constructor runs first, then each field is read from R.string.
     */
    protected Config(Context context) {
        super(context);

        FC_URL = context.getString(R.string.FC_URL);
        FC_VERSION = context.getString(R.string.FC_VERSION);
        FC_NEWSLETTER_PLATFORM = context.getString(R.string.FC_NEWSLETTER_PLATFORM);

        ASSORTMENT_URL = context.getString(R.string.ASSORTMENT_URL);
        ASSORTMENT_VERSION = context.getString(R.string.ASSORTMENT_VERSION);

        CONTACT_URL_EUROSPAREN = context.getString(R.string.CONTACT_URL_EUROSPAREN);
        CONTACT_URL_ASSORTMENT = context.getString(R.string.CONTACT_URL_ASSORTMENT);

        CONTACT_PHONE = context.getString(R.string.CONTACT_PHONE);
    }

    public String FC_URL() {
        return FC_URL;
    }

    public String FC_VERSION() {
        return FC_VERSION;
    }

    public String ASSORTMENT_URL() {
        return ASSORTMENT_URL;
    }

    public String ASSORTMENT_VERSION() {
        return ASSORTMENT_VERSION;
    }

    public String CONTACT_URL_EUROSPAREN() {
        return CONTACT_URL_EUROSPAREN;
    }

    public String CONTACT_URL_ASSORTMENT() {
        return CONTACT_URL_ASSORTMENT;
    }

    public String CONTACT_PHONE() {
        return CONTACT_PHONE;
    }

    /**
     * CreateAccountFragment uses this value as a key in the private misc map, set to true only
     * when the opt-in box is checked.
     */
    public String FC_NEWSLETTER_PLAFORM() {
        return FC_NEWSLETTER_PLATFORM;
    }
}
