package com.evvorix.lastdlib.gms;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.person.PersonController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the local push registration state in the "pushMessage" preferences and mirrors it to the
 * server through PersonController.
 */
public class GcmHelper
{
    private static final String PREFS_KEY_ENABLED_PUSH_MESSAGES = "enabledPushMessages";
    /**
     * Key in pushMessage preferences to check if the user has enabled the push messages
     */
    private static final String PREFS_KEY_USER_ENABLED_PUSH_MESSAGES = "hasPushMessageEnabled";
    public static final String PREFS_KEY_REGISTRATION_TOKEN = "registrationToken";
    public static final String PREFS_KEY_REGISTRATION_AUTH_TOKEN = "registrationAuthToken";


    public static final String PREFS_NAME = "pushMessage";


    private Context mContext;

    private static GcmHelper mGcmHelper;


    /**
     * The first caller's Context is kept and used for every later call.
     */
    public static GcmHelper getInstance(Context context)
    {
        if(mGcmHelper==null)
            mGcmHelper = new GcmHelper(context);

        return mGcmHelper;

    }


    private GcmHelper(Context context)
    {
        mContext = context;

    }


    /**
     * @return true if the user has not disabled the push messages in the
     * app settings
     */
    public boolean getUserEnabledPushMessages()
    {
        SharedPreferences pm = mContext.getSharedPreferences(PREFS_NAME, mContext.MODE_PRIVATE);
        // A missing value counts as enabled, so a user who never changed the setting gets push
        // messages.
        return pm.getBoolean(PREFS_KEY_USER_ENABLED_PUSH_MESSAGES, true);
    }

    /**
     * If the locally stored push messages registration hasn't been completed or enabled then it is enabled
     * The enable/disable status is the local locally stored status, not the actual status on the server.
     * It only performs the enable action if the settings in the app have that turned on.
     */
    public void enablePushMessages(PersonController.AddPushMessageControllerListener listener)
    {
        SharedPreferences pm = mContext.getSharedPreferences(PREFS_NAME,
                                                             mContext.MODE_PRIVATE);
        // If no token has been stored yet, the overload below completes at once without a remote
        // call.
        String storedToken = pm.getString(PREFS_KEY_REGISTRATION_TOKEN, "");
        enablePushMessages(storedToken, listener);
    }

