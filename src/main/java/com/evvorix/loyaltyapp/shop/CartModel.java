/*
 * A cart from the shop service: its id and its partner groups.
 */
package com.evvorix.loyaltyapp.shop;

import java.util.ArrayList;

public class CartModel {
	public String id;
	public ArrayList<CartPartnerModel> partnerProducts;
}
