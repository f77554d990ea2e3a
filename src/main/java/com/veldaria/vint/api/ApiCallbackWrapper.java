/*
 * Adapts Retrofit's two-method Callback to the app's single ApiCallback: success hands over the
 * data with a null error, failure hands over null data with the RetrofitError, and a null
 * ApiCallback turns both into no-ops.
 */
package com.veldaria.vint.api;

import com.veldaria.vint.model.ApiCallback;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ApiCallbackWrapper<T> implements Callback<T> {

    private ApiCallback<T> mCallback;

    public ApiCallbackWrapper(ApiCallback<T> callback) {
        this.mCallback = callback;
    }

    @Override
    public void success(T data, Response response) {

        if (mCallback != null)
            mCallback.complete(data, null);
    }

    @Override
    public void failure(RetrofitError error) {

        if (mCallback != null)
            mCallback.complete(null, error);
    }
}
