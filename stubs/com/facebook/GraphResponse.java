/*
 * Stand-in for com.facebook.GraphResponse (Facebook SDK sign-in). Passed to the Graph request
 * callback; the app reads nothing from it.
 */
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
