package com.pririvia.core.common;

import android.content.Context;

import com.pririvia.coord.SystemUtils;

/**
 * The charging state seen while a trip records.
 */
public class BatteryEventTracker {
    private int chargingState;

    public void update(Context context) {
        chargingState = SystemUtils.getChargingStatus(context);
    }

    public int getChargingState() {
        return chargingState;
    }
}
