/*
 * Maps Retrofit failures before callbacks see them: a 401 clears the stored auth token and the
 * current user, other 4xx responses become ApiError, and everything else passes through unchanged.
 */
package com.veldaria.vint.api;

import com.google.gson.JsonObject;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.model.User;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ApiErrorHandler implements ErrorHandler {

	@Override
	public Throwable handleError(RetrofitError cause) {

		Throwable result = cause;
	    Response response = cause.getResponse();
	    
	    if (response != null) {

            // 401 is tested before the 4xx range, so it is never wrapped as ApiError and reaches
            // the callback as the original RetrofitError.
            if (response.getStatus() == 401) {
                ApiClient.setAuthToken(null);
                User.setMe(null);
            }

            else if (response.getStatus() >= 400 && response.getStatus() <= 499) {

	            // If the body lacks the error fields, or the deprecation details lack a url, the
	            // exception is swallowed and the original cause is returned.
	            try {
		            ApiError apiError = new ApiError(cause);
                    if (apiError.getErrorCode().equals("ClientDeprecated"))
                        clientDeprecated(apiError.getErrorDetails());

		            result = apiError;
	            }
	            catch (Exception ex) {
		            // ignore
	            }
            }
	    }
	    
	    return result;
	}

    private void clientDeprecated(JsonObject errorDetails) {

        String url = errorDetails.get("url").getAsString();
        UpcomingActivitiesActivity.ShowDeprecatedDialog(url);
    }
}
