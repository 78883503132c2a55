// Stand-in for Google Play services' GoogleMap: a map with no tiles. It keeps a camera
// (target and zoom) and a list of markers.
// - moveCamera/animateCamera apply the change at once (getCameraPosition shows it) and then
//   tell the OnCameraChangeListener, as the real map does, later on the main looper.
// - addMarker returns a Marker that keeps its title, position, icon and visibility.
// - Test hooks: getMarkers(), getCameraPosition() and clickMarker(Marker), which "taps" a
//   marker so the OnMarkerClickListener gets that same Marker instance.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private View view;
    private boolean destroyed;

    GoogleMap() {
    }

    /** The view the map is drawn in (for the Projection's screen centre). */
    void setView(View view) {
        this.view = view;
    }

    /** Called when the MapFragment is destroyed: no more callbacks are delivered. */
    void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    /** The stand-in has no location source, so it draws no "my location" dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** There is no animation: the camera is at its end position at once. */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    private void applyCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : cameraPosition.target;
        float zoom = update.zoom != null ? update.zoom : cameraPosition.zoom;
        final CameraPosition position = new CameraPosition(target, zoom);
        cameraPosition = position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    /** Test hook (the real map has it too): where the camera is now. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** Takes every marker off the map. */
    public void clear() {
        markers.clear();
    }

    public Projection getProjection() {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        return new Projection(cameraPosition, width, height);
    }

    /** Test hook: the markers on the map now (visible or not), oldest first. A copy. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /**
     * Test hook: the user taps {@code marker}. The OnMarkerClickListener gets this same
     * instance. If there is no listener, or it returns false (not handled), the camera moves
     * to the marker as the real map does by default. Only a marker that is on the map and
     * visible can be tapped.
     *
     * @return what the listener returned (false without a listener)
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("marker is not on this map: " + marker.getTitle());
        }
        if (!marker.isVisible()) {
            throw new IllegalStateException("a hidden marker cannot be tapped: " + marker.getTitle());
        }
        boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!handled) {
            applyCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        return handled;
    }
}
