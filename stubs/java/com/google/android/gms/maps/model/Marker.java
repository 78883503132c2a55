// Stand-in for Google Play services' Marker: a pin on the stand-in GoogleMap. It remembers
// its title, position, icon and visibility; remove() takes it off the map's marker list.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final String title;
    private final LatLng position;
    private BitmapDescriptor icon;
    private boolean visible = true;
    private final Collection<Marker> shownOn;

    /**
     * Made by GoogleMap.addMarker. {@code shownOn} is the map's list of markers; the marker
     * takes itself off it in remove().
     */
    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        this.title = options.title;
        this.position = options.position;
        this.icon = options.icon;
        this.shownOn = shownOn;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The icon last given (by MarkerOptions.icon or setIcon). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Takes the marker off its map. Removing it again does nothing. */
    public void remove() {
        if (shownOn != null) {
            shownOn.remove(this);
        }
    }
}
