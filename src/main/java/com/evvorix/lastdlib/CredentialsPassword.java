package com.evvorix.lastdlib;

/**
 * Set of credentials for username-password authentication.
 *
 */
public class CredentialsPassword {

    /**
     * Username of the user to authenticate.
     */
    public String username;
    /**
     * Hashed password of the user to authenticate.
     */
    public String passwordHash;
    /**
     * Id of the hash function used for the password hash.
     */
    public Integer hashFunctionId;
}
