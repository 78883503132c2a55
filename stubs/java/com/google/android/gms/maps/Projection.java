// Stand-in for Google Play services' Projection: converts between map positions and screen
// pixels for the camera at the time GoogleMap.getProjection() was called. It uses a plain
// linear mapping: the camera target sits at the centre of the map view, and one degree spans
// 256 * 2^zoom / 360 pixels both ways (y grows southwards).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng target;
    private final double pixelsPerDegree;
    private final int centerX;
    private final int centerY;

    Projection(CameraPosition camera, int viewWidth, int viewHeight) {
        this.target = camera.target;
        this.pixelsPerDegree = 256.0 * Math.pow(2.0, camera.zoom) / 360.0;
        this.centerX = viewWidth / 2;
        this.centerY = viewHeight / 2;
    }

    public Point toScreenLocation(LatLng location) {
        int x = (int) Math.round(centerX + (location.longitude - target.longitude) * pixelsPerDegree);
        int y = (int) Math.round(centerY - (location.latitude - target.latitude) * pixelsPerDegree);
        return new Point(x, y);
    }

    public LatLng fromScreenLocation(Point point) {
        double longitude = target.longitude + (point.x - centerX) / pixelsPerDegree;
        double latitude = target.latitude - (point.y - centerY) / pixelsPerDegree;
        return new LatLng(latitude, longitude);
    }
}
