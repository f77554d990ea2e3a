/*
 * Turns a 4xx Retrofit failure into an exception that carries the server's error code and message,
 * both read from the "error" object of the JSON response body. The RetrofitError is kept as the
 * cause, so the body can be read again later for field details.
 */
package com.veldaria.vint.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit.RetrofitError;

public class ApiError extends RuntimeException {

	private String errorMessage;
	private String errorCode;
	
	public ApiError(RetrofitError error) {
		super(error);
		
		errorMessage = getErrorField(error, "message").getAsString();
		errorCode = getErrorField(error, "code").getAsString();		
	}

	/**
	 * Converts the body again on each call; if there is no "error" object, or the constructor
	 * finds a key missing, an exception is thrown, which ApiErrorHandler catches.
	 */
	private JsonElement getErrorField(RetrofitError error, String key) {
	
		JsonObject jsonError = (JsonObject) error.getBodyAs(JsonObject.class);
		jsonError = jsonError.getAsJsonObject("error");
		return jsonError.get(key);
	}

    public JsonObject getErrorDetails() {
        JsonElement el = getErrorField((RetrofitError)this.getCause(), "details");
        return el == null || el.isJsonNull() ? null : el.getAsJsonObject();
    }

    public String getErrorDetailsFormatted() {

        JsonObject details = getErrorDetails();
        if (details == null)
            return null;

        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, JsonElement> err : details.entrySet()) {

            String message;
            if (err.getValue().isJsonArray())
                message = err.getValue().getAsJsonArray().get(0).getAsString();
            else
                message = err.getValue().getAsString();

            // Example: details {"first_name":["can't be blank"]} yield "first name can't be blank"
            // plus a newline; for an array only its first message is used.
            sb.append(err.getKey().replace("_", " ") + " " + message + "\n");
        }

        return sb.toString();
    }
	
	public String getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
}
