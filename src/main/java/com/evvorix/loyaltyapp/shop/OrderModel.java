/*
 * Plain data holder for one order: date, id, voucher PDF, state, products and delivery address,
 * all public.
 */
package com.evvorix.loyaltyapp.shop;

import java.util.ArrayList;
import java.util.Date;

public class OrderModel {
    public Date date;
    public String id, voucherPDF, state;
    public ArrayList<ProductModel> products;
    public OrderDeliveryAddressModel deliveryAddress;

    public OrderModel() {
        super();
    }
}
