// Stand-in for play-services-maps' Circle, which no registry here serves: a circle that a GoogleMap holds.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Only this stub has getOptions; the library's Circle has no such method.
 */
public final class Circle {
    private final List<Circle> owner;
    private final CircleOptions options;

    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public void remove() {
        owner.remove(this);
    }

    public CircleOptions getOptions() {
        return options;
    }
}
