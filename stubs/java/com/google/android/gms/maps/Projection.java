// Stand-in for Google Play services' Projection (a map renderer): the visible region of a
// Web Mercator map of 256 dp tiles, from the camera's centre and zoom and the view's size in dp.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private CameraPosition camera;
    private double width;
    private double height;

    Projection(CameraPosition camera, double width, double height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double worldSize = 256 * Math.pow(2, camera.zoom);
        double halfLongitude = 180 * width / worldSize;
        double halfY = Math.PI * height / worldSize;
        double centerY = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(camera.target.latitude) / 2));
        LatLng southwest = new LatLng(latitude(centerY - halfY), camera.target.longitude - halfLongitude);
        LatLng northeast = new LatLng(latitude(centerY + halfY), camera.target.longitude + halfLongitude);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(y)) - Math.PI / 2);
    }
}
