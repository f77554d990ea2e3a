/*
 * Builds and caches one Retrofit client for VintApi and supplies the identity that each request
 * carries to the server. The first getVintApiClient call assembles the adapter from the shared
 * Gson of getGson, ApiErrorHandler for failures, and a log that masks the auth token. It also adds
 * an interceptor that puts the user agent, session and device headers on every request, plus the
 * auth token and location as query parameters. The session id and auth token live in static fields
 * mirrored in SharedPreferences, and the setters write both. The interceptor reads those fields at
 * request time, so a change reaches the next request.
 */
package com.veldaria.vint.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.model.PagedList;
import com.veldaria.vint.model.VintModel;
import com.veldaria.vint.util.LocationManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

public class ApiClient {

	private static final String PRODUCTION_API = "https://api.bookingapp.example";
    /**
     * While this stays true the endpoint always comes from getLocalUrl, and PRODUCTION_API is not
     * read.
     */
    private static final boolean useLocalApi = true;
	
	/**
	 * Null until the first getVintApiClient call; that same call is the only place the stored auth
	 * token is loaded from preferences.
	 */
	private static VintApi sVintApiService;

    private static String userAgent = null;
    private static String sessionId = null;
    private static String authToken = null;
    private static String deviceId = null;
    private static Gson gson = null;

    /**
     * Preference keys under which setSessionId and setAuthToken persist their values across
     * restarts.
     */
    private static final String SESSION_KEY = "user:sessionId";
    private static final String TOKEN_KEY = "user:authToken";
	
	public static VintApi getVintApiClient() {

		if (sVintApiService == null) {

            // Runs once per request, so headers and query values are read fresh each time, and a
            // token set or cleared later affects the very next call.
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("User-Agent", getUserAgent());
                    request.addHeader("X-Session-Id", getSessionId());
                    request.addHeader("X-Device-Id", getDeviceId());

                    // Without a token the auth_token parameter is left off entirely rather than
                    // sent empty.
                    if (authToken != null)
                        request.addQueryParam("auth_token", authToken);

                    // Location is added only when LocationManager has a formatted value; the text
                    // is passed through exactly as getLocationFormatted returns it.
                    String currentLocation = LocationManager.getInstance().getLocationFormatted();
                    if (currentLocation != null)
                        request.addQueryParam("ll", currentLocation);
                }
            };

            String apiUrl = useLocalApi ? getLocalUrl() : PRODUCTION_API;

			RestAdapter restAdapter =
				new RestAdapter.Builder()
							   .setEndpoint(apiUrl)
                               .setConverter(new GsonConverter(getGson()))
                               .setRequestInterceptor(requestInterceptor)
				               .setErrorHandler(new ApiErrorHandler())
				               .setLogLevel(RestAdapter.LogLevel.BASIC)
                               .setLog(new AndroidLog("Retrofit") {
                                   // The logged URLs carry the auth token, which stays out of the device log.
                                   @Override
                                   public void logChunk(String chunk) {
                                       // Example: a chunk containing auth_token=abc123&page=2
                                       // becomes auth_token=...&page=2, because the match stops at
                                       // the next ampersand or whitespace.
                                       super.logChunk(chunk.replaceAll("auth_token=[^&\\s]*", "auth_token=..."));
                                   }
                               })
				               .build();

			sVintApiService = restAdapter.create(VintApi.class);

			// Until this first build or a setAuthToken call, the field stays null, so isSignedIn
			// returns false and getAuthToken returns null even if a token is stored.
			authToken = VintApplication.getPrefs().getString(TOKEN_KEY, null);
		}

		return sVintApiService;
	}

    /**
     * Built once and cached; if the package lookup throws NameNotFoundException the version part
     * falls back to 0.0.0.
     */
    private static String getUserAgent() {

        if (ApiClient.userAgent == null) {
            Context context = VintApplication.getAppContext();

            String versionName = "0.0.0";
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // Example: version 1.2, manufacturer M, model X1, Android release 9 at SDK 28 and
            // locale en_US give "Vint Android 1.2 (M X1; 9 28; en_US)".
            ApiClient.userAgent = String.format("Vint Android %s (%s %s; %s %s; %s)",
                    versionName, Build.MANUFACTURER, Build.MODEL,
                    Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Locale.getDefault().toString());
        }

        return userAgent;
    }

    /**
     * Looks in memory first, then in preferences; if neither has an id, a random UUID is created
     * and persisted through setSessionId so later launches reuse it.
     */
    private static String getSessionId() {

        if (sessionId == null) {
            SharedPreferences prefs = VintApplication.getPrefs();
            ApiClient.sessionId = prefs.getString(SESSION_KEY, null);
            if (sessionId == null)
                setSessionId(UUID.randomUUID().toString());
        }

        return sessionId;
    }

    /**
     * apply() writes to disk in the background, but the static field is updated immediately, so
     * the next request already sends the new id.
     */
    public static void setSessionId(String sessionId) {
        SharedPreferences prefs = VintApplication.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SESSION_KEY, sessionId);
        editor.apply();

        ApiClient.sessionId = sessionId;
    }

    /**
     * Passing null stores null and signs the user out as far as isSignedIn and the interceptor are
     * concerned; ApiErrorHandler does exactly this on a 401.
     */
    public static void setAuthToken(String authToken) {
        SharedPreferences prefs = VintApplication.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TOKEN_KEY, authToken);
        editor.apply();

        ApiClient.authToken = authToken;
    }

    /**
     * Reads the platform ANDROID_ID once and reuses it for every later X-Device-Id header.
     */
    private static String getDeviceId() {

        if (ApiClient.deviceId == null) {
            Context context = VintApplication.getAppContext();
            ApiClient.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return deviceId;
    }

    public static boolean isSignedIn() {

        return ApiClient.authToken != null;
    }

    public static Gson getGson() {

        if (gson == null) {
            gson = new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                        .registerTypeHierarchyAdapter(VintModel.class, new VintElementAdapter<VintModel>())
                        .registerTypeAdapter(PagedList.class, new VintElementAdapter<PagedList>())
                        .registerTypeAdapter(ArrayList.class, new VintElementAdapter<ArrayList>())
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
        }

        return gson;
    }

    public static String getAuthToken() {
        return authToken;
    }
	
	private static String getLocalUrl() {

		Properties prop = new Properties();

		Context context = VintApplication.getAppContext();
		InputStream rawResource = context.getResources().openRawResource(R.raw.development);

		try {
			prop.load(rawResource);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return "http://" + prop.getProperty("local_ip") +":3000";
	}
}
