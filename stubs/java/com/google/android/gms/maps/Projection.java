/*
 * Stand-in for the Google Maps SDK: Web Mercator projection of the camera onto the map view, as
 * the real renderer does (256 dp wide world at zoom 0).
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final View view;
    private final double worldSize;

    Projection(CameraPosition camera, View view) {
        this.camera = camera;
        this.view = view;
        // Bearing and tilt are not modeled, so the region is always a north-up rectangle, unlike
        // the real projection of a rotated or tilted camera.
        this.worldSize = 256 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density;
    }

    public VisibleRegion getVisibleRegion() {
        int w = view.getWidth();
        int h = view.getHeight();
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, h)),
                fromScreenLocation(new Point(w, 0))));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(camera.target) + point.x - view.getWidth() / 2.0;
        double y = worldY(camera.target) + point.y - view.getHeight() / 2.0;
        double lng = x / worldSize * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(lat, lng);
    }

    private double worldX(LatLng p) {
        return (p.longitude + 180) / 360 * worldSize;
    }

    private double worldY(LatLng p) {
        double lat = Math.toRadians(p.latitude);
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize;
    }
}
