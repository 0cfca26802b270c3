/*
 * Holds the policy text, which is empty when the news list was empty.
 */
package com.evvorix.loyaltyapp.about;

public class PrivacyPolicyModel {
    public String content;
}
