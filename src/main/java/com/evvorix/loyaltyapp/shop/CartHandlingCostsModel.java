/*
 * One cost entry of a partner group: its price and external-payment flag.
 */
package com.evvorix.loyaltyapp.shop;

public class CartHandlingCostsModel {
	public int price;
	public Boolean hasExternalPayment;
}
