/*
 * Receives an asynchronous API outcome as a result and an error, either of which may be null.
 */
package com.veldaria.vint.model;

public interface ApiCallback<T> {
    public void complete(T result, Throwable error);
}
