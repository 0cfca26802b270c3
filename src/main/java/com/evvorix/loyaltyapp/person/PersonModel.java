/*
 * Plain mutable holder for a person's identity, contact and address fields, with helper methods
 * that join the parts into display strings and test whether the address is complete.
 */
package com.evvorix.loyaltyapp.person;

import java.util.Date;
import java.util.Map;

public class PersonModel {
    public String id;
    public String firstName;
    public String infix;
    public String lastName;
    public Date dateOfBirth;

    public String accountId;
    public String email;
    public String phoneNumber;
    public String phoneNumberId;

    public String avatarUrl;

    public int gender;

    public String street;
    public int houseNumber;
    public String houseNumberAddition;
    public String postalCode;
    public String city;
    public String countryISO;
    public String addressId;
    public Boolean overruledAddress;

    public Boolean hasFacebook;

    public static final int MALE = 0;
    public static final int FEMALE = 1;
    public static final int UNKNOWN = 2;

    public Map<String, Map<String, Object>> misc;

    public String getfullName() {
        // infix must be non-null. For example, Jan, van and Dijk give "Jan van Dijk", while an
        // empty infix gives "Jan Dijk".
        return infix.length() > 0 ?
                String.format("%s %s %s", firstName, infix, lastName) :
                String.format("%s %s", firstName, lastName);
    }

    public String getFullAddress() {
        // The addition is joined to the number with no space, so Main, 12 and A give "Main 12A";
        // with an empty addition the result is "Main 12".
        return houseNumberAddition.length() > 0 ?
                String.format("%s %s%s", street, String.valueOf(houseNumber), houseNumberAddition) :
                String.format("%s %s", street, String.valueOf(houseNumber));
    }

    public String fullZipCode() {
        return String.format("%s %s", postalCode, city);
    }

    public boolean hasNoAdress() {
        // Returns true when any required part is missing: an empty street, postal code or city, or
        // a house number of 0. All three strings must be non-null.
        return street.isEmpty() || houseNumber == 0 || postalCode.isEmpty() || city.isEmpty();
    }
}
