/*
 * Turns a cashback state string into a localized title and message pair. An instance built with a
 * Context acts as the lookup. getStateResult compares the string against known names and builds a
 * new instance through the title/message constructor, which holds only the text.
 */
package com.evvorix.loyaltyapp.cashback;

import android.content.Context;

import com.evvorix.loyaltyapp.R;

public class CashbackStateResult {

    protected Context context;
    protected String title;
    protected String message;

    public CashbackStateResult( Context context ) {
        this.context = context;
    }

    /**
     * Carrier for the lookup result; its context stays null, so it only holds the two strings.
     */
    public CashbackStateResult( String title, String message ) {

        this.title = title;
        this.message = message;
    }

    /**
     * Matching is exact and case-sensitive. A null state throws NullPointerException at the first
     * equals. Any unknown string returns a result whose title and message are both null.
     */
    public CashbackStateResult getStateResult(String state) {

        String title = null;
        String message = null;

        // The first matching branch wins. Each branch reads one title and one message resource
        // from the stored context.
        if (state.equals("Participated")) {

            title = context.getString(R.string.la_cashback_cashback_participated_title);
            message = context.getString(R.string.la_cashback_cashback_participated_message);

        } else if (state.equals("CashbackExpired")) {

            title = context.getString(R.string.la_cashback_cashback_expired_title);
            message = context.getString(R.string.la_cashback_cashback_expired_message);

        } else if (state.equals("CashbackLimitReached")) {

            title = context.getString(R.string.la_cashback_cashback_limit_reached_title);
            message = context.getString(R.string.la_cashback_cashback_limit_reached_message);

        } else if (state.equals("CodeUsed")) {

            title = context.getString(R.string.la_cashback_cashback_code_used_title);
            message = context.getString(R.string.la_cashback_cashback_code_used_message);

        } else if (state.equals("NoCashbackCode")) {

            title = context.getString(R.string.la_cashback_cashback_no_cashback_code_title);
            message = context.getString(R.string.la_cashback_cashback_no_cashback_code_message);

        } else if (state.equals("CodeError")) {

            title = context.getString(R.string.la_cashback_cashback_code_error_title);
            message = context.getString(R.string.la_cashback_cashback_code_error_message);

        } else if (state.equals("AccountBlocked")) {

            title = context.getString(R.string.la_cashback_cashback_account_blocked_title);
            message = context.getString(R.string.la_cashback_cashback_account_blocked_message);

        } else if (state.equals("CashbackMismatch")) {

            title = context.getString(R.string.la_cashback_cashback_mismatch_title);
            message = context.getString(R.string.la_cashback_cashback_mismatch_message);

        } else if (state.equals("FatalError")) {

            // From here to the end of the chain, the states use the la_cashback_uppc_ resource
            // group. The earlier states use la_cashback_cashback_ resources.
            title = context.getString(R.string.la_cashback_uppc_fatal_error_title);
            message = context.getString(R.string.la_cashback_uppc_fatal_error_message);

        } else if (state.equals("CodeInvalid")) {

            title = context.getString(R.string.la_cashback_uppc_code_invalid_title);
            message = context.getString(R.string.la_cashback_uppc_code_invalid_message);

        } else if (state.equals("CodeExpired")) {

            title = context.getString(R.string.la_cashback_uppc_code_expired_title);
            message = context.getString(R.string.la_cashback_uppc_code_expired_message);

        } else if (state.equals("CodeUsedBySelf")) {

            title = context.getString(R.string.la_cashback_uppc_code_used_by_self_title);
            message = context.getString(R.string.la_cashback_uppc_code_used_by_self_message);

        } else if (state.equals("CodeUsedByOthers")) {

            title = context.getString(R.string.la_cashback_uppc_code_used_by_others_title);
            message = context.getString(R.string.la_cashback_uppc_code_used_by_others_message);

        } else if (state.equals("DailyLimitReached")) {

            title = context.getString(R.string.la_cashback_uppc_daily_limit_reached_title);
            message = context.getString(R.string.la_cashback_uppc_daily_limit_reached_message);

        } else if (state.equals("PortalMismatch")) {

            title = context.getString(R.string.la_cashback_uppc_portal_mismatch_title);
            message = context.getString(R.string.la_cashback_uppc_portal_mismatch_message);

        } else if (state.equals("TemporarilyBlocked")) {

            title = context.getString(R.string.la_cashback_uppc_temporarily_blocked_title);
            message = context.getString(R.string.la_cashback_uppc_temporarily_blocked_message);

        } else if (state.equals("PermanentlyBlocked")) {

            title = context.getString(R.string.la_cashback_uppc_permanently_blocked_title);
            message = context.getString(R.string.la_cashback_uppc_permanently_blocked_message);

        } else if (state.equals("CodeReserved")) {

            title = context.getString(R.string.la_cashback_uppc_code_reserved_title);
            message = context.getString(R.string.la_cashback_uppc_code_reserved_message);
        }
        // Always returns a new object, never this one, so one lookup instance can serve many
        // calls.
        return new CashbackStateResult(title, message);
    }
}
