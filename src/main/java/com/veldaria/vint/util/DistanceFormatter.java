/*
 * Turns a distance in meters into a short metric or imperial label, switching to the larger unit
 * at one kilometer or one mile.
 */
package com.veldaria.vint.util;

public class DistanceFormatter {
    public static String formatDistance(float distanceMeters,  boolean isImperial){
        if(isImperial) return formatDistanceImperial(distanceMeters);
        else return formatDistanceMetric(distanceMeters);
    }

    private static String formatDistanceMetric(float distanceMeters) {
        if(distanceMeters < 1000) {
            // The cast truncates, so 999.9 m shows as 999 m, while 1500 shows as 1.5 km.
            return String.format("%d m", (int) distanceMeters);
        }else{
            return String.format("%.1f km", distanceMeters / 1000);
        }
    }
    private static String formatDistanceImperial(float distanceMeters) {
        // Meters to yards: 2000 m is 2187.2 yd, which is over 1760, so it shows 1.2 mi.
        float distanceYards = distanceMeters * 1.0936f;
        if(distanceYards < 1760) {
            return String.format("%d yd", (int) distanceYards);
        }else{
            return String.format("%.1f mi", distanceYards / 1760);
        }
    }
}
