/*
 * Shows an alert dialog for a failed call, preferring details from an ApiError wrapped as the
 * throwable's cause over the caller's default message. When those details carry a url, the dialog
 * offers to open it instead of only dismissing.
 */
package com.veldaria.vint.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.veldaria.vint.api.ApiError;

public class ErrorAlert {
    public static void show(final Context context, String title, Throwable throwable, String defaultMessage){
        // A null title falls back to a generic heading.
        if(title == null){
            title = "Something went wrong";
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                .setTitle(title);

        String message = defaultMessage;
        String url = null;

        // Only the direct cause is checked; a null throwable or any other cause keeps
        // defaultMessage.
        if(throwable != null && throwable.getCause() != null && throwable.getCause() instanceof ApiError){
            ApiError apiError = ((ApiError)throwable.getCause());
            message = apiError.getErrorDetailsFormatted();

            JsonObject errorDetails = apiError.getErrorDetails();
            if(errorDetails != null && errorDetails.has("url")){
                url = errorDetails.get("url").getAsString();
            }

            // With a url, or with no formatted details, the plain error message replaces the
            // formatted details.
            if(url != null || message == null){
                message = apiError.getErrorMessage();
            }
        }

        alertDialog.setMessage(message);

        if(url != null){
            final String openUrl = url;
            // Open fires an ACTION_VIEW intent for the url through the caller's context; Cancel
            // just closes.
            alertDialog.setNeutralButton("Cancel", null)
            .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                    context.startActivity(i);
                    return;
                }
            });
        }else{
            alertDialog.setNeutralButton("Ok", null);
        }
        alertDialog.show();
    }
}
