/*
 * Turns an error text from the server or network layer into a string resource for display.
 * localize compares the input against a fixed list of exact messages in order and returns the
 * resource text of the first match. Several different inputs share one resource. Null, empty or
 * unlisted input all give the generic unknown-error text, so every call returns a resource string.
 */
package com.evvorix.loyaltyapp;

import android.content.Context;

public class ErrorLocalization
{
    static protected final String TAG = "ErrorLocalization";

    /**
     * The context must be non-null, since every branch reads its resources. Matching uses
     * String.equals, so it is exact and case-sensitive: "not found", or "Not found." with a
     * period, skips every branch and ends in the fallback.
     */
    static public String localize(final Context context, final String errorString)
    {
        String localizedErrorString;

        // Null is caught here before any equals call, so later comparisons never run on a null
        // input.
        if (errorString == null || errorString.length() == 0)
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_an_unknown_error_occured);
        }

        else if (errorString.equals("Not found"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_not_found);
        }

        else if (errorString.equals("Invalid or missing input parameters"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_invalid_or_missing_input_parameters);
        }

        else if (errorString.equals("Invalid or missing “Auth-Token” headers"))
        {
            // This message and the next contain typographic quotation marks around the header
            // names, and only those exact characters match; the same text with straight quotes
            // falls through to the fallback.
            localizedErrorString = context.getResources().getString(R.string.la_error_invalid_or_missing_authtoken_headers);
        }

        else if (errorString.equals("Invalid or missing “Api-Key” or “Auth-Token” headers"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_invalid_or_missing_apikey_or_authtoken_headers);
        }

        else if (errorString.equals("Invalid IP address or not enough permissions"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_invalid_ip_address_or_not_enough_permissions);
        }

        else if (errorString.equals("Too many requests"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_too_many_requests);
        }

        else if (errorString.equals("SessionExpired"))
        {
            // Some inputs are codes rather than sentences, such as SessionExpired,
            // NewsItemNotFound, NoValidEmail and AccountCreated, and they match only as written,
            // without spaces.
            localizedErrorString = context.getResources().getString(R.string.la_error_login_session_expired);
        }
        else if (errorString.equals("An unknown error occured"))
        {
            // This input gives the same text as the null, empty and unlisted cases.
            localizedErrorString = context.getResources().getString(R.string.la_error_an_unknown_error_occured);
        }
        else if (errorString.equals("Could not connect to the server."))
        {
            // The period belongs to the matched text; without it the input reaches the fallback.
            localizedErrorString = context.getResources().getString(R.string.la_error_could_not_connect_to_the_server);
        }
        else if (errorString.equals("NewsItemNotFound"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_news_item_not_found);
        }
        else if (errorString.equals("Invalid Credentials"))
        {
            // Only this capitalisation matches; "Invalid credentials" gets the generic text.
            localizedErrorString = context.getResources().getString(R.string.la_error_invalid_credentials);
        }
        else if (errorString.equals("Inactive Account"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_inactive_account);
        }
        else if (errorString.equals("Username not found"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_username_not_found);
        }
        else if (errorString.equals("Mail already sent"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_mail_already_sent);
        }
        else if (errorString.equals("NoValidEmail"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_no_valid_email);
        }
        else if (errorString.equals("Credentials not found"))
        {
            // Reuses the resource of "Username not found".
            localizedErrorString = context.getResources().getString(R.string.la_error_username_not_found);
        }
        else if (errorString.equals("Je e-mailadres is nog niet bevestigd"))
        {
            // This Dutch message maps to the same resource as NoValidEmail.
            localizedErrorString = context.getResources().getString(R.string.la_error_no_valid_email);
        }
        else if (errorString.equals(""))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_unable_to_create_the_credentials);
        }
        else if (errorString.equals("Username already linked to other account"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_username_already_linked_to_other_account);
        }
        else if (errorString.equals("Unable to create the credentials"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_gebruikersnaam_kan_niet_aangemaakt_worden);
        }
        else if (errorString.equals("AccountCreated"))
        {
            // Not an error: the AccountCreated status code maps to the account-created
            // confirmation text.
            localizedErrorString = context.getResources().getString(R.string.la_create_account_dialog_created_message);
        }
        else if (errorString.equals("Product not found"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_product_not_found);
        }
        else if (errorString.equals("Partner not found"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_partner_not_found);
        }
        else if (errorString.equals("Shopping cart not found"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_shopping_cart_not_found);
        }
        else if (errorString.equals("Person has not enough points"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_person_has_not_enough_points);
        }
        else if (errorString.equals("Je hebt niet genoeg punten"))
        {
            // Dutch form mapped to the same resource as "Person has not enough points".
            localizedErrorString = context.getResources().getString(R.string.la_error_person_has_not_enough_points);
        }
        else if (errorString.equals("Failed to create order"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_failed_to_create_order);
        }
        else if (errorString.equals("Partner not found"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_partner_not_found);
        }
        else if (errorString.equals("Unknown server error: 101"))
        {
            // Only server error numbers 101, 102, 103, 104, 109 and 110 have their own resource;
            // "Unknown server error: 105", for example, gets the generic text.
            localizedErrorString = context.getResources().getString(R.string.la_error_unknown_server_error_101);
        }
        else if (errorString.equals("Unknown server error: 102"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_unknown_server_error_102);
        }
        else if (errorString.equals("Unknown server error: 103"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_unknown_server_error_103);
        }
        else if (errorString.equals("Unknown server error: 104"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_unknown_server_error_104);
        }
        else if (errorString.equals("Unknown server error: 109"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_unknown_server_error_109);
        }
        else if (errorString.equals("Unknown server error: 110"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_unknown_server_error_110);
        }
        else if (errorString.equals("Fatal Error"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_fatal_error);
        }
        else if (errorString.equals("ConnectionError"))
        {
            // The ConnectionError code maps to the offline-connection text, which is a different
            // resource from the could-not-connect message above.
            localizedErrorString = context.getResources().getString(R.string.la_error_the_internet_connection_appears_to_be_offline);
        }
        else if (errorString.equals("Invalid \"firstName\" parameter"))
        {
            // Each rejected name or address parameter is matched with straight double quotes
            // around its name, for example Invalid "city" parameter, and has its own resource.
            localizedErrorString = context.getResources().getString(R.string.la_error_er_is_geen_geldige_voornaam_ingevuld);
        }
        else if (errorString.equals("Invalid \"infix\" parameter"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_er_is_geen_geldige_infix_ingevuld);
        }
        else if (errorString.equals("Invalid \"lastName\" parameter"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_er_is_geen_geldige_achternaam_ingevuld);
        }
        else if (errorString.equals("Invalid \"street\" parameter"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_er_is_geen_geldige_straat_ingevuld);
        }
        else if (errorString.equals("Invalid \"houseNumber\" parameter"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_er_is_geen_geldig_huisnummer_ingevuld);
        }
        else if (errorString.equals("Invalid \"houseNumberAddition\" parameter"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_er_is_geen_geldig_huisnummer_toevoeging_ingevuld);
        }
        else if (errorString.equals("Invalid \"postalCode\" parameter"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_er_is_geen_geldige_postcode_ingevuld);
        }
        else if (errorString.equals("Invalid \"city\" parameter"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_er_is_geen_geldige_stad_ingevuld);
        }

        else if(errorString.equals("Invalid \"percentage\" parameter"))
        {
            // A rejected percentage parameter is shown as the review-without-rating message.
            localizedErrorString = context.getResources().getString(R.string.la_error_review_no_rating);
        }
        else if(errorString.equals("Invalid \"percentage\" parameter"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_review_no_rating);
        }
        else if(errorString.equals("UserName already used"))
        {
            // Shares the resource of "Username already linked to other account".
            localizedErrorString = context.getResources().getString(R.string.la_error_username_already_linked_to_other_account);
        }
        else if(errorString.equals("Account already has facebook credentials"))
        {
            // The two Facebook credential conflicts each have their own resource.
            localizedErrorString = context.getResources().getString(R.string.la_error_account_already_has_facebook_credentials);
        }
        else if(errorString.equals("Facebook credentials linked to other account"))
        {
            localizedErrorString = context.getResources().getString(R.string.la_error_facebook_credentials_linked_to_other_account);
        }
        else
        {
            // Any text not listed above ends here with the generic unknown-error text, including a
            // listed message with extra whitespace.
            localizedErrorString = context.getResources().getString(R.string.la_error_an_unknown_error_occured);
        }

        return localizedErrorString;
    }
}