    /**
     * Set that the user wants the push messages to be enabled and performs all the
     * necessary calls to enable the push messages.
     */
    public void userEnablePushMessages(PersonController.AddPushMessageControllerListener listener)
    {
        SharedPreferences pm = mContext.getSharedPreferences(PREFS_NAME,
                                                             mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = pm.edit();
        editor.putBoolean(PREFS_KEY_USER_ENABLED_PUSH_MESSAGES, true);
        editor.apply();
        enablePushMessages(listener);
    }

    /**
     * Enables push messages with a specific token
     */
    public void enablePushMessages(final String token,
                                   final PersonController.AddPushMessageControllerListener
                                           listener)
    {
        final SharedPreferences pm = mContext.getSharedPreferences(PREFS_NAME,
                                                             mContext.MODE_PRIVATE);
        String storedToken = pm.getString(PREFS_KEY_REGISTRATION_TOKEN, "");

        // An empty token completes straight away; nothing is stored or sent.
        if(token.length() == 0)
        {
            listener.onCompleted();
            return;
        }

        String storedAuthToken = pm.getString(PREFS_KEY_REGISTRATION_AUTH_TOKEN, "");
        //Gets whether the user has disabled the push messages in the app settings
        boolean userEnabledPushMessages = pm.getBoolean(PREFS_KEY_USER_ENABLED_PUSH_MESSAGES, true);

        // Defaults to false, so the first run with a token always goes on to register.
        boolean enabledPushMessages = pm.getBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGES, false);
        //Get the current auth token in case the previous stored token has failed and that
        //it has to be reattempted later on.
        final String authToken = SXAuth.getAuthToken(mContext);

        // The server call is skipped only when registration succeeded before and both the push
        // token and the auth token are unchanged. A new auth token alone, such as after another
        // login, forces registration again with the same push token.
        if(enabledPushMessages &&
                storedToken.equals(token) &&
            storedAuthToken.equals(authToken))
        {
            listener.onCompleted();
        }
        else
        {
            // Both tokens are still stored so userEnablePushMessages can register with them later.
            // The flag stays false, so that later call goes to the server.
            if(!userEnabledPushMessages)
            {
                //Since the user has disabled push messages in the app settings, not make
                //any remote calls.
                SharedPreferences.Editor editor = pm.edit();
                editor.putString(PREFS_KEY_REGISTRATION_TOKEN, token);
                editor.putString(PREFS_KEY_REGISTRATION_AUTH_TOKEN, authToken);
                editor.putBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGES, false);
                editor.apply();
                listener.onCompleted();
            }
            else
            {
                PersonController pc = new PersonController(mContext);
                pc.addPushMessage(token, new PersonController.AddPushMessageControllerListener()
                {
                    @Override
                    public void onFailed(String errorString)
                    {
                        // Clearing the flag and leaving the stored tokens alone makes the next
                        // enable attempt retry.
                        SharedPreferences.Editor editor = pm.edit();
                        editor.putBoolean(GcmHelper.PREFS_KEY_ENABLED_PUSH_MESSAGES, false);
                        editor.apply();
                        listener.onFailed(errorString);
                    }

                    @Override
                    public void onCompleted()
                    {
                        SharedPreferences.Editor editor = pm.edit();
                        // Tokens are stored only after the server has accepted the registration.
                        editor.putString(GcmHelper.PREFS_KEY_REGISTRATION_TOKEN, token);
                        editor.putString(GcmHelper.PREFS_KEY_REGISTRATION_AUTH_TOKEN, authToken);
                        editor.putBoolean(GcmHelper.PREFS_KEY_ENABLED_PUSH_MESSAGES, true);
                        editor.apply();
                        listener.onCompleted();
                    }
                });
            }
        }
    }

    /**
     * Disables the locally stored token
     */
    public void disablePushMessages(final PersonController.RemovePushMessageControllerListener listener)
    {
        final SharedPreferences pm = mContext.getSharedPreferences(PREFS_NAME,
                                                                   mContext.MODE_PRIVATE);
        // Here a missing flag counts as enabled, while enablePushMessages reads a missing flag as
        // disabled.
        boolean enabledPushMessages = pm.getBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGES, true);

        if(!enabledPushMessages)
        {
            listener.onCompleted();
        }
        else
        {
            String token = pm.getString(PREFS_KEY_REGISTRATION_TOKEN,"");
            if(token.length() == 0)
            {
                listener.onCompleted();
            }
            else
            {
                // A failed removal changes nothing locally, so a later call retries with the same
                // token.
                PersonController pc = new PersonController(mContext);
                pc.removePushMessage(token, new PersonController.RemovePushMessageControllerListener()
                {
                    @Override
                    public void onFailed(String errorString)
                    {
                        listener.onFailed(errorString);
                    }

                    @Override
                    public void onCompleted()
                    {
                        // Clearing the user flag as well keeps enablePushMessages from registering
                        // again until userEnablePushMessages sets it back.
                        SharedPreferences.Editor editor = pm.edit();
                        editor.putBoolean(GcmHelper.PREFS_KEY_ENABLED_PUSH_MESSAGES, false);
                        editor.putBoolean(GcmHelper.PREFS_KEY_USER_ENABLED_PUSH_MESSAGES, false);
                        editor.apply();
                        listener.onCompleted();
                    }
                });
            }
        }
    }

    /**
     * Updates the filters on the server. Completes directly if push messages
     * have been disabled, or if the token has not been set.
     */
    public void updateFilters(PersonController.PutPushMessageControllerListener listener)
    {
        final SharedPreferences pm = mContext.getSharedPreferences(PREFS_NAME,
                                                                   mContext.MODE_PRIVATE);
        // A missing flag counts as enabled, the same as in disablePushMessages.
        boolean enabledPushMessages = pm.getBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGES, true);

        if(!enabledPushMessages)
        {
            listener.onCompleted();
        }
        else
        {
            String token = pm.getString(PREFS_KEY_REGISTRATION_TOKEN,"");
            if(token.length() == 0)
            {
                listener.onCompleted();
            }
            else
            {
                PersonController pc = new PersonController(mContext);
                // Sends the full filter list currently stored, not only the last change.
                pc.updatePushFilters(token, getPushFilters(mContext), new
                        PersonController.PutPushMessageControllerListener()
                        {
                            @Override
                            public void onFailed(String errorString)
                            {
                                //no need to tell client about, it only occurs after change push
                                //messages and at start up and unnecessary to alarm the client with
                                //the message.
                            }

                            @Override
                            public void onCompleted()
                            {

                            }
                        });
            }
        }
    }



    /**
     * Add the push filter
     */
    public static void addPushFilter(Context context,
                                     String pushFilter)
    {

        // The HashSet drops duplicates, so adding a filter that is already stored leaves it
        // unchanged. For example, ["a","b"] plus "a" gives {"a","b"}.
        Set<String> set = new HashSet<String>();
        ArrayList<String> filters = getPushFilters(context);
        if(filters == null)
            filters = new ArrayList<String>();
        filters.add(pushFilter);
        set.addAll(filters);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                                                               Context
                                                               .MODE_PRIVATE);
         SharedPreferences.Editor editor = prefs
                 .edit();
         editor.putStringSet("filters", set);
         // commit writes on the calling thread. The other preference writes in this class use
         // apply.
         editor.commit();
    }

    /**
     * Remove the push filter
     */
    public static void removePushFilter(Context context,
                                        String pushFilter)
    {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                                                               Context
                                                               .MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A missing key is stored as an empty set. Removing a filter that is not present writes
        // the set back unchanged.
        Set<String> set = prefs.getStringSet("filters", null);
        if(set == null){
            set = new HashSet<String>();
        }
        set = new HashSet<String>(set);
        set.remove(pushFilter);
        editor.putStringSet("filters", set);
        editor.commit();
    }


    /**
     * Get the list of filters
     */
    public static ArrayList<String> getPushFilters(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                                                               Context
                                                               .MODE_PRIVATE);
        Set<String> set = prefs.getStringSet("filters", null);
        if(set == null){
            set = new HashSet<String>();
        }

        // Built from a HashSet, so the order of the list is not defined.
        return new ArrayList<>(set);
    }
}
