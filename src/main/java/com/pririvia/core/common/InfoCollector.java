package com.pririvia.core.common;

import android.content.Context;

/**
 * TODO(services)
 */
public class InfoCollector {
    public static void scheduleDailyCheck(boolean force, Context context) {
    }
}
