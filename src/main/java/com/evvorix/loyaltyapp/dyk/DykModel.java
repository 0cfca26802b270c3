package com.evvorix.loyaltyapp.dyk;

/**
 * A "did you know" item; imageUrl is loaded into the dialog's image.
 */
public class DykModel {
    public String id;
    public String title;
    public String description;
    public String imageUrl;
}
