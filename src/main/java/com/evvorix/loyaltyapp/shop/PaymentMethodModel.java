package com.evvorix.loyaltyapp.shop;

import java.util.ArrayList;

/**
 * The payment state of an order, or one payment method with its redirect. amount is the requested
 * amount as the server sends it; options holds the method ids still open.
 */
public class PaymentMethodModel {
    public String currencyId;
    public String amount;
    public String state;
    public String paymentType;
    public boolean paymentIsInteractive;
    public String paymentRedirectUrl;
    public String paymentRedirectMethod;
    public String paymentRedirectParams;
    public ArrayList<String> options;
}
