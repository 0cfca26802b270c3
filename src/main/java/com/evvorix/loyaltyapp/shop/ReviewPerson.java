package com.evvorix.loyaltyapp.shop;

/**
 * The author of a review; avatar is an image URL.
 */
public class ReviewPerson {
    public String name;
    public String avatar;
}
