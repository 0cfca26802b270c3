package com.evvorix.loyaltyapp.person;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonController {

    /* Define the PersonController specific static variables */
    private static final String TAG = "PersonController";

    /* Define the PersonController specific member variables */
    protected static PersonModel msPerson = null; // shared by all PersonController instances

    protected SqlPersonModel mSqlPersonModel = null;

    private Context mContext; // the context of the current Activity (needed for all Volley Functions)

    private PersonControllerListener mPersonListener; // the Listener used to report back to the calling Fragment/Activity

    /**
     * Construct a new PersonController and initialize the mContext
     * and the SqlPersonModel
     *
     * @param context  the context of the calling Activity, used for Volley functions
     */
    public PersonController(Context context) {
        /* Create local members, only context and mSqlPersonModel */
        mContext = context;
        mSqlPersonModel = new SqlPersonModel();
    }

    /**
     * When logging out the PersonController can be used to clear all local data, both from
     * the local database and from memory
     */
    public void clearData() {
        // msPerson is static, so clearing it affects every PersonController instance. The table is
        // emptied too, so the next loadPerson goes to the server.
        msPerson = null;
        mSqlPersonModel.clear();
    }

    /**
     * Try to load the user's Person object from local database and memory. If this is not possible
     * then it will try to load the data from the remote API. The result will be returned using the
     * provided listener.
     *
     * @param listener the listener to which the result will be sent
     */
    public void loadPerson(PersonControllerListener listener) {
        /* Call loadPerson with forceReload is false */
        loadPerson(listener, false);
    }

    /**
     * Try to load the user's Person object from local database and memory. If this is not possible
     * then it will try to load the data from the remote API. The result will be returned using the
     * provided listener.
     *
     * @param listener    the listener to which the result will be sent
     * @param forceReload whether or not the data should be reloaded from the remote API or not
     */
    public void loadPerson(PersonControllerListener listener, boolean forceReload) {
        /* Set the mPersonListener and load the data */
        mPersonListener = listener;
        // loadFromDatabase runs before forceReload is checked and fills msPerson as a side effect.
        // So when msPerson is null, the database is read even on a forced reload. When msPerson is
        // already set, the database is not touched at all. On the cached path the listener is
        // called before this method returns.
        if ((msPerson == null && !mSqlPersonModel.loadFromDatabase()) || forceReload) {
            loadFromRemote();
        }
        else {
            mPersonListener.onLoadingCompleted();
        }
    }

    /**
     * Get the loaded Person object, which has been previously loaded from either local database
     * or remote server.
     *
     * @return the loaded PersonModel object
     */
    public PersonModel getLoadedPerson() {
        if(!Account.isLoggedIn(mContext)) {
            Log.e(TAG, "Trying to get a person object while the user is not logged in");
        }

        // Logging is the only reaction here. The method still returns msPerson, which is null when
        // neither memory nor the database holds a person.
        if (msPerson == null && !mSqlPersonModel.loadFromDatabase()) {
            Log.e(TAG, "Trying to get a person from local database, but person is not loaded");
        }
        return msPerson;
    }

    /**
     * Loads the Person object from the remote API using a volley call. The call will use the mPersonListener
     * to report back the result and will use a GET call with an "Auth-Token" header
     */
    protected void loadFromRemote() {
        /* Get the URL of the API and set the parameters of the call */
        String url = String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION()) + "/person/";

        /* Get the authentication token */
        final String authToken = Account.getAuthToken(mContext);

        /* Create a new PersonResponseListener */
        PersonResponseListener responseListener = new PersonResponseListener();

        /* Perform the actual request */
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener) {
           /*Specify that a header should be submit with the request */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                // authToken was captured when loadFromRemote ran. The other requests read
                // SXAuth.getAuthToken when their headers are built, and only while logged in.
                params.put("Auth-Token", authToken);
                return params;
            }
        };
        // Tagging the request with this controller lets stop() cancel it through cancelAll(this).
        jsObjRequest.setTag(this);
        // The cached entry for this URL is expired with fullExpire true. Volley then fetches from
        // the network instead of answering from its response cache, so a reload does not return a
        // stale person.
        RequestManager.getRequestQueue(mContext).getCache().invalidate(jsObjRequest.getCacheKey(), true);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    public void updatePerson(final EditPersonControllerListener editPersonListener, final PersonModel person) {

        /* Set the mEditPersonListener */
        mEditPersonControllerListener = editPersonListener;

        /* Get the Url and create the path */
        Uri.Builder builder = Uri.parse(
                String.format(Config.getInstance(mContext).LOYALTY_URL(),
                        Config.getInstance(mContext).LOYALTY_VERSION())).
                buildUpon();
        builder.appendPath("person");
        // appendPath encodes the segment, so an id with reserved characters stays a single path
        // segment.
        builder.appendPath(person.id);

        final JSONObject personObject = new JSONObject();
        try {
            /* Set generic person information */
            personObject.putOpt("id", (person.id.length() == 0 ? null : person.id));
            // Null and empty first names are both left out of the JSON.
            personObject.putOpt("firstName", (person.firstName == null || person.firstName.length() == 0 ? null : person.firstName));
            // A null infix is omitted, while an empty one is sent as "".
            personObject.putOpt("infix", (person.infix));
            personObject.putOpt("lastName", (person.lastName == null ? null : person.lastName));
            // The date is formatted as yyyy-MM-dd, so 7 March 1990 becomes "1990-03-07". A null
            // date leaves the key out.
            if(person.dateOfBirth != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String date = sdf.format(person.dateOfBirth);
                personObject.putOpt("dateOfBirth", date);
            }

            // Gender is sent only when lastName is non-null. The codes mirror parsePersonResult: 0
            // is sent as "male", 1 as "female" and 2 as "". Any other code leaves the key out.
            if (person.lastName != null) {
                if (person.gender == 0) {
                    personObject.putOpt("gender", "male");
                }
                else if (person.gender == 1) {
                    personObject.putOpt("gender", "female");
                }
                else if (person.gender == 2) {
                    personObject.putOpt("gender", "");
                }
            }
                /* If an address is given then also set the address information */
            if (person.street != null) {
                final JSONArray addressArray = new JSONArray();
                JSONObject personAddressObject = new JSONObject();
                // putOpt leaves the id out when addressId is null, while street and houseNumber
                // use put and are always present.
                personAddressObject.putOpt("id", person.addressId);
                personAddressObject.put("street", person.street);
                personAddressObject.put("houseNumber", person.houseNumber);
                // A null or empty addition is sent as "".
                personAddressObject.putOpt("houseNumberAddition", (person.houseNumberAddition == null || person.houseNumberAddition.length() == 0 ? "" : person.houseNumberAddition));
                personAddressObject.putOpt("postalCode", person.postalCode);
                personAddressObject.putOpt("city", person.city);
                // Only a null countryISO falls back to "NL". An empty string, which
                // parsePersonResult stores when the server sent none, is sent as it is.
                personAddressObject.putOpt("countryISO", (person.countryISO == null) ? "NL" : person.countryISO);
                personAddressObject.putOpt("type", "home");
                personAddressObject.putOpt("overruledAddress", person.overruledAddress);

                addressArray.put(personAddressObject);
                personObject.putOpt("addresses", addressArray);

        }

                /* If an email address is given then set the email information */
        if (person.email != null) {
            JSONArray emailAddressArray = new JSONArray();
            JSONObject personSqlEmailAddressObject = new JSONObject();
            // Only the address string is sent, without preferred or verified flags.
            personSqlEmailAddressObject.putOpt("email", person.email);

            emailAddressArray.put(personSqlEmailAddressObject);
            personObject.putOpt("emailAddresses", emailAddressArray);
        }
        if (person.phoneNumber != null) {
            JSONObject phoneNumber = new JSONObject();
            // A null or empty phoneNumberId leaves the id out, so the number is sent without one.
            if (person.phoneNumberId != null && person.phoneNumberId.length() != 0) {
                phoneNumber.putOpt("id", person.phoneNumberId);
            }
            phoneNumber.putOpt("number", person.phoneNumber);
            phoneNumber.putOpt("type", "home");

            JSONArray phoneNumberArray = new JSONArray();
            phoneNumberArray.put(phoneNumber);
            personObject.putOpt("phoneNumbers", phoneNumberArray);
        }
        } catch(JSONException e){
            // When building the JSON fails, the listener gets a localized failure and no request
            // is queued.
            Log.e(TAG, "Failed to create deliveryAddress JSON Object");
            mEditPersonControllerListener.onLoadingFailed(
                    ErrorLocalization.localize(mContext, ""));
            return;
        }

        final String url = builder.build().toString();
        EditPersonResponseListener responseListener = new EditPersonResponseListener();
        CustomStringRequest postRequest = new CustomStringRequest(Request.Method.PUT, url, responseListener, responseListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The whole person is sent as one request parameter named "person" whose value is
                // the JSON text.
                params.put("person", String.valueOf(personObject));
                return params;
            }

            /* Specify that a header should be submit with the request */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The token is read when the request's headers are built. The header is left out
                // entirely when Account.isLoggedIn reports false.
                if(Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };
        postRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(postRequest);

    }

    public void updateOptin(final EditPersonOptinControllerListener editPersonOptinListener, final String personId, final boolean optinValue) {
        /* Set the mEditPersonOptinControllerListener */
        mEditPersonOptinControllerListener = editPersonOptinListener;

        /* Get the URL and add the edit optin path */
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(),
                Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath("person");
        builder.appendPath(personId);
        builder.appendPath("optin");
        // The optin name from Config is the last path segment, giving person/{id}/optin/{name}.
        builder.appendPath(Config.getInstance(mContext).OPTIN());

        /* Perform the actual request */
        String url = builder.build().toString();
        EditPersonOptinResponseListener responseListener = new EditPersonOptinResponseListener(optinValue);
        CustomStringRequest postRequest = new CustomStringRequest(Request.Method.PUT, url, responseListener, responseListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // String.valueOf sends "true" or "false".
                params.put("value", String.valueOf(optinValue));
                params.put("setMisc", "true");
                return params;
            }

            /* Specify that a header should be submit with the request */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                if(Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };
        postRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(postRequest);
    }

    public void addPushMessage(final String deviceToken, AddPushMessageControllerListener addPushMessageListener) {
        mAddPushMessageControllerListener = addPushMessageListener;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath("pushmessage");

        String url = builder.build().toString();
        PersonAddPushMessageResponeListener responseListener =  new PersonAddPushMessageResponeListener();
        CustomStringRequest postRequest = new CustomStringRequest(Request.Method.POST, url, responseListener, responseListener) {
            /* Specify that parameters should be submit with the request */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("deviceToken", deviceToken);
                params.put("deviceType", "android");
                return params;
            }
            /* Specify that a header should be submit with the request */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                if(Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };
        postRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(postRequest);
    }

    public void removePushMessage(final String deviceToken, RemovePushMessageControllerListener removePushMessageListener) {
        mRemovePushMessageControllerListener = removePushMessageListener;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath("pushmessage");
        // Here the device token is a path segment, while addPushMessage sends it as the
        // "deviceToken" parameter.
        builder.appendPath(deviceToken);

        String url = builder.build().toString();
        PersonRemovePushMessageResponeListener responseListener =  new PersonRemovePushMessageResponeListener();
        CustomStringRequest postRequest = new CustomStringRequest(Request.Method.DELETE, url, responseListener, responseListener) {

            /* Specify that a header should be submit with the request */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                if(Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };
        postRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(postRequest);
    }

    public void updatePushFilters(final String deviceToken, final ArrayList<String> optOuts, final PutPushMessageControllerListener putPushMessageListener) {

        mPutPushMessageControllerListener = putPushMessageListener;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath("pushmessage");
        builder.appendPath(deviceToken);

        String url = builder.build().toString();

        // ArrayList.toString yields "[a, b]". Stripping the brackets and the ", " separators gives
        // a plain comma list. Example: ["news", "offers"] becomes "[news, offers]" and then
        // "news,offers". An empty list becomes "". optOuts must not be null, and an entry that
        // itself contains ", " loses that space as well.
        String filters = optOuts.toString();
        filters = filters.substring(1, filters.length() - 1).replace(", ", ",");
        final String finalFilterString = filters;


        PersonUpdatePushFiltersResponseListener respnseListener = new PersonUpdatePushFiltersResponseListener();
        CustomStringRequest putRequest = new CustomStringRequest(Request.Method.PUT, url, respnseListener, respnseListener) {
            /* Specify that a header should be submit with the request */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                if(Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("optOuts", finalFilterString);
                return params;
            }

        };
        putRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(putRequest);
    }

    /* The stop method can be called if or when the calling activity (or one of its subscreens) is paused.
    It makes sure that all still-ongoing requests are cancelled */
    public void stop() {
        // This cancels every request tagged with this controller. Volley delivers neither a
        // response nor an error for a cancelled request, so no listener is called afterwards.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Parse a JSONObject with a person item and convert it to a PersonModel item
     *
     * @param personItemObject the JSONObject which contains the person information
     * @return the PersonModel item based on the JSONObject information
     */
    public static PersonModel parsePersonResult(JSONObject personItemObject) throws JSONException {
        PersonModel person = new PersonModel();

        /* Add the information from the JSONObject to the PersonModel */
        person.id = personItemObject.optString("id", "");
        person.accountId = personItemObject.optString("accountId", "");
        person.firstName = personItemObject.optString("firstName", "");
        person.infix = personItemObject.optString("infix", "");
        person.lastName = personItemObject.optString("lastName", "");

        try {
            Locale locale = new Locale("nl_NL");
            // A missing dateOfBirth is parsed from "1970-01-01" in the default time zone. Only a
            // value that cannot be parsed falls back to Date(0), the epoch instant. These two
            // results can differ by the zone offset. Either way dateOfBirth is never null, which
            // upsert relies on.
            person.dateOfBirth =  new SimpleDateFormat("yyyy-MM-dd", locale).parse(personItemObject.optString("dateOfBirth", "1970-01-01"));
        } catch (ParseException e) {
            person.dateOfBirth = new Date(0);
        }

        String gender = personItemObject.optString("gender", "unknown");
        // Anything other than "male" or "female", including a missing gender, maps to 2.
        // updatePerson sends 2 back as "".
        person.gender = (gender.equals("male") ? 0 : gender.equals("female") ? 1 : 2);

        /* Handle the address information */
        JSONArray addressesObject = (personItemObject.optJSONArray("addresses"));
        // With no array or an empty one, all address fields get empty defaults so the person can
        // still be stored. getJSONObject(0) throws when the first entry is not an object. That
        // JSONException leaves parsePersonResult and the caller reports a connection error.
        if (addressesObject != null && addressesObject.length() != 0) {

            //only the first address is used
            JSONObject personAddressObject = addressesObject.getJSONObject(0);
            person.addressId = personAddressObject.optString("id", "");
            person.street = personAddressObject.optString("street", "");
            person.houseNumber = personAddressObject.optInt("houseNumber", 0);
            person.houseNumberAddition = personAddressObject.optString("houseNumberAddition", "");
            person.postalCode = personAddressObject.optString("postalCode", "");
            person.city = personAddressObject.optString("city", "");
            person.countryISO = personAddressObject.optString("countryISO", "");
            person.overruledAddress = personAddressObject.optBoolean("overruledAddress", false);
        }
        else {
            person.addressId = "";
            person.street = "";
            person.houseNumber = 0;
            person.houseNumberAddition = "";
            person.postalCode = "";
            person.city = "";
            person.countryISO = "";
            person.overruledAddress = false;
        }

        /* Handle the phone number information */
        person.phoneNumber = null;
        person.phoneNumberId = "";
        JSONArray phoneNumberObject = personItemObject.optJSONArray("phoneNumbers");
        if (phoneNumberObject != null) {
            for (int i = 0; i < phoneNumberObject.length(); i++) {
                JSONObject nextPhoneNumber = phoneNumberObject.optJSONObject(i);
                String type = nextPhoneNumber.optString("type", "unknown");
                // The first number is taken whatever its type, and every later entry of type
                // "home" replaces it, so the last "home" entry wins. Example: [mobile A, home B,
                // home C] gives C; [mobile A, work B] gives A.
                if (person.phoneNumber == null || type.equals("home")) {
                    person.phoneNumber = nextPhoneNumber.optString("number", "");
                    person.phoneNumberId = nextPhoneNumber.optString("id","");
                }
            }
        }
        // With no phone numbers the field becomes "".
        if(person.phoneNumber == null) {
            person.phoneNumber = "";
        }

        /* Handle the email address information */
        person.email = null;
        JSONArray emailAddressesObject = personItemObject.optJSONArray("emailAddresses");
        if (emailAddressesObject != null) {
            for (int i = 0; i < emailAddressesObject.length(); i++) {
                JSONObject nextEmailAddress = emailAddressesObject.optJSONObject(i);
                boolean preferred = nextEmailAddress.optBoolean("preferred", false);
                boolean verified = nextEmailAddress.optBoolean("verified", false);
                // Unverified addresses are never taken. The first verified address is used unless
                // a later verified one is marked preferred, in which case the last preferred
                // verified one wins. Example: [unverified+preferred X, verified Y,
                // verified+preferred Z] gives Z. With no verified address the email becomes "".
                if (verified && (person.email == null || preferred)) {
                    person.email = nextEmailAddress.optString("email", "");
                }
            }
        }
        // With no verified address the field becomes "" so upsert can bind it.
        if(person.email == null) {
            person.email = "";
        }

        //Always set the avatar url
        person.avatarUrl = personItemObject.optString("avatar");
        if(person.avatarUrl == null) {
            person.avatarUrl = "";
        }

        //Always set the hasFacebook
        person.hasFacebook = personItemObject.optBoolean("hasFacebook", false);

        //Always set the misc
        person.misc = getMisc(personItemObject.optJSONObject("misc"));

        return person;
    }

    /**
     * With a misc object, the result always holds both "public" and "private" keys, each possibly
     * empty. With null it is an empty map, so misc is never null after parsing.
     */
    protected static Map<String, Map<String, Object>> getMisc(JSONObject miscObject) throws JSONException {
        Map<String, Map<String, Object>> map = new HashMap<>();
        if(miscObject != null) {
            Map<String, Object> publicMap = jsonToMap(miscObject.optJSONObject("public"));
            Map<String, Object> privateMap = jsonToMap(miscObject.optJSONObject("private"));
            map.put("public", publicMap);
            map.put("private", privateMap);
        }
        return map;
    }

    /**
     * Null input gives a new empty map, so callers can store into the result.
     */
    protected static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();

        if(json != null && json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Values are converted recursively: nested objects become maps, arrays become lists, and other
     * values are kept as they are. Example: {"a":[1,{"b":true}]} becomes {a=[1, {b=true}]}.
     * Nesting depth is bounded only by the stack.
     */
    protected static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Element order is kept; nested arrays and objects are converted the same way as in toMap.
     */
    protected static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /***********************************************************************************************
     ****************************************LISTENERS / INTERFACES*********************************
     **********************************************************************************************/
    /**
     * Interface used to report back the result of the loading of the Person object
     */
    public interface PersonControllerListener {
        public void onLoadingCompleted();
        public void onLoadingFailed(String message);
        public void onNoConnection();
    }
    /**
     * The listener used to report back the result of a editPerson call
     */
    private EditPersonControllerListener mEditPersonControllerListener = null;

    /**
     * Interface used to report back the result of a editPerson call
     */
    public interface EditPersonControllerListener {
        public void onLoadingCompleted();
        public void onLoadingFailed(String error);
    }

    /**
     * The listener used to report back the result of a editPersonOptin call
     */
    private EditPersonOptinControllerListener mEditPersonOptinControllerListener = null;
    /**
     * Interface used to report back the result of a editPersonOptin call
     * The 'optin' variable contains the new optin value of the person
     */
    public interface EditPersonOptinControllerListener {
        public void onLoadingCompleted(boolean optin);
        public void onLoadingFailed(String error);
    }
    private AddPushMessageControllerListener mAddPushMessageControllerListener;
    public interface AddPushMessageControllerListener {
        public void onCompleted();
        public void onFailed(String error);
    }
    private RemovePushMessageControllerListener mRemovePushMessageControllerListener;
    public interface RemovePushMessageControllerListener {
        public void onCompleted();
        public void onFailed(String error);
    }
    private PutPushMessageControllerListener mPutPushMessageControllerListener;
    public interface PutPushMessageControllerListener {
        public void onCompleted();
        public void onFailed(String error);
    }
    /***********************************************************************************************
     *******************************************SQLPERSONMODEL**************************************
     **********************************************************************************************/

    /**
     * Class in charge of updating, getting and creating the Sql database, which is used
     * to save the Person object data locally
     */
    protected class SqlPersonModel {
        /* Define the SqlPersonModel specific variables */
        private static final String DATABASE_NAME = "person.db";
        /**
         * Any change of this number, up or down, drops and recreates the table and loses the
         * stored person. The next loadPerson then fetches the person from the server.
         */
        private static final int DATABASE_VERSION = 7;

        /* Define the generic common column names */
        private static final String TABLE_NAME = "person";
        private static final String ID = "id";
        private static final String ACCOUNT_ID = "accountId";
        private static final String FIRST_NAME = "firstName";
        private static final String INFIX = "infix";
        private static final String LAST_NAME = "lastName";
        private static final String DATE_OF_BIRTH = "dateOfBirth";
        private static final String GENDER = "gender";
        private static final String ADDRESSID = "addressId";
        private static final String STREET = "street";
        private static final String HOUSE_NUMBER = "houseNumber";
        private static final String HOUSE_NUMBER_ADDITION = "houseNumberAddition";
        private static final String POSTAL_CODE = "postalCode";
        private static final String CITY = "city";
        private static final String COUNTRY_ISO = "countryISO";
        private static final String OVERRULED_ADDRESS = "overruledAddress";
        private static final String PHONE_NUMBER = "phoneNumber";
        private static final String PHONE_NUMBER_ID = "phoneNumberId";
        private static final String EMAIL = "email";
        private static final String AVATAR_URL = "avatarUrl";
        private static final String HAS_FACEBOOK = "hasFacebook";
        private static final String MISC = "misc";

        /* Define the SQL table create command for the Person object */
        private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
                ID + " TEXT NOT NULL PRIMARY KEY, " +
                ACCOUNT_ID + " TEXT, " +
                FIRST_NAME + " TEXT, " +
                INFIX + " TEXT, " +
                LAST_NAME + " TEXT, " +
                DATE_OF_BIRTH + " INTEGER, " +
                GENDER + " INTEGER, " +
                ADDRESSID + " TEXT," +
                STREET + " TEXT, " +
                HOUSE_NUMBER + " INTEGER, " +
                HOUSE_NUMBER_ADDITION + " TEXT, " +
                POSTAL_CODE + " TEXT, " +
                CITY + " TEXT, " +
                COUNTRY_ISO + " TEXT, " +
                OVERRULED_ADDRESS + " INTEGER, " +
                PHONE_NUMBER + " TEXT, " +
                PHONE_NUMBER_ID + " TEXT, " +
                EMAIL + " TEXT,  " +
                AVATAR_URL + " TEXT,  " +
                HAS_FACEBOOK + " INTEGER, " +
                MISC + " TEXT " +
                "  " + ");";


        /**
         * DatabaseHelper
         * -------------------------------------------------------------------------------------------------
         * The DatabaseHelper class extends the SQLiteOpenHelper to easily create the DB or upgrade it and downgrade it
         * if required
         */

        protected class DatabaseHelper extends SQLiteOpenHelper {
            DatabaseHelper(Context context) {
                super(context, DATABASE_NAME, null, DATABASE_VERSION);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(TABLE_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // There is no migration; the table only caches the server's person and is rebuilt
                // empty.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            }
        }

        /* The SQLiteDatabase used for both reading and writing */
        private SQLiteDatabase mDatabase = null;

        /**
         * Create a new connection to the database if required
         *
         * @param context the context of the application
         * @return the SQLiteDatabase object which handles SQL activity on the database
         */
        public synchronized SQLiteDatabase getDatabase(Context context) {
            //Check if the database exists and is open, if not open a new one
            if (mDatabase == null || !mDatabase.isOpen()) {
                //create a new DatabaseHelper object
                DatabaseHelper s = new DatabaseHelper(context);
                // Every operation below closes the database when it is done, so it is reopened
                // here on the next use.
                mDatabase = s.getWritableDatabase();

                // Enable locking
                if (mDatabase != null) {
                    mDatabase.setLockingEnabled(true);
                }
            }

            return mDatabase;
        }

        /**
         * Clear the local individual database by deleting all items
         */
        protected void clear() {
            /* Get the database for writing */
            SQLiteDatabase database = getDatabase(mContext);

            /* Execute a delete SQL command */
            String delete = "DELETE FROM " + TABLE_NAME;
            // Rows are removed but the table stays, so later upserts need no onCreate.
            database.execSQL(delete);

            /* Close the database */
            database.close();
        }

        /**
         * @param person the PersonModel object to be upserted into the SqlPersonModel database
         */
        protected void upsert(PersonModel person) {
            /* Get a writetable database */
            SQLiteDatabase database = getDatabase(mContext);

            /* Create a compiled statement */
            SQLiteStatement insertSQLiteStatment = database.compileStatement(
                    "REPLACE INTO " + TABLE_NAME + " (" +
                            ID + ", " +
                            ACCOUNT_ID + ", " +
                            FIRST_NAME + ", " +
                            INFIX + ", " +
                            LAST_NAME + ", " +
                            DATE_OF_BIRTH + ", " +
                            GENDER + ", " +
                            ADDRESSID + ", " +
                            STREET + ", " +
                            HOUSE_NUMBER + ", " +
                            HOUSE_NUMBER_ADDITION + ", " +
                            POSTAL_CODE + ", " +
                            CITY + ", " +
                            COUNTRY_ISO + ", " +
                            OVERRULED_ADDRESS + ", " +
                            PHONE_NUMBER + ", " +
                            PHONE_NUMBER_ID + ", " +
                            EMAIL + ", " +
                            AVATAR_URL + ", " +
                            HAS_FACEBOOK + ", " +
                            MISC +
                            " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            try {
                /* Start a transaction */
                database.beginTransaction();
                try {

                    /* Bind the parameters */
                    insertSQLiteStatment.bindString(1, person.id);
                    insertSQLiteStatment.bindString(2, person.accountId);
                    insertSQLiteStatment.bindString(3, person.firstName);
                    insertSQLiteStatment.bindString(4, person.infix);
                    insertSQLiteStatment.bindString(5, person.lastName);
                    insertSQLiteStatment.bindLong(6, person.dateOfBirth.getTime());
                    insertSQLiteStatment.bindLong(7, person.gender);
                    insertSQLiteStatment.bindString(8, person.addressId);
                    insertSQLiteStatment.bindString(9, person.street);
                    insertSQLiteStatment.bindLong(10, person.houseNumber);
                    insertSQLiteStatment.bindString(11, person.houseNumberAddition);
                    insertSQLiteStatment.bindString(12, person.postalCode);
                    insertSQLiteStatment.bindString(13, person.city);
                    insertSQLiteStatment.bindString(14, person.countryISO);
                    insertSQLiteStatment.bindLong(15, person.overruledAddress ? 1 : 0);
                    insertSQLiteStatment.bindString(16, person.phoneNumber);
                    insertSQLiteStatment.bindString(17, person.phoneNumberId);
                    insertSQLiteStatment.bindString(18, person.email);
                    insertSQLiteStatment.bindString(19, person.avatarUrl);
                    insertSQLiteStatment.bindLong(20, person.hasFacebook ? 1L : 0L);
                    // misc is stored as JSON text such as "{"private":{},"public":{}}", each inner
                    // map made an object of its own as SXAuth does. loadFromDatabase reads it back
                    // through new JSONObject.
                    Map<String, Object> miscObjects = new HashMap<String, Object>();
                    for (Map.Entry<String, Map<String, Object>> miscEntry : person.misc.entrySet()) {
                        miscObjects.put(miscEntry.getKey(), new JSONObject(miscEntry.getValue()));
                    }
                    insertSQLiteStatment.bindString(21, new JSONObject(miscObjects).toString());

                    /* Execute the SQL statement to insert the values */
                    insertSQLiteStatment.executeInsert();
                    /* Execute clearbindings to remove the now non required binds */
                    insertSQLiteStatment.clearBindings();

                    /* Set the transaction as successful */
                    database.setTransactionSuccessful();

                } finally {
                    /* End the transaction (this will commit the changes)*/
                    database.endTransaction();
                }
            } finally {
                insertSQLiteStatment.close();

                /* Close the database */
                database.close();
            }

        }

        /**
         * Tries to load the Person object from the local database into local memory
         *
         * @return true if loading was successful, false if unsuccessful (maybe no data in database)
         */
        boolean loadFromDatabase() {
            /* Get the database */
            SQLiteDatabase database = getDatabase(mContext);

            /* Create a query which retrieves all data in the database */
            String[] mPersonProjection = new String[]{
                    ID,
                    ACCOUNT_ID,
                    FIRST_NAME,
                    INFIX,
                    LAST_NAME,
                    DATE_OF_BIRTH,
                    GENDER,
                    ADDRESSID,
                    STREET,
                    HOUSE_NUMBER,
                    HOUSE_NUMBER_ADDITION,
                    POSTAL_CODE,
                    CITY,
                    COUNTRY_ISO,
                    OVERRULED_ADDRESS,
                    PHONE_NUMBER,
                    PHONE_NUMBER_ID,
                    EMAIL,
                    AVATAR_URL,
                    HAS_FACEBOOK,
                    MISC
            };

            /* Perform the query and get a cursor */
            Cursor cursor = database.query(TABLE_NAME, mPersonProjection, null, null, null, null, null);


            /* If for some reason after running the query the cursor doesn't exist, close the database
             * and return that the loading failed */
            if (cursor == null) {
                database.close();
                return false;
            }
            /* If the cursor doesn't contain any valid data, clean the query and return that the
                loading failed */
            if (cursor.getCount() == 0) {
                cleanQuery(cursor, database);
                return false;
            }
            /* The database is expected to contain only one Person; with multiple rows the last one is kept */
            msPerson = new PersonModel();
            if (cursor.getCount() > 1) {
                Log.e(TAG, "Multiple persons found in local database?!");
            }
            int idIndex = cursor.getColumnIndex(ID);
            int accountIdIndex = cursor.getColumnIndex(ACCOUNT_ID);
            int firstNameIndex = cursor.getColumnIndex(FIRST_NAME);
            int infixIndex = cursor.getColumnIndex(INFIX);
            int lastNameIndex = cursor.getColumnIndex(LAST_NAME);
            int dateOfBirthIndex = cursor.getColumnIndex(DATE_OF_BIRTH);
            int genderIndex = cursor.getColumnIndex(GENDER);
            int addressIdIndex = cursor.getColumnIndex(ADDRESSID);
            int streetIndex = cursor.getColumnIndex(STREET);
            int houseNumberIndex = cursor.getColumnIndex(HOUSE_NUMBER);
            int houseNumberAdditionIndex = cursor.getColumnIndex(HOUSE_NUMBER_ADDITION);
            int postalCodeIndex = cursor.getColumnIndex(POSTAL_CODE);
            int cityIndex = cursor.getColumnIndex(CITY);
            int countryISOIndex = cursor.getColumnIndex(COUNTRY_ISO);
            int overruledAddressIndex = cursor.getColumnIndex(OVERRULED_ADDRESS);
            int phoneNumberIndex = cursor.getColumnIndex(PHONE_NUMBER);
            int phoneNumberIdIndex = cursor.getColumnIndex(PHONE_NUMBER_ID);
            int emailIndex = cursor.getColumnIndex(EMAIL);
            int avatarUrlIndex = cursor.getColumnIndex(AVATAR_URL);
            int hasFacebookIndex = cursor.getColumnIndex(HAS_FACEBOOK);
            int miscIndex = cursor.getColumnIndex(MISC);


            if (cursor.moveToFirst()) {
                do {
                    msPerson = new PersonModel();
                    msPerson.id = cursor.getString(idIndex);
                    msPerson.accountId = cursor.getString(accountIdIndex);
                    msPerson.firstName = cursor.getString(firstNameIndex);
                    msPerson.infix = cursor.getString(infixIndex);
                    msPerson.lastName = cursor.getString(lastNameIndex);
                    // upsert stores the date as epoch milliseconds.
                    msPerson.dateOfBirth = new Date(cursor.getLong(dateOfBirthIndex));
                    msPerson.gender = cursor.getInt(genderIndex);
                    msPerson.addressId = cursor.getString(addressIdIndex);
                    msPerson.street = cursor.getString(streetIndex);
                    msPerson.houseNumber = cursor.getInt(houseNumberIndex);
                    msPerson.houseNumberAddition = cursor.getString(houseNumberAdditionIndex);
                    msPerson.postalCode = cursor.getString(postalCodeIndex);
                    msPerson.city = cursor.getString(cityIndex);
                    msPerson.countryISO = cursor.getString(countryISOIndex);
                    // Booleans are stored as 0 and 1; any other value reads as false.
                    msPerson.overruledAddress = (cursor.getInt(overruledAddressIndex) == 1);
                    msPerson.phoneNumber = cursor.getString(phoneNumberIndex);
                    msPerson.phoneNumberId = cursor.getString(phoneNumberIdIndex);
                    msPerson.email = cursor.getString(emailIndex);
                    msPerson.avatarUrl = cursor.getString(avatarUrlIndex);
                    msPerson.hasFacebook = (cursor.getInt(hasFacebookIndex) == 1);

                    try {
                        // If the stored misc text cannot be parsed, the stack trace is printed and
                        // misc stays null. The row still loads and true is returned; the optin
                        // handler checks for a null misc.
                        msPerson.misc = getMisc(new JSONObject(cursor.getString(miscIndex)));
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }

            /* Clean the query and return that the loading succeeded */
            cleanQuery(cursor, database);

            // True means at least one row was read and msPerson now holds it.
            return true;
        }

        /**
         * Clean the query and database. Close them both after which the data from the Cursor can
         * no longer be retrieved.
         *
         * @param cursor   the cursor used for the query
         * @param database the database to close
         */
        private void cleanQuery(Cursor cursor, SQLiteDatabase database) {
            // The cursor is closed before its database.
            cursor.close();
            database.close();
        }
    }

    /***********************************************************************************************
     ***************************************PRIVATE VOLLEY LISTENER CLASSES*************************
     **********************************************************************************************/

    /**
     * The PersonResponseListener handles the result of a volley call and parses the
     * results. The result of a volley call could be a succes or a failure, which differs
     * how the mPersonListener should be called
     */
    protected class PersonResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        /**
         * Report back that the volley call returned an error
         *
         * @param volleyError the volley error number and message
         */
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // On a network error, msPerson and the database are left unchanged.
            mPersonListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        /**
         * Report back that the volley call returned some data. This data needs to be parsed
         * and the Person object needs to be created. Then inform if the parsing of the data was a success
         * or failure
         *
         * @param response the JSON response from the get call
         */
        @Override
        public void onResponse(JSONObject response) {
            // status is a field of the JSON body; only 200 counts as success.
            try {
                /* If the returned JSON status code is 200 the result was okay */
                if (response.getInt("status") == 200) {
                    /* Parse the JSON to get the Person information */
                    msPerson = parsePersonResult(response.getJSONObject("result").getJSONObject("person"));
                    /* Create or replace the local database entry with the updated Person object */
                    mSqlPersonModel.upsert(msPerson);

                    // msPerson is set and stored before this call, so the listener can read it
                    // through getLoadedPerson.
                    mPersonListener.onLoadingCompleted();
                }

                /* If the returned status code was anything different than 200 then something
                went wrong */
                else {
                    Log.e(TAG, response.getString("message"));
                    mPersonListener.onLoadingFailed(
                            ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                // This branch matches the exact message text of the JSONException thrown when
                // "person" holds the boolean false instead of an object. In that case the local
                // account is logged out before the failure is reported. If the message wording or
                // the JSON library changes, the match stops working without any error and only the
                // generic failure remains.
                if (e.getMessage().equals("Value false at person of type java.lang.Boolean cannot be converted to JSONObject")) {
                    Account.logout(mContext);
                }
                mPersonListener.onLoadingFailed(
                        ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * The EditPersonResponseListener handles the result of a volley call and parses the
     * results. The result of a volley call could be a succes or a failure, which differs
     * how the mEditPersonControllerListener should be called
     */
    protected class EditPersonResponseListener implements Response.Listener<String>, Response.ErrorListener {
        /**
         * Report back that the volley call returned an error
         *
         * @param volleyError the volley error number and message
         */
        @Override
        public void onErrorResponse(VolleyError volleyError) {

            mEditPersonControllerListener.onLoadingFailed(
                    ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        /**
         * Report back that the volley call returned some data. This data needs to be parsed
         * and the Person object needs to be created. Then inform if the parsing of the data was a success
         * or failure
         *
         * @param responseStr the JSON response string from the put call
         */
        @Override
        public void onResponse(String responseStr) {
            try {
                // A body that cannot be parsed throws JSONException and is reported as
                // "ConnectionError".
                JSONObject response = new JSONObject(responseStr);

        /* If the returned JSON status code is 200 the result was okay */
                if (response.getInt("status") == 200) {
                /* Parse the JSON to get the Person information */
                    msPerson = parsePersonResult(response.getJSONObject("result").
                            getJSONObject("person"));
                    /* Create or replace the local database entry with the updated Person object */
                    mSqlPersonModel.upsert(msPerson);

                    // The new person is already in memory and in the database when the listener
                    // hears of it.
                    mEditPersonControllerListener.onLoadingCompleted();
                }
                else {
                    mEditPersonControllerListener.onLoadingFailed(
                            ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mEditPersonControllerListener.onLoadingFailed(
                        ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * The EditPersonOptinResponseListener handles the result of a volley call and
     * parses the results. The result of a volley call could be a succes or a
     * failure, which differs how the mEditPersonOptinControllerListener should be called
     */
    protected class EditPersonOptinResponseListener implements Response.Listener<String>, Response.ErrorListener {
        /**
         * This is the optin value sent with the request, kept so the callback can report and store
         * it.
         */
        private boolean mOptin;

        public EditPersonOptinResponseListener(boolean optin) {
            this.mOptin = optin;
        }

        /**
         * Report back that the volley call returned an error
         *
         * @param volleyError the volley error number and message
         */
        @Override
        public void onErrorResponse(VolleyError volleyError) {

            mEditPersonOptinControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        /**
         * Report back that the volley call returned some data. On success the new optin value
         * is stored in the loaded Person object. Then inform if the call was a success
         * or failure
         *
         * @param responseStr the JSON response string from the put call
         */
        @Override
        public void onResponse(String responseStr) {
            try {
                JSONObject response = new JSONObject(responseStr);

                /* If the returned JSON status code is 200 the result was okay */
                if (response.getInt("status") == 200) {
                    /* Store the new optin value in the private misc of the loaded Person */
                    if (msPerson != null && msPerson.misc != null) {
                        if (!msPerson.misc.containsKey("private")) {
                            msPerson.misc.put("private", new HashMap<String, Object>());
                        }
                        Map<String, Object> privateMisc = msPerson.misc.get("private");
                        // The key is the same Config OPTIN value used as the last path segment of
                        // the request URL.
                        privateMisc.put(Config.getInstance(mContext).OPTIN(), mOptin);
                    }

                    /* Tell the listener that the optin has been changed */
                    mEditPersonOptinControllerListener.onLoadingCompleted(mOptin);
                }
                else {
                    mEditPersonOptinControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mEditPersonOptinControllerListener.onLoadingFailed(
                        ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    protected class PersonUpdatePushFiltersResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError err) {
            mPutPushMessageControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, err)));
        }

        @Override
        public void onResponse(String responseStr) {
            try {
                JSONObject response = new JSONObject(responseStr);

                // Completion is reported only for a body status of 200.
                if (response.getInt("status") == 200) {
                   /* Tell the listener that the changing of the filters has been completed */
                    mPutPushMessageControllerListener.onCompleted();
                } else {
                    // Something went wrong
                    mPutPushMessageControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mPutPushMessageControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    protected class PersonAddPushMessageResponeListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError err) {
            mAddPushMessageControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, err)));
        }

        @Override
        public void onResponse(String responseStr) {
            try {
                JSONObject response = new JSONObject(responseStr);

                if (response.getInt("status") == 200) {
                   /* Tell the listener that the device has been registered for push messages */
                    mAddPushMessageControllerListener.onCompleted();
                } else {
                    // Something went wrong
                    mAddPushMessageControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mAddPushMessageControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    protected class PersonRemovePushMessageResponeListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError err) {
            mRemovePushMessageControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, err)));
        }

        @Override
        public void onResponse(String responseStr) {
            try {
                JSONObject response = new JSONObject(responseStr);

                if (response.getInt("status") == 200) {
                   /* Tell the listener that the device has been removed from push messages */
                    mRemovePushMessageControllerListener.onCompleted();
                } else {
                    // Something went wrong
                    mRemovePushMessageControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
               }
            } catch (JSONException e) {
                mRemovePushMessageControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }
}
