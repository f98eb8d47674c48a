// Stand-in for play-services-maps' CameraUpdateFactory, which no registry here serves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        // Works at any time here; the real factory throws until the maps library has been
        // initialized.
        return new CameraUpdate(target, zoom);
    }
}
