// Stand-in for Google Play services' maps BitmapDescriptor: a marker image. The stand-in map
// draws no markers, so it carries nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
