package com.evvorix.loyaltyapp.shop;

import java.util.ArrayList;

/**
 * The part of a cart that is ordered from one partner, with that partner's handling costs.
 */
public class CartPartnerModel {
    public PartnerModel partner;
    public ArrayList<CartProductModel> products;
    public CartHandlingCostsModel shippingCosts;
    public CartHandlingCostsModel reservationCosts;
    public CartHandlingCostsModel administrationCosts;
    public boolean phoneNumberRequired;
}
