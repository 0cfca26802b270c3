/*
 * Plain data holder pairing a numeric id with its description text.
 */
package com.evvorix.lastdlib;

public class DeleteAccountReason {
    public int id;
    public String description;
}
