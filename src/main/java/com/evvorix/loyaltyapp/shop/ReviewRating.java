/*
 * Plain data holder that pairs a rating's id with a percentage value.
 */
package com.evvorix.loyaltyapp.shop;

public class ReviewRating {

    public int percentage;
    public String id;

}
