/*
 * Fetches the shop category list from the shop server or from an on-device SQLite cache and hands
 * it to one listener. loadData answers from the in-memory list first, then from the database, and
 * sends a Volley GET only when both are empty. The response listener parses the JSON into the
 * shared mCategoryList, replaces the cached rows with it and then reports completion. That single
 * list object is shared by the parser, the SQLite helper and the listener callbacks, and it is
 * cleared and refilled in place rather than replaced. Requests are tagged with the controller, so
 * stop can cancel every request still pending.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles fetching and storing the shop categories and notifies registered listeners on changes.
  */
public class CategoryController {

    /**
     * Receives the result of loading the categories.
     */
    public interface CategoryControllerListener {

        /**
         * Sent when the {@link CategoryController} has finished loading successfully.
         */
        void onLoadingCompleted(ArrayList<CategoryModel> categoryList);

        /**
         * Sent when an error occured while loading the list, with a localized error message.
         */
        void onLoadingFailed(String errorString);
    }

    /**
     * Used for the config lookup, the request queue, the database helper and the localization of
     * error messages inside the response callbacks.
     */
    protected Context mContext=null;
    private CategoryControllerListener mCategoryListener;
    /**
     * Callers receive this same list object in onLoadingCompleted, so a later parseResult or
     * loadFromDatabase on this controller changes what they hold.
     */
    protected ArrayList<CategoryModel> mCategoryList;
    private SqlCategoryModel mSqlCategoryModel;
    private static final String TAG = "BannersController";

    public CategoryController(final Context context) {

        mContext = context;
        mCategoryList = new ArrayList<CategoryModel>();
        // Creating the helper does not open the database file; that happens on the first
        // getReadableDatabase or getWritableDatabase call.
        mSqlCategoryModel=new SqlCategoryModel(context);
    }

    /**
     * Only the stored rows are deleted; mCategoryList keeps its items, so loadData still answers
     * from memory until that list is empty.
     */
    public void clearData(){
        mSqlCategoryModel.clear();
    }

