/*
 * Static helpers that fetch the default display from the WindowManager and read its metrics into a
 * fresh DisplayMetrics on every call.
 */
package common.util.display;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * The device's default display and its metrics.
 */
public class DisplayUtils {
    public static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public static DisplayMetrics getDisplayMetrics(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    public static float getDensity(Display display) {
        // Density is the dp-to-pixel scale, so 2.0 means 1 dp is 2 px.
        return getDisplayMetrics(display).density;
    }
}
