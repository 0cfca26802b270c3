/*
 * Handles login completion and logout for the loyalty app on top of SXAuth. After an SXAuth login,
 * onLoginComplete loads the person record, then binds the stored shopping cart or loads the user's
 * cart, and on success the login response gets onUserLoggedIn. Any failure along this chain calls
 * the static logout and then reports a generic localized error. The logout clears the user
 * identifier, the SXAuth session, person data, cart, menu counters and the data of enabled
 * modules. The handlers share mCartController and mPersonController, which stop stops together.
 */
package com.evvorix.loyaltyapp.account;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evvorix.lastdlib.Modules;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.LoyaltyAppApplication;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.coupons.CouponController;
import com.evvorix.loyaltyapp.customercard.CustomerCardController;
import com.evvorix.loyaltyapp.facebook.FacebookController;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.shop.CartController;
import com.evvorix.loyaltyapp.shop.CartModel;

public class Account extends SXAuth {
    protected CartController mCartController;
    protected PersonController mPersonController;

    public Account(Context context) {
        super(context);

        mCartController = new CartController(mContext);
        mPersonController = new PersonController(mContext);
    }

    @Override
    protected void onLoginComplete() {
        // Starts the post-login chain; PersonControllerHandler picks the cart step once the person
        // has loaded.
        mPersonController.loadPerson(new PersonControllerHandler());
    }

    /**
     * Resets local user state and broadcasts updateMenu last, so menu listeners read counters that
     * are already reset. Being static, it needs only a Context, so it also runs outside a login,
     * as in account deletion.
     */
    public static void logout(Context context) {
        LoyaltyAppApplication application = (LoyaltyAppApplication)context.getApplicationContext();
        application.setUserIdentifier(null);

        SXAuth.logout(context);

        PersonController personController = new PersonController(context);
        personController.clearData();

        CartController.logout(context);

        // Reset the menu counters
        MenuCountItemHelper.putCount(context, MenuCountItemHelper.ITEMS_IN_CART, 0);
        MenuCountItemHelper.putCount(context, MenuCountItemHelper.POINTS, 0);
        MenuCountItemHelper.putCount(context, MenuCountItemHelper.NOTIFICATION, 0);

        // With the customer card module on, the user's card is dropped and an anonymous card is
        // requested at once; both callbacks ignore the result, so a failure there does not undo
        // the logout.
        if(Modules.getInstance(context).CUSTOMERCARD()){
            CustomerCardController.logout(context);

            CustomerCardController customerCardController = new CustomerCardController(context);
            customerCardController.getAnonymousCustomerCard(new CustomerCardController.AnonymousCustomerCardControllerListener() {
                @Override
                public void onLoadingFailed(String errorString) {
                    // Nothing to do here. User did successfully logout. Anonymous Customercard is not
                    // count in context of logout.
                }

                @Override
                public void onLoadingCompleted(String barcode, String type) {
                    // User continues to use the application as anonymous user.
                }
            });
        }

        if(Modules.getInstance(context).COUPONS()){
            CouponController.logout(context);
        }

        if(Modules.getInstance(context).FACEBOOK()){
            FacebookController.logout(context);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("updateMenu"));
    }

    /**
     * Final step when a stored cart existed; a binding failure rolls back the login through
     * logout, and the server's error text is replaced by the generic UnknownError message.
     */
    protected class CartControllerHandler implements CartController.CartControllerListener {
        @Override
        public void onFailed(String errorString) {
            logout(mContext);
            mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
        }

        @Override
        public void onCompleted() {
            // User successfully logged in
            mResponse.onUserLoggedIn();
        }
    }

    /**
     * Final step when no cart was stored; behaves like CartControllerHandler but receives the
     * loaded cart, which is not used here.
     */
    protected class GetCartControllerHandler implements CartController.GetCartControllerListener {

        @Override
        public void onFailed(String errorString) {
            logout(mContext);
            mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
        }

        @Override
        public void onCompleted(CartModel cart) {
            // User successfully logged in
            mResponse.onUserLoggedIn();
        }
    }

    protected class PersonControllerHandler implements PersonController.PersonControllerListener {

        @Override
        public void onNoConnection() {
            logout(mContext);
            mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
        }

        @Override
        public void onLoadingFailed(String errorString) {
            logout(mContext);

            // Only this failure path logs the raw error; the caller still sees just the generic
            // message.
            Log.e(Account.class.getSimpleName(), errorString);
            mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
        }

        @Override
        public void onLoadingCompleted() {
            if (CartController.hasCart(mContext)) {
                // A cart is already stored, bind it to the user
                mCartController.bindCurrentShoppingCart(new CartControllerHandler());
            } else {
                // No cart stored yet, load the user's cart
                mCartController.loadShoppingCart(new GetCartControllerHandler());
            }
        }
    }

    @Override
    public void stop() {
        // Stops the two controllers created in the constructor, then the SXAuth work.
        mCartController.stop();
        mPersonController.stop();
        super.stop();
    }
}