    /**
     * Loads the categories from the database, or from the server when none are stored.
     */
    public void loadData(Context context, final CategoryControllerListener categoryListener) {

        // Set before any request is issued, because the response listener reads this field to know
        // whom to notify.
        this.mCategoryListener = categoryListener;
        // Short-circuit order matters: when memory already holds categories the database is not
        // read at all. Otherwise loadFromDatabase refills mCategoryList and returns false only for
        // an empty table. Example: first call after install gives size 0 and no rows, so a request
        // goes out; a second call on the same controller finds items in memory and calls back at
        // once.
        if(this.mCategoryList.size()==0 && !mSqlCategoryModel.loadFromDatabase()) {
            // SHOP_URL is used as a format string that receives SHOP_VERSION, and "/category/" is
            // appended to the formatted result.
            String url = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION()) + "/category/";
            loadDataFromUrl(context,url);
        }
        else{
            // On this path the callback runs synchronously, before loadData returns; on the
            // network path it comes later from the response listener.
            mCategoryListener.onLoadingCompleted(this.mCategoryList);
        }
    }

    /**
     * Cancels the pending category requests.
     */
    public void stop() {

        // Cancels every request tagged with this controller. Volley delivers neither a response
        // nor an error for a cancelled request, so the listener then gets no callback.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * One listener instance serves as both the success and the error callback of the request.
     */
    protected void loadDataFromUrl(Context context, String url){

        CategoryResponseListener responseListener= new CategoryResponseListener();

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, url,
                null, responseListener, responseListener);
        // The tag is what stop() matches when it cancels.
        jsObjRequest.setTag(this);

        RequestManager.getRequestQueue(context).add(jsObjRequest);
    }

    /**
     * Expects result shaped as {"category":[{"id","name","image"}, ...]}. id and name are
     * required, so getString throws JSONException, which onResponse reports as ConnectionError.
     * image is optional, and optString gives an empty string when it is missing. Because the list
     * is cleared first, a failure partway through leaves only the items parsed before the bad
     * entry.
     */
    protected void parseResult(JSONObject result) throws JSONException {

        this.mCategoryList.clear();

        JSONArray categoryObjectList = result.getJSONArray("category");
        for (int i = 0; i < categoryObjectList.length(); ++i) {
            JSONObject categoryObject = categoryObjectList.getJSONObject(i);

            CategoryModel category = new CategoryModel(categoryObject.getString("id"),categoryObject.getString("name"), categoryObject.optString("image"));
            this.mCategoryList.add(category);
        }
    }

    /**
     * Clearing before inserting makes the table mirror exactly the list just parsed instead of
     * appending a second copy of every category.
     */
    protected  void storeResults(){
        clearData();
        mSqlCategoryModel.bulkInsert(mCategoryList);
    }

    /**
     * Handles response
     */
    protected class CategoryResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {

            // The Volley error is first turned into a message key by Utils.parseVolleyError and
            // then localized for display.
            mCategoryListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext,error)));
        }

        @Override
        public void onResponse(JSONObject response) {

            try {
                int status = response.getInt("status");
                // Only status 200 counts as success; a missing status or result field throws and
                // ends in the ConnectionError branch. The steps are parse, store, notify, so the
                // database already holds the new rows when the listener runs.
                if(status == 200) {
                    JSONObject result= response.getJSONObject("result");
                    parseResult(result);
                    storeResults();
                    mCategoryListener.onLoadingCompleted(mCategoryList);
                }
                else{

                    // If the error response carries no message field, getString throws here and
                    // the catch reports ConnectionError instead.
                    Log.e(CategoryController.TAG, response.getString("message"));
                    mCategoryListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }

            } catch (JSONException e) {

                mCategoryListener.onLoadingFailed(ErrorLocalization.localize(mContext,"ConnectionError"));
            }
        }
    }

    /**
     * The cache table has three text columns and no key, so nothing stops duplicate rows; rows are
     * only ever replaced by clear followed by bulkInsert.
     */
    protected class SqlCategoryModel extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "category.db";
        private static final int DATABASE_VERSION = 2;
        private static final String TABLE_NAME = "category";
        private static final String ID = "id";
        private static final String NAME= "name";
        private static final String IMAGE = "image";
        private static final String TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        ID + " TEXT NOT NULL, " +
                        NAME + " TEXT," +
                        IMAGE + " TEXT " +
                        ");";

        SqlCategoryModel(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        protected void clear(){
            SQLiteDatabase db = this.getWritableDatabase();
            String deleteSQL="DELETE FROM "+ TABLE_NAME;
            db.execSQL(deleteSQL);
            db.close();

        }

        /**
         * One compiled statement is reused for every row, with its bindings cleared after each
         * insert. All inserts run in one transaction, so if any insert throws, endTransaction runs
         * without setTransactionSuccessful and none of the rows are kept. Each model's id, name
         * and image must be non-null, because bindString rejects null.
         */
        protected void bulkInsert(ArrayList<CategoryModel> models){
            SQLiteDatabase db = this.getWritableDatabase();
            String insertSQL="INSERT INTO " + TABLE_NAME + " (" + ID + ", " + NAME + ", " + IMAGE + " ) VALUES (?, ?, ?)";
            SQLiteStatement insertSQLiteStatment = db.compileStatement(insertSQL);
            try {
                db.beginTransaction();
                try {
                    for( CategoryModel categoryModel : models){
                        insertSQLiteStatment.bindString(1, categoryModel.getId());
                        insertSQLiteStatment.bindString(2, categoryModel.getName());
                        insertSQLiteStatment.bindString(3, categoryModel.getImage());
                        insertSQLiteStatment.executeInsert();
                        insertSQLiteStatment.clearBindings();
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                // The outer finally closes the statement and the database even when an insert
                // throws.
                insertSQLiteStatment.close();
                db.close();
            }
        }
        /**
         * Empties mCategoryList before reading, so the list is also empty when this returns false.
         * It returns true only when at least one row was read, and fills the list in table order.
         */
        public boolean loadFromDatabase() {
            mCategoryList.clear();

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, new String[]{ID, NAME, IMAGE}, null, null, null, null, null);
            boolean databaseHasData=true;
            if (cursor != null && cursor.getCount() != 0) {

                int idIndex = cursor.getColumnIndex(ID);
                int nameIndex= cursor.getColumnIndex(NAME);
                int imageIndex= cursor.getColumnIndex(IMAGE);
                if (cursor.moveToFirst()) {
                    do {
                        CategoryModel category = new CategoryModel(cursor.getString(idIndex),cursor.getString(nameIndex), cursor.getString(imageIndex));
                        mCategoryList.add(category);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.close();
            } else {
                cursor.close();
                databaseHasData= false;
                db.close();
            }
            return databaseHasData;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(TABLE_CREATE);
        }

        /**
         * Any version change, whether upgrade or downgrade, drops and recreates the table and
         * discards the cached categories; the next loadData on an empty list then fetches from the
         * server.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            db.execSQL(TABLE_CREATE);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            db.execSQL(TABLE_CREATE);
        }
    }
}
