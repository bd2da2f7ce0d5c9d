// Stand-in for Google Play services' maps CameraUpdateFactory: camera moves to a point and zoom, to
// a camera position, or to fit a LatLngBounds in the view (Web Mercator, 256 px at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Keeps the current bearing and tilt. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, width, height) -> new CameraPosition.Builder()
                .target(latLng).zoom(zoom).bearing(current.bearing).tilt(current.tilt).build());
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((current, width, height) -> position);
    }

    /** Fits the bounds in the map view, less the padding on every side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, width, height) -> fit(bounds, width, height, padding));
    }

    /** Fits the bounds in a width x height px box, less the padding on every side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, viewWidth, viewHeight) -> fit(bounds, width, height, padding));
    }

    /** North up, no tilt, centred on the box, at the largest zoom at which the box fits. */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        // At least 1 px of room, so a view with no size yet still gives a finite zoom. A box that
        // is a single point fits at any zoom (infinite here); the map clamps it to its largest.
        double roomX = Math.max(1, width - 2 * padding);
        double roomY = Math.max(1, height - 2 * padding);
        double scale = Math.min(roomX / ((east - west) * Projection.TILE_SIZE),
                roomY / ((south - north) * Projection.TILE_SIZE));
        return new CameraPosition.Builder()
                .target(Projection.latLng((west + east) / 2, (north + south) / 2))
                .zoom((float) (Math.log(scale) / Math.log(2)))
                .build();
    }
}
