package com.evvorix.loyaltyapp.shop;

import java.util.ArrayList;
import java.util.Date;

/**
 * A product review with its nested replies in childs. rating is only set on a review that is being
 * created.
 */
public class ReviewModel {
    public String id;
    public String title;
    public String content;
    public Date date;
    public ReviewPerson person;
    public ArrayList<ReviewModel> childs;
    public ReviewRating rating;
}
