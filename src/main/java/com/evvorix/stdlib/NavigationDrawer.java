package com.evvorix.stdlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.stdlib.volley.RequestManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class NavigationDrawer extends BaseActivity {
    public static final String UPDATE_MENU = "updateMenu";
    public static final String SWITCH_FRAGMENT = "switchFragment";
    public static final String TAG = "NavigationDrawer";

    protected View mHeaderView;
    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawer;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected MenuAdapter mMenuAdapter;
    protected Fragment.SavedState mSavedFragmentInstanceState;
    /**
     * Toggle for the toggle menu to show the header menu items (default: false)
     */
    protected boolean mHeaderToggle = false;
    protected static final String HEADER_TOGGLE_TAG = "headerToggleTag";
    protected String mActiveFragmentId = null;
    private ArrayList<ConfigParser.MenuItem> mActiveMenuItems;

    /**
     * Broadcast receiver to update the menu.
     * To call this:
     *      Intent i = new Intent(UPDATE_MENU);
     *      LocalBroadcastManager.getInstance(this).sendBroadcast(i);
     */
    private BroadcastReceiver MenuUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only receives broadcasts between onStart and onStop, while it is registered.
            updateActiveMenuItems();
        }
    };

    /**
     * Broadcast receiver to switch the main fragment.
     * To call this:
     *      Intent i = new Intent(SWITCH_FRAGMENT);
     *      i.putExtra("fragmentId", "fragment_id_to_load")
     *      LocalBroadcastManager.getInstance(this).sendBroadcast(i);
     */
    private BroadcastReceiver SwitchFragmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fragmentId = intent.getStringExtra("fragmentId");
            if (fragmentId != null) {
                // No saved state is passed, so the target page always starts fresh unless a
                // fragment with that tag already exists.
                replaceFragment(fragmentId, null);
                mDrawerLayout.closeDrawer(mDrawer);
            } else {
                Log.e(TAG, "'fragmentId' not set in Intent");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActiveMenuItems = new ArrayList<>();

        //Inflate the navigation drawer layout
        setContentView(R.layout.navigationdrawer);

        // Init actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Init Drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.std_drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawer = (ListView) findViewById(R.id.std_left_drawer);
        LayoutInflater inflater = LayoutInflater.from(this);
        mHeaderView = inflater.inflate(R.layout.menu_header_view, mDrawer, false);
        // The header is added before setAdapter so the ListView wraps the adapter with the header
        // included. Because of this header, every click position in DrawerItemClickListener is
        // shifted by one.
        mDrawer.addHeaderView(mHeaderView, null, true);
        //Do further view customization in updateHeaderView()
        mHeaderView.setOnClickListener(new HeaderItemClickListener());
        mMenuAdapter = new MenuAdapter();
        mDrawer.setAdapter(mMenuAdapter);
        mDrawer.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.std_navigation_drawer_open, R.string.std_navigation_drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                mDrawer.clearAnimation();
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawer.clearAnimation();
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()

                // Track the opening of the Navigation drawer
                Utils.createGAEventButtonPress(NavigationDrawer.this, R.string.ga_menu_button);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                mDrawer.clearAnimation();
            }
        };

        //Restore old states after rotating the screen
        if (savedInstanceState != null) {
            // mHeaderToggle is restored here, before onStart rebuilds the menu, so the header menu
            // is shown again when it was open. updateHeader still clears it when the user is not
            // logged in.
            if (savedInstanceState.containsKey("fragmentId"))
                mActiveFragmentId = savedInstanceState.getString("fragmentId");
            if (savedInstanceState.containsKey(HEADER_TOGGLE_TAG))
                mHeaderToggle = savedInstanceState.getBoolean(HEADER_TOGGLE_TAG);
        } else if (getIntent() != null && getIntent().hasExtra("fragmentId"))
            mActiveFragmentId = getIntent().getStringExtra("fragmentId");

        // The toggle is registered as the drawer listener only after state restore; its icon is
        // synced later in onPostCreate.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The framework calls this after onStart and before onPostCreate, so the id and saved
        // fragment state set here are what onPostCreate passes to replaceFragment.
        if (savedInstanceState.containsKey("fragmentId"))
            mActiveFragmentId = savedInstanceState.getString("fragmentId");
        if (savedInstanceState.containsKey("saveFragmentInstanceState"))
            mSavedFragmentInstanceState = savedInstanceState.getParcelable("saveFragmentInstanceState");
    }

    @Override
    public void onStart() {
        super.onStart();

        updateActiveMenuItems();

        //Register receiver to update the menu
        LocalBroadcastManager.getInstance(this).registerReceiver(MenuUpdatedReceiver, new IntentFilter(UPDATE_MENU));

        //Register receiver to switch the main fragment
        LocalBroadcastManager.getInstance(this).registerReceiver(SwitchFragmentReceiver, new IntentFilter(SWITCH_FRAGMENT));
    }

    @Override
    public void onStop() {
        super.onStop();
        //Un-register receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MenuUpdatedReceiver);
        //Un-register receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(SwitchFragmentReceiver);
    }

    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState
        // has occurred. You need to call this method if you change the DrawerLayout's
        // indicator set.

        replaceFragment(mActiveFragmentId != null ? mActiveFragmentId : mActiveMenuItems.get(0).id,
                mSavedFragmentInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();
        Fragment activeFragment = fm.findFragmentById(R.id.content_frame);

        //Remember the last fragment that was loaded if is still active
        if (activeFragment != null) {
            Fragment.SavedState fragmentSavedState = fm.saveFragmentInstanceState(activeFragment);
            outState.putParcelable("saveFragmentInstanceState", fragmentSavedState);
            // The tag is the menu id given in replaceFragment, so onCreate and
            // onRestoreInstanceState can restore the same page by id.
            outState.putString("fragmentId", activeFragment.getTag());
        }

        // The toggle is saved even when no fragment is active, so the open menu survives rotation
        // on its own.
        outState.putBoolean(HEADER_TOGGLE_TAG, mHeaderToggle);
    }

    protected void headerClick() {
        Log.d(TAG, "Implement headerClick() in subclass");
    }

    protected void headerLoggedInClick() {
        Log.d(TAG, "Implement headerLoggedInClick() in subclass");
    }

    /**
     * Called when the back button is pressed
     *
     * @return true if the app will be terminated
     */
    public boolean checkForExitOnBackPressed() {
        //Before exiting the app the first menu item should be selected.
        //If for example a webview that loads another page is open and the user presses "back".
        //Send him back to the first menu item first.
        FragmentManager fm = getSupportFragmentManager();
        Fragment activeFragment = fm.findFragmentById(R.id.content_frame);
        boolean exit = false;

        // Leaves the header menu first, so the home item taken below always comes from the main
        // menu's visible items.
        if (mHeaderToggle) {
            mHeaderToggle = false;
            updateActiveMenuItems();
        }

        ConfigParser.MenuItem homeMenuItem = mActiveMenuItems.get(0);
        // The content frame's fragment tag is its menu id. The app may exit only when that page is
        // the first visible menu item; otherwise that item is loaded and false is returned.
        String menuId = activeFragment.getTag();
        if (menuId.equals(homeMenuItem.id))
            exit = true; //locate home item, exit
        else
            replaceFragment(homeMenuItem.id, null);

        return exit;
    }

    /**
     * Get the fragment class by the menu id
     *
     * @param menuId The menu id
     * @return The fragment class that belongs to the given menu
     */
    protected Class<?> getFragmentClassById(@NonNull final String menuId) {
        Log.d(TAG, "Loading empty fragment, implement this in subclass");
        // By default every id maps to a plain, empty Fragment.
        return Fragment.class;
    }

    /**
     * Get the title of the menu item with the given id from the current menu
     *
     * @param itemId The id of the item
     * @return The title, or an empty string if no item matches
     */
    protected String getTitleByName(final String itemId) {
        String result;
        ArrayList<ConfigParser.MenuItem> menu = getMenuItems();

        for(int i = 0; i < menu.size(); i++) {
            // The first item with a matching id wins. The lookup uses the current menu (header or
            // main), which is the same list the visible items come from.
            if (menu.get(i).id.equals(itemId)) {
                result = menu.get(i).title;
                return result;
            }
        }
        // default return
        result = "";
        return result;
    }

    /**
     * Start a new activity by a given menu id
     * @param menuId The menu id
     * @return true if the activity exists and could be started, false if the handling for this should be the default
     */
    protected boolean loadActivity(String menuId) {
        // Returning false keeps the default handling, which swaps in a fragment for the id.
        return false;
    }

    /**
     * Replace the currently open fragment with another one by a given menu id
     * @param menuId The menu id
     * @param savedInstanceState The state of the last loaded fragment
     */
    protected void replaceFragment(String menuId, Fragment.SavedState savedInstanceState) {
        // Skips the fragment transaction once the activity is finishing, so no page is swapped in
        // on the way out.
        if (isFinishing())
            return;

        FragmentManager fm = getSupportFragmentManager();
        // The menu id doubles as the fragment tag, set by the replace call below. An existing
        // fragment with that tag is reused and no saved state is applied to it.
        Fragment newFragment = fm.findFragmentByTag(menuId);

        if (newFragment == null) {
            // Failed to load fragment from tag, so we need to create it manually
            newFragment = loadFragmentById(menuId);

            if (savedInstanceState != null) {
                // Restore state of the new fragment
                newFragment.setInitialSavedState(savedInstanceState);

                try {
                    // We actually also need to set access on the inherited private variable
                    Class<?> fragmentClass = newFragment.getClass();
                    // This loop ends because newFragment is always a Fragment subclass, so
                    // Fragment.class is reached on the way up.
                    while(!fragmentClass.equals(Fragment.class))
                        fragmentClass = fragmentClass.getSuperclass();

                    // getDeclaredField only finds fields declared on that exact class, which is
                    // why the loop above first climbs from the concrete subclass to Fragment
                    // itself.
                    Field SavedFragmentStateField = fragmentClass.getDeclaredField("mSavedFragmentState");
                    SavedFragmentStateField.setAccessible(true);
                    Bundle mSavedFragmentState = (Bundle) SavedFragmentStateField.get(newFragment);

                    // Set classloader to enable unparcel of possible custom parcelables
                    mSavedFragmentState.setClassLoader(this.getClassLoader());

                } catch (NoSuchFieldException e) {
                    Log.e(TAG, e.getMessage());
                } catch (IllegalAccessException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        } else {
            Log.e(TAG, "loaded from tag");
        }

        fm.beginTransaction().replace(R.id.content_frame, newFragment, menuId).commit();

        // The start item shows the app name as its title instead of its menu title.
        if (menuId.equals("menu_item_start"))
            setTitle(getResources().getString(R.string.std_app_name));
        else
            setTitle(getTitleByName(menuId));

        // This is updated only after the transaction is committed. DrawerItemClickListener
        // compares against it to ignore taps on the page already shown.
        mActiveFragmentId = menuId;
    }

    protected Fragment loadFragmentById(@NonNull String MenuId) {
        Fragment newFragment = null;
        Class<?> fragmentClass = getFragmentClassById(MenuId);

        try {
            // This needs an accessible no-argument constructor. On failure the error is logged and
            // null is returned.
            newFragment = (Fragment) fragmentClass.newInstance();
        } catch (InstantiationException e) {
            Log.wtf(TAG, "Failed to load fragment (InstantiationException) "+MenuId, e);
        } catch (IllegalAccessException e) {
            Log.wtf(TAG, "Failed to load fragment (IllegalAccessException) "+MenuId, e);
        }

        return newFragment;
    }

    /**
     * Returns the count number for a given menu item for example the number of items in cart.
     * @param menuItem  The item for which the count should be returned.
     * @return          The count as String.
     */
    protected String getMenuItemCount(final ConfigParser.MenuItem menuItem) {
        Log.d(TAG, "Unknown count, implement this in subclass");
        // "0" is rendered as an empty badge by getCountMenuItem.
        return "0";
    }

    private ArrayList<ConfigParser.MenuItem> getMenuItems() {
        ArrayList<ConfigParser.MenuItem> menu;
        if (mHeaderToggle)
            menu = ConfigParser.getIntance(this).getHeaderMenu();
        else
            menu = ConfigParser.getIntance(this).getMenu();

        return menu;
    }

    private void updateHeader() {
        // The header menu is only available to logged-in users, so logging out always falls back
        // to the main menu.
        if (!isLoggedIn())
            mHeaderToggle = false;

        // preparing onscreen layout
        if (mHeaderView != null) {
            RoundedImageView headerImage = (RoundedImageView) mHeaderView.findViewById(R.id.menu_header_image);
            TextView headerText = (TextView) mHeaderView.findViewById(R.id.menu_header_title);
            TextView headerSubtitle = (TextView) mHeaderView.findViewById(R.id.menu_header_subtitle);
            ImageView headerNavImage = (ImageView) mHeaderView.findViewById(R.id.menu_header_navigation_image);
            headerNavImage.setImageResource(mHeaderToggle ? R.drawable.ic_arrow_drop_up : R.drawable.ic_arrow_drop_down);
            updateHeaderView(headerImage, headerText, headerSubtitle, headerNavImage);
        } else
            Log.d(TAG, "headerView == null");
    }

    /**
     * Updates the view of the header, for example with the name and e-mail of the logged in user.
     *
     * @param headerImage         {@link RoundedImageView} of the header menu
     * @param headerText        {@link TextView} of the header menu
     * @param headerSubtitle    {@link TextView} of the header menu
     * @param headerNavImage    {@link ImageView} of the header menu
     */
    protected void updateHeaderView(RoundedImageView headerImage, TextView headerText,
                                 TextView headerSubtitle, ImageView headerNavImage){

        // The subclass fills the header text for logged-in users; this base class only shows the
        // navigation arrow.
        if (isLoggedIn()) {
            // Show the navigation indicator
            headerNavImage.setVisibility(View.VISIBLE);

            Log.d(TAG, "Override isLoggedIn() in subclass");
        } else {
            headerText.setText(getResources().getString(R.string.std_menu_header_title));
            headerSubtitle.setText(getResources().getString(R.string.std_menu_header_subtitle));
            headerNavImage.setVisibility(View.GONE);
        }
    }

    /**
     * Disables the interaction with the drawer, fills the header and the items shown
     * in the {@link MenuAdapter} depending on the login state, then enables the interaction again.
     */
    protected void updateActiveMenuItems() {
        // Interaction is blocked while the visible list is cleared and refilled, then enabled
        // again after the adapter has been notified.
        Utils.disableUserInteraction(mDrawer, true);
        // preparing onscreen layout
        updateHeader();
        // Get all items in menu
        ArrayList<ConfigParser.MenuItem> menu = getMenuItems();
        mActiveMenuItems.clear();

        // Get items that should actually be displayed depending on login state
        for (int i = 0; i < menu.size(); i++) {
            ConfigParser.MenuItem item = menu.get(i);
            // Items whose visibility is not one of these three values are never shown.
            switch (item.visibility) {
                case "always":
                    mActiveMenuItems.add(item);
                    break;
                case "ifLoggedIn":
                    if (isLoggedIn())
                        mActiveMenuItems.add(item);
                    break;
                case "ifNotLoggedIn":
                    if (!isLoggedIn())
                        mActiveMenuItems.add(item);
                    break;
            }
        }
        mMenuAdapter.notifyDataSetChanged();
        Utils.disableUserInteraction(mDrawer, false);
    }

    private View getCountMenuItem(View convertView, ViewGroup parent, ConfigParser.MenuItem item) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.menu_item_count, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.std_menu_item_count_text);
        int itemDrawable = getMenuItemDrawable(item.id);
        text.setCompoundDrawablesWithIntrinsicBounds(itemDrawable, 0, 0, 0);
        convertView.setBackgroundResource(getMenuDrawable(item.id));

        TextView count = (TextView) convertView.findViewById(R.id.std_menu_item_count_count);
        String num = getMenuItemCount(item);
        // A count of "0" leaves the badge empty instead of showing a zero.
        if (num.equals("0")) {
            num = "";
        }
        count.setText(num);

        String itemTitle = getTitleByName(item.id);
        text.setText(itemTitle);
        return convertView;
    }

    private View getMenuItemView(View convertView, ViewGroup parent, ConfigParser.MenuItem item) {
        // convertView is only ever a recycled view of the same view type, so an existing view
        // already has the menu_item layout.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            convertView = inflater.inflate(R.layout.menu_item, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.std_menu_item_text);
        int itemDrawable = getMenuItemDrawable(item.id);
        text.setCompoundDrawablesWithIntrinsicBounds(itemDrawable,0,0,0);
        convertView.setBackgroundResource(getMenuDrawable(item.id));

        String itemTitle = getTitleByName(item.id);
        text.setText(itemTitle);
        return convertView;
    }

    private View getMenuItem2View(View convertView, ViewGroup parent, ConfigParser.MenuItem item) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            convertView = inflater.inflate(R.layout.menu_item_2, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.std_menu_item_text);
        int itemDrawable = getMenuItemDrawable(item.id);
        text.setCompoundDrawablesWithIntrinsicBounds(itemDrawable,0,0,0);
        convertView.setBackgroundResource(getMenuDrawable(item.id));

        String itemTitle = getTitleByName(item.id);
        text.setText(itemTitle);
        return convertView;
    }

    private View getImageMenuItem(View convertView, ViewGroup parent, ConfigParser.MenuItem item) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.menu_item_image, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.std_menu_item_image_text);
        convertView.setBackgroundResource(getMenuDrawable(item.id));

        RoundedImageView image = (RoundedImageView) convertView.findViewById(R.id.std_menu_item_image_image);
        image.setDefaultImageResId(R.drawable.profile_placeholder);

        String imageUrl = getImageMenuItemUrl();
        // With no URL the placeholder set above stays visible.
        if (imageUrl != null)
            image.setImageUrl(imageUrl, RequestManager.getImageLoader(this));

        String itemTitle = getTitleByName(item.id);
        text.setText(itemTitle);
        return convertView;
    }

    /**
     * Returns the url of the image for the {@link RoundedImageView} of the
     * {@link com.evvorix.stdlib.ConfigParser.MenuItem} that uses the style "menu_item_image".
     * @return  The Image url String as String
     */
    protected String getImageMenuItemUrl() {
        Log.e(TAG, "getImageMenuItemUrl not implemented in subclass");
        return null;
    }

    private View getViewHeader(View convertView, ViewGroup parent, ConfigParser.MenuItem item) {
        if (convertView == null) {
            LayoutInflater inflter = LayoutInflater.from(this);
            convertView = inflter.inflate(R.layout.menu_item_header, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.std_menu_item_header_text);
        convertView.setBackgroundResource(getMenuDrawable(item.id));

        String itemTitle = getTitleByName(item.id);
        text.setText(itemTitle);
        return convertView;
    }

    private View getViewHeader2(View convertView, ViewGroup parent, ConfigParser.MenuItem item) {
        if (convertView == null) {
            LayoutInflater inflter = LayoutInflater.from(this);
            convertView = inflter.inflate(R.layout.menu_item_header_2, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.std_menu_item_header_text);
        convertView.setBackgroundResource(getMenuDrawable(item.id));

        String itemTitle = getTitleByName(item.id);
        text.setText(itemTitle);
        return convertView;
    }

    /**
     * Returns the id of a drawable (or similar) which is displayed as background for the {@link com.evvorix.stdlib.ConfigParser.MenuItem}
     * depending on the {@link com.evvorix.stdlib.ConfigParser.MenuItem} id.
     * @param itemId    {@link com.evvorix.stdlib.ConfigParser.MenuItem#id} String as String
     * @return          The id of the background as DrawableRes
     */
    @DrawableRes
    protected int getMenuDrawable(String itemId) {
        return 0;
    }

    /**
     * Returns the id of a drawable (or similar) which is displayed as icon for the {@link com.evvorix.stdlib.ConfigParser.MenuItem}
     * depending on the {@link com.evvorix.stdlib.ConfigParser.MenuItem} id.
     * @param itemId    {@link com.evvorix.stdlib.ConfigParser.MenuItem#id} String as String
     * @return          The id of the drawable (or similar) as DrawableRes
     */
    @DrawableRes
    protected int getMenuItemDrawable(String itemId) {
        return 0;
    }

    protected boolean isLoggedIn() {
        Log.e(TAG, "isLoggedIn not implemented in subclass");
        return false;
    }

    protected class MenuAdapter extends BaseAdapter {
        public static final int MENU_ITEM_HEADER    = 0;
        public static final int MENU_ITEM_HEADER_2  = 1;
        public static final int MENU_ITEM           = 2;
        public static final int MENU_ITEM_2         = 3;
        public static final int MENU_ITEM_IMAGE     = 4;
        public static final int MENU_ITEM_COUNT     = 5;
        public static final int MENU_ITEM_DEFAULT     = 6;

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // MenuAdapter sees plain indices into mActiveMenuItems because the header offset is
            // handled by the ListView wrapper. Positions past the end count as disabled instead of
            // throwing.
            return position >= mActiveMenuItems.size() ? false : mActiveMenuItems.get(position).clickable;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return mActiveMenuItems.size();
        }

        @Override
        public String getItem(int position) {
            return position >= mActiveMenuItems.size() ? null : mActiveMenuItems.get(position).title;
        }

        @Override
        public long getItemId(int position) {
            // With hasStableIds returning true, the id comes from the title's hash. Two visible
            // items with equal titles therefore share an id.
            return position >= mActiveMenuItems.size() ? 0 : mActiveMenuItems.get(position).title.hashCode();
        }

        @Override
        public int getItemViewType(int pos) {
            ConfigParser.MenuItem item = mActiveMenuItems.get(pos);

            int result;

            // Styles not listed, including menu_item_header_account, fall through to
            // MENU_ITEM_DEFAULT.
            switch (item.style) {
                case "menu_item_header_1":
                    result = MENU_ITEM_HEADER;
                    break;
                case "menu_item_header_2":
                    result = MENU_ITEM_HEADER_2;
                    break;
                case "menu_item":
                    result = MENU_ITEM;
                    break;
                case "menu_item_2":
                    result = MENU_ITEM_2;
                    break;
                case "menu_item_image":
                    result = MENU_ITEM_IMAGE;
                    break;
                case "menu_item_count":
                    result = MENU_ITEM_COUNT;
                    break;
                case "menu_item_header_account":
                default:
                    result = MENU_ITEM_DEFAULT;
                    break;
            }
            return result;
        }

        @Override
        public int getViewTypeCount() {
            // This must equal the number of distinct values getItemViewType can return, 0 to 6
            // here. Adding a style constant without raising it breaks view recycling.
            return 7;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConfigParser.MenuItem item = mActiveMenuItems.get(position);
            View v;
            int viewType = getItemViewType(position);

            switch (viewType) {
                case MENU_ITEM_HEADER:
                    v = getViewHeader(convertView, parent, item);
                    break;
                case MENU_ITEM_HEADER_2:
                    v = getViewHeader2(convertView, parent, item);
                    break;
                case MENU_ITEM:
                    v = getMenuItemView(convertView, parent, item);
                    break;
                case MENU_ITEM_2:
                    v = getMenuItem2View(convertView, parent, item);
                    break;
                case MENU_ITEM_IMAGE:
                    v = getImageMenuItem(convertView, parent, item);
                    break;
                case MENU_ITEM_COUNT:
                    v = getCountMenuItem(convertView, parent, item);
                    break;
                // This view uses a plain list layout that shows the item title.
                case MENU_ITEM_DEFAULT: {
                    Log.e(TAG, "MenuItem Style not found: " + item.style + " using default style");
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    v = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                    ((TextView) v.findViewById(android.R.id.text1)).setText(getTitleByName(item.id));
                    break;
                }
                default:
                    // getItemViewType only returns 0 to 6, so this branch is not reached.
                    throw new IllegalStateException("Illegal internal state");
            }
            return v;
        }
    }

    // The click listener for ListView in the navigation drawer
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ConfigParser.MenuItem newMenuItem;

            try {
                // The drawer ListView has a header view at position 0, so adapter positions here
                // are one ahead of indices into mActiveMenuItems; position 1 maps to item 0.
                newMenuItem = mActiveMenuItems.get(position - 1);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, ""+e);
                return;
            }

            // mActiveFragmentId is set by replaceFragment in onPostCreate before the drawer can be
            // used. Tapping the current page only closes the drawer.
            if (!mActiveFragmentId.equals(newMenuItem.id)) { //If selected menu item isn't same as current page
                // A subclass returns true from loadActivity when it handled the id by starting an
                // activity, and then no fragment is swapped in.
                if (!loadActivity(newMenuItem.id))
                    replaceFragment(newMenuItem.id, null);
            }
            mDrawerLayout.closeDrawer(mDrawer);
        }
    }

    private class HeaderItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isLoggedIn()) {
                //The click listener for the header items
                //Switch the toggle to change the navigation menu to the header items
                ImageView headerNavImage = (ImageView) mHeaderView.findViewById(R.id.menu_header_navigation_image);
                if (mHeaderToggle) {
                    // The arrow points up while the header menu is shown and down while the main
                    // menu is shown.
                    headerNavImage.setImageResource(R.drawable.ic_arrow_drop_down);
                    mHeaderToggle = false;
                } else {
                    headerNavImage.setImageResource(R.drawable.ic_arrow_drop_up);
                    mHeaderToggle = true;
                }
                // The menu is rebuilt for the new toggle state before the subclass hook runs.
                updateActiveMenuItems();
                headerLoggedInClick();
            } else {
                //Header item when not logged in
                headerClick();
            }
        }
    }
}
