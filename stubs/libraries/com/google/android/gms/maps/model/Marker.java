// Stand-in for Google Maps' Marker: a pin view on the stand-in map; its info window is the view the app's
// InfoWindowAdapter gives, and a click on it goes to the map's info-window listener.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

public class Marker {
    public interface Window {
        void show(Marker marker);

        void hide(Marker marker);
    }

    private final LatLng position;
    private final String title;
    private String snippet;
    private final Window window;

    public Marker(MarkerOptions options, ImageView pin, Window window) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        this.window = window;
        if (options.icon != null) pin.setImageResource(options.icon.resourceId);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
        window.show(this);
    }

    public void hideInfoWindow() {
        window.hide(this);
    }
}
