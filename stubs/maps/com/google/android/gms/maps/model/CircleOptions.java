// Stand-in for play-services-maps' CircleOptions, which no registry here serves: the look of a circle to add.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    /**
     * These fields are public only here; the library's CircleOptions keeps them private behind
     * getters such as getRadius.
     */
    public LatLng center;
    public double radius;
    public float strokeWidth = 10f;
    public int strokeColor = 0xff000000;
    public int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }
}
