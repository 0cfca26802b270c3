package com.evvorix.fcframework;

/**
 * One brand newsletter opt-in: optin is its key in person.misc.private, name is shown next to the
 * checkbox.
 */
public class NewsletterOptinModel {
    public String optin;
    public String name;
}
