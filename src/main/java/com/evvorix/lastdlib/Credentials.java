package com.evvorix.lastdlib;

import java.util.List;

/**
 * Contains user's credentials to be send for authentication
 *
 */
public class Credentials {

    /**
     * Type of credentials.
     */
    public String type;

    /**
     * Custom data belonging to type.
     */
    public List<?> misc;

}
