/*
 * Builds two lists of menu items, a main menu and a header menu, from the XML resource
 * R.xml.menu_config, and keeps them in one lazily created instance. The constructor parses that
 * same resource twice: once looking for a "menu" element and once for a "header" element.
 * parseConfig walks the whole document, parseMenu walks the children of the matching element, and
 * parseMenuItem fills one MenuItem from its child elements and appends it to the list chosen by
 * the config name. Item titles are resolved as string resource names. Parse errors are printed and
 * leave whatever items were read before the failure.
 */
package com.evvorix.stdlib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParserException;

public class ConfigParser {

    private static final String HEADER = "header" ;
    private static final String MENU = "menu" ;
    public static final String TAG = "Config";
    private final Properties mProperties;
    private ArrayList<MenuItem> mMenu;
    private ArrayList<MenuItem> mHeaderMenu;
    /**
     * Created on the first getIntance call and never reset, so later calls ignore their Activity
     * argument and get lists built from the first Activity's resources.
     */
    private static ConfigParser msInstance = null;

    public static ConfigParser getIntance(Activity context){
        if (msInstance == null)
            msInstance = new ConfigParser(context);
        return msInstance;
    }

    public String getProperty(String propertyName) {
        return mProperties.getProperty(propertyName);
    }

    /**
     * Both getters return the live lists, so a change made by one caller shows up for every later
     * caller.
     */
    public ArrayList<MenuItem> getMenu() { return mMenu; }
    public ArrayList<MenuItem> getHeaderMenu() { return mHeaderMenu; }

    private ConfigParser(Activity context) {
        mProperties = new Properties();
        mMenu = new ArrayList<>();
        mHeaderMenu = new ArrayList<>();
        parseConfig(context, MENU);
        parseConfig(context, HEADER);
    }

    /**
     * eventType starts at -1, so the first pass only calls next() to reach the first event. Each
     * START_TAG whose name equals config hands the parser to parseMenu, which returns at that
     * element's end tag, and the outer loop then carries on to END_DOCUMENT.
     */
    private void parseConfig(Activity context, String config ){
        XmlResourceParser xpp = null;
        try {
            xpp = context.getResources().getXml(R.xml.menu_config);
            int eventType = -1;

            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType != XmlResourceParser.START_DOCUMENT) {
                    switch (eventType) {
                        case XmlResourceParser.START_TAG:
                            String tag = xpp.getName();

                            Log.d(TAG, "Config Parsing tag" + xpp.getName());
                            // Matching is by exact tag name, so a document with two "menu"
                            // elements appends the items of both.
                            if (tag.equals(config))
                                parseMenu(context, xpp, config);
                            break;
                    }
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the parser whether parsing finished or failed.
            if (xpp != null)
                xpp.close();
        }
    }

    /**
     * Stops at the first END_TAG it meets. That is the config element's own end tag, because
     * parseMenuItem consumes each item through its closing tag, so children are expected to be
     * item elements.
     */
    private void parseMenu(Context context, XmlResourceParser xpp, String config) throws XmlPullParserException, IOException {
        int eventType = -1;
        while (eventType != XmlResourceParser.END_TAG){
            if (eventType == XmlResourceParser.START_TAG){
                if (xpp.getName().equals("item"))
                    parseMenuItem(context, xpp, config);
            }
            eventType = xpp.next();
        }
    }

    /**
     * Each child element of an item is read from its start tag to its end tag, and any TEXT event
     * inside sets the field named by that tag; the do-while then stops at the item's own END_TAG.
     * clickable defaults to true and stays true only for text "true" in any case or "1", so "yes"
     * gives false. Unknown tags are ignored and missing ones leave their field null.
     */
    private void parseMenuItem(Context context, XmlResourceParser xpp, String config) throws XmlPullParserException, IOException {
        MenuItem item = new MenuItem();
        item.clickable = true;
        int eventType = -1;

        do {
            if (eventType == XmlResourceParser.START_TAG) {
                String tag = xpp.getName();
                // read the text of this child element up to its end tag
                for (; eventType != XmlResourceParser.END_TAG; eventType = xpp.next()) {
                    if (eventType == XmlResourceParser.TEXT) {
                        if (tag.equals("id"))
                            item.id = xpp.getText();
                        else if (tag.equals("title"))
                            item.title = getStringResourceByName(context, xpp.getText());
                        else if (tag.equals("style"))
                            item.style = xpp.getText();
                        else if (tag.equals("visibility"))
                            item.visibility = xpp.getText();
                        else if (tag.equals("clickable"))
                            item.clickable = xpp.getText().equalsIgnoreCase("true") || xpp.getText().equals("1");
                    }
                }
            }
            eventType = xpp.next();
        } while (eventType != XmlResourceParser.END_TAG);
        // The item goes to the list named by config; any other config name parses the item but
        // keeps it in neither list.
        if (config.equals("menu"))
            mMenu.add(item);
        if (config.equals("header"))
            mHeaderMenu.add(item);

    }

    /**
     * Treats the XML text as a string resource name in the app package. For example, "menu_home"
     * becomes the text of R.string.menu_home if that exists; otherwise getIdentifier returns 0, an
     * error is logged and the raw key is returned as the title.
     */
    private String getStringResourceByName(Context context, String key){
        String string = key;
        Resources resources = context.getResources();

        int resId = resources.getIdentifier(string, "string", context.getPackageName());

        if(0 == resId) {
            Log.e(TAG, "string: " + string + " not found");
        } else {
            string = context.getString(resId);
        }
        return string;
    }

    /**
     * Inner, non-static class, so each item holds a reference to its ConfigParser; parseMenuItem
     * fills the public fields directly.
     */
    public class MenuItem {
        public String id;
        public String title;
        public boolean clickable;
        public String style;
        public String visibility;

    }
}
