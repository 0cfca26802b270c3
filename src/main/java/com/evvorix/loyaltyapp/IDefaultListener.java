package com.evvorix.loyaltyapp;

/**
 * Generic callback for a request that yields one result: onCompleted with the result, or
 * onFailed with a localized error text.
 */
public interface IDefaultListener<T> {
    void onCompleted(T result);

    void onFailed(String errorString);
}
