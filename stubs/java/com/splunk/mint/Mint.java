// Stand-in for Splunk Mint (a crash report service): keeps nothing and sends nothing.
package com.splunk.mint;

import android.content.Context;

public class Mint {
    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void setUserIdentifier(String userIdentifier) {
    }
}
