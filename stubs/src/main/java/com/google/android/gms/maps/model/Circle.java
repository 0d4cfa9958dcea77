// Stands in for Google Play services maps, which is not served here.
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on a map; it is visible while it is on the map, and remove() takes it off. */
public final class Circle {

    private final CircleOptions options;
    private final List<Circle> map;

    public Circle(CircleOptions options, List<Circle> map) {
        this.options = options;
        this.map = map;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public boolean isVisible() {
        return map.contains(this);
    }

    public void remove() {
        map.remove(this);
    }
}
