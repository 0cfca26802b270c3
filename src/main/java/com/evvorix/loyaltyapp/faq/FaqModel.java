/*
 * Node of the FAQ tree; null childs marks a leaf answer.
 */
package com.evvorix.loyaltyapp.faq;

import java.util.ArrayList;

public class FaqModel {
    public String id;
    public String question;
    public String answer;

    public ArrayList<FaqModel> childs;
}
