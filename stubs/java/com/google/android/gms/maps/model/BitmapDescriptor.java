// Stand-in for Google Play services' BitmapDescriptor (a map renderer's icon): the drawable it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
