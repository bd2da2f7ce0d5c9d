// Stand-in for Google Play services' maps Projection: converts between LatLng and px on the map
// view for one camera position, on the Web Mercator scale (256 px for the world at zoom 0, camera
// target at the centre of the view, north up; bearing and tilt are not drawn).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double TILE_SIZE = 256;
    /** Web Mercator leaves out the poles; latitudes beyond this are drawn at the edge. */
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = scale();
        return new Point(
                (int) Math.round((x(location.longitude) - x(camera.target.longitude)) * scale + width / 2.0),
                (int) Math.round((y(location.latitude) - y(camera.target.latitude)) * scale + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = scale();
        return latLng(x(camera.target.longitude) + (point.x - width / 2.0) / scale,
                y(camera.target.latitude) + (point.y - height / 2.0) / scale);
    }

    /** The world's width in px at the camera's zoom. */
    private double scale() {
        return TILE_SIZE * Math.pow(2, camera.zoom);
    }

    // The world as the unit square: x from 0 at longitude -180 eastward, y from 0 at the top southward.

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI))) - 90;
        return new LatLng(latitude, x * 360 - 180);
    }
}
