package com.evvorix.stdlib;

import java.math.BigInteger;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Validate
 * <p/>
 * Client-side checks of user input. Every check returns false for null. Callers test for empty
 * input themselves, so an empty string is simply invalid here.
 */
public class Validate {

    /**
     * Local part, "@", and a domain of dot-separated labels ending in a top-level domain of at
     * least two letters. For example "jan.de-vries+shop@example.nl".
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,63}$");

    /**
     * Starts with a letter; then letters, spaces, hyphens, apostrophes and dots, e.g. "Jan-Willem",
     * "J.P." or "O'Neill". Letters include accented ones such as in "Chloë".
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^\\p{L}[\\p{L} '.-]{0,49}$");

    /**
     * A Dutch name infix (tussenvoegsel) such as "van", "van der", "de" or "'t": letters, spaces,
     * apostrophes and dots, with at least one letter.
     */
    private static final Pattern INFIX_PATTERN = Pattern.compile("^(?=.*\\p{L})[\\p{L} '.]{1,20}$");

    /**
     * Four digits without a leading zero, an optional space and two letters. SA, SD and SS are
     * never used in Dutch postcodes. For example "1234 AB" or "1234ab".
     */
    private static final Pattern POSTAL_CODE_NL_PATTERN = Pattern.compile(
            "^[1-9][0-9]{3} ?(?!SA|SD|SS)[A-Z]{2}$", Pattern.CASE_INSENSITIVE);

    /**
     * Digits only, without a leading zero, up to 5 digits, e.g. "1" or "12345".
     */
    private static final Pattern HOUSE_NUMBER_PATTERN = Pattern.compile("^[1-9][0-9]{0,4}$");

    /**
     * Up to 6 letters or digits, optionally after a hyphen or space, e.g. "A", "bis", "2hg" or
     * "-1".
     */
    private static final Pattern HOUSE_NUMBER_ADDITION_PATTERN = Pattern.compile("^[ -]?[\\p{L}0-9]{1,6}$");

    /**
     * At least one letter; letters, digits, spaces, hyphens, apostrophes and dots, e.g. "1e Jan
     * Steenstraat" or "Plein 1940-1945".
     */
    private static final Pattern STREET_PATTERN = Pattern.compile("^(?=.*\\p{L})[\\p{L}0-9 '.-]{1,100}$");

    /**
     * Starts with a letter or an apostrophe; letters, spaces, hyphens, apostrophes, dots, slashes
     * and brackets, e.g. "'s-Hertogenbosch", "Den Haag" or "Alphen a/d Rijn".
     */
    private static final Pattern CITY_PATTERN = Pattern.compile("^['\\p{L}][\\p{L} '.()/-]{0,59}$");

    /**
     * A Dutch number with its leading 0 (0201234567, 0612345678), or with +31 or 0031 in place of
     * that 0. The separators are removed before matching.
     */
    private static final Pattern PHONE_NUMBER_NL_PATTERN = Pattern.compile("^(0|\\+31|0031)[1-9][0-9]{8}$");

    /**
     * An optional "+" and 8 to 15 digits (the longest international number). The separators are
     * removed before matching.
     */
    private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("^\\+?[0-9]{8,15}$");

    /**
     * Spaces, hyphens, dots and brackets people type in phone numbers, e.g. "06-12 34 56 78" or
     * "(020) 123.45.67".
     */
    private static final String PHONE_SEPARATORS = "[ ().-]";

    /**
     * Country code, two check digits and 11 to 30 letters or digits (an IBAN is 15 to 34
     * characters long).
     */
    private static final Pattern IBAN_PATTERN = Pattern.compile("^[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}$");

    private static final Pattern TOKEN_ALNUM_PATTERN = Pattern.compile("^[A-Za-z0-9]+$");

    private static final BigInteger IBAN_MODULUS = BigInteger.valueOf(97);

    public static boolean isEmail(String email) {
        return matches(EMAIL_PATTERN, email);
    }

    public static boolean isName(String name) {
        return matches(NAME_PATTERN, name);
    }

    public static boolean isFirstName(String firstName) {
        return isName(firstName);
    }

    public static boolean isLastName(String lastName) {
        return isName(lastName);
    }

    public static boolean isInfix(String infix) {
        return matches(INFIX_PATTERN, infix);
    }

    public static boolean isPostalCodeNL(String postalCode) {
        return matches(POSTAL_CODE_NL_PATTERN, postalCode);
    }

    /**
     * The house number alone, without an addition such as the "A" of "12A".
     */
    public static boolean isHouseNumberOnly(String houseNumber) {
        return matches(HOUSE_NUMBER_PATTERN, houseNumber);
    }

    public static boolean isHouseNumberAddition(String addition) {
        return matches(HOUSE_NUMBER_ADDITION_PATTERN, addition);
    }

    public static boolean isStreet(String street) {
        return matches(STREET_PATTERN, street);
    }

    public static boolean isCity(String city) {
        return matches(CITY_PATTERN, city);
    }

    public static boolean isPhoneNumberNL(String phoneNumber) {
        return matches(PHONE_NUMBER_NL_PATTERN, phoneNumber == null ? null : phoneNumber.replaceAll(PHONE_SEPARATORS, ""));
    }

    public static boolean isPhoneNumber(String phoneNumber) {
        return matches(PHONE_NUMBER_PATTERN, phoneNumber == null ? null : phoneNumber.replaceAll(PHONE_SEPARATORS, ""));
    }

    /**
     * Checks the form of an IBAN without spaces and its check digits (ISO 13616, mod 97): the
     * first four characters move to the end, letters become numbers (A = 10 ... Z = 35) and the
     * resulting number must leave remainder 1 when divided by 97. For example "NL91ABNA0417164300"
     * is valid; changing any one digit makes it invalid.
     */
    public static boolean isIBAN(String iban) {
        if (iban == null) {
            return false;
        }

        String normalized = iban.toUpperCase(Locale.ENGLISH);
        if (!IBAN_PATTERN.matcher(normalized).matches()) {
            return false;
        }

        String rearranged = normalized.substring(4) + normalized.substring(0, 4);
        StringBuilder numeric = new StringBuilder();
        for (int i = 0; i < rearranged.length(); i++) {
            // Character.digit gives 0-9 for digits and 10-35 for letters in radix 36.
            numeric.append(Character.digit(rearranged.charAt(i), 36));
        }

        return new BigInteger(numeric.toString()).mod(IBAN_MODULUS).intValue() == 1;
    }

    /**
     * A non-empty token of ASCII letters and digits only, such as a paging id.
     */
    public static boolean isTokenAlnum(String token) {
        return matches(TOKEN_ALNUM_PATTERN, token);
    }

    private static boolean matches(Pattern pattern, String value) {
        return value != null && pattern.matcher(value).matches();
    }
}
