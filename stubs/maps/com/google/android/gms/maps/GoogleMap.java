// Stand-in for play-services-maps' GoogleMap, which no registry here serves: it draws nothing, and keeps the
// circles added to it and the camera's target, so that the project's code runs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<Circle> circles = new ArrayList<Circle>();
    private LatLng cameraTarget;

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        circles.clear();
    }

    public void moveCamera(CameraUpdate update) {
        // Keeps only the target and drops the zoom, which the real map also applies.
        cameraTarget = update.target;
    }

    public List<Circle> getCircles() {
        return new ArrayList<Circle>(circles);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }
}
