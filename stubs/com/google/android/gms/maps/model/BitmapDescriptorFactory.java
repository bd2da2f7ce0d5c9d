// Stand-in for Google Play services' maps BitmapDescriptorFactory: makes marker images. The
// stand-in map draws no markers, so the resource is not loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
