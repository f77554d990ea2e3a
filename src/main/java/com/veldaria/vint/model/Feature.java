/*
 * Looks up boolean feature flags stored in the app's shared preferences under "feature_flags" as a
 * JSON array of objects, each with a name and a value.
 */
package com.veldaria.vint.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.veldaria.vint.VintApplication;

import java.util.ArrayList;

public class Feature {

    @Expose
    private String name;

    @Expose
    private boolean value;

    /**
     * The array is parsed anew on each call. A missing preference, a JSON null or no matching name
     * all give false; otherwise the first entry with a matching name decides.
     */
    public static boolean hasFeature(String name) {
        boolean hasFeature = false;
        Gson gson = new GsonBuilder().create();
        String jsonString = VintApplication.getPrefs().getString("feature_flags", null);
        if (jsonString != null) {
            ArrayList<Feature> features = gson.fromJson(jsonString, new TypeToken<ArrayList<Feature>>() {}.getType());
            if (features != null) {
                for(Feature feature : features) {
                    if (feature.name.equals(name)) {
                        hasFeature = feature.value;
                        break;
                    }
                }
            }
        }
        return hasFeature;
    }
}
