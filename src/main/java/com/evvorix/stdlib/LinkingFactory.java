package com.evvorix.stdlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Central class for getting references to activites
 */
public class LinkingFactory
{
    protected static String TAG = "LinkFactory";

    /**
     * Class -> class cache
     */
    private static final Map<Class<?>, Class<?>> msFragmentClassCache =
            new HashMap<Class<?>, Class<?>>();

    /**
     * Returns an intent to a specific activity. Override activities are preferred over fallback ones.
     *
     * @param context A valid context
     * @param fallback Intent with undefined classname used to compute correct target
     */
    public static Intent getIntent(Context context, Intent fallback)
    {
        // The application must be a BaseApplication, or this cast throws.
        BaseApplication application = (BaseApplication) context.getApplicationContext();
        String[] appends = application.getOverridablePackageNames();
        // The candidate packages are the overridable names followed by the app's own package. For
        // example, {"com.x.lib"} and "com.x.app" give {"com.x.lib", "com.x.app"}.
        String[] pkgs = new String[appends.length + 1];
        System.arraycopy(appends, 0, pkgs, 0, appends.length);
        pkgs[pkgs.length - 1] = context.getApplicationContext().getPackageName();

        // Grab provided name
        String name = fallback.getComponent().getClassName();
        String basePackage = null;

        // Look for a base prefix
        for(String pref: appends)
        {
            // If several prefixes match, the last one wins.
            if (name.contains(pref))
            {
                basePackage = pref;
            }
        }

        // Should be found
        if(basePackage != null)
        {
            // Iterate overrides and find a provided entry
            Intent baseIntent = new Intent(fallback);
            Intent newIntent = null;

            // The loop continues past a match, so later packages take priority and the app's own
            // package, being last, wins.
            for(String pref: pkgs)
            {
                // Replace the one with the other
                String target = name.replace(basePackage, pref);

                // See if class is present
                baseIntent.setComponent(new ComponentName(context.getPackageName(), target));

                // On match, update
                if(isIntentAvailable(context, baseIntent))
                {
                    // This is a copy because baseIntent is changed again in the next iteration.
                    newIntent = new Intent(baseIntent);
                }
            }

            // Any results?
            if(newIntent != null)
            {
                fallback = newIntent;
            }
        }

        // The intent is returned unchanged when no prefix matches or no candidate resolves.
        return fallback;
    }

    /**
     * Returns the fragment class for fallback if given. Will return either a more specialised or fallback reference.
     *
     * @param context
     * @param fallback
     */
    public static Class<?> getFragmentClass(Context context, Class<?> fallback)
    {
        // Try and load from cache. Return if match
        Class<?> cacheLookup = msFragmentClassCache.get(fallback);
        // Results are cached per fallback class in a static map for the lifetime of the class.
        if(cacheLookup != null)
        {
            return cacheLookup;
        }

        // Not in cache; continue
        Class<?> result = fallback;

        BaseApplication application = (BaseApplication) context.getApplicationContext();
        String[] appends = application.getOverridablePackageNames();
        String[] pkgs = new String[appends.length + 1];
        System.arraycopy(appends, 0, pkgs, 0, appends.length);
        pkgs[pkgs.length - 1] = context.getApplicationContext().getPackageName();

        // Get fallback details
        String className = fallback.getName();
        String basePackage = fallback.getPackage().getName();

        // Look for a base prefix
        for(String pref: pkgs)
        {
            // Here the own package is also a candidate, and the last match wins. With no match,
            // basePackage stays the fallback's own package.
            if(basePackage.contains(pref))
            {
                basePackage = pref;
            }
        }

        // Iterate targets
        for(String pref: pkgs)
        {
            // Replace the one with the other
            String target = className.replace(basePackage, pref);

            try
            {
                // The last class that loads wins, so the app's own package overrides the library
                // packages.
                result = Class.forName(target);
            }
            catch (ClassNotFoundException e)
            {
                // Ignore. Might exists for another target.
            }
        }

        // Cache result
        msFragmentClassCache.put(fallback, result);

        // Done
        return result;
    }

    /**
     * Generates a fragment from the target
     *
     * @param context A valid context object
     * @param fallback Fallback class
     */
    public static Fragment getFragment(Context context, Class<?> fallback)
    {
        Fragment fragment = null;

        try
        {
            // A failed instantiation returns null. A class that is not a Fragment throws
            // ClassCastException instead.
            fragment = (Fragment)getFragmentClass(context, fallback).newInstance();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }

        return fragment;
    }

    /**
     * Returns a dialog of type class matching the fixed package. Falls back to the passed
     * if it cannot be found.
     *
     * @param context A context
     * @param fallback Fixed class to actually return if the custom is not found.
     */
    public static Object getDialog(Context context, Object fallback)
    {
        Object result = fallback;
        String fallbackName = fallback.getClass().getName();

        // Insert package
        BaseApplication application = (BaseApplication) context.getApplicationContext();
        String[] appends = application.getOverridablePackageNames();

        String pathedName = context.getPackageName();
        for(int i=0; i<appends.length; i++)
        {
            if(fallbackName.contains(appends[i]))
            {
                pathedName = fallbackName.replace(appends[i], context.getPackageName());
            }
        }

        try
        {
            // The lookup is done first so that "not found" falls back quietly, while construction
            // errors are printed. A public no-argument constructor is needed.
            Class.forName(pathedName);

            // Resolved path found...
            Log.d(TAG, "Got dialog from package");

            try
            {
                result = Class.forName(pathedName).getConstructor().newInstance();
            }
            catch (InstantiationException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        catch (ClassNotFoundException e)
        {
            // Get back the original item
            Log.d(TAG, "Got dialog from library");
        }

        return result;
    }

    /**
     * Checks to see whether a provided intent can be resolved
     *
     * @param context A valid context
     * @param intent A valid intent
     */
    private static boolean isIntentAvailable(Context context, Intent intent)
    {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // Only activities matching the default category are counted.
        return list.size() > 0;
    }
}
