/*
 * Captures the decor view of an Activity's window into a PNG file in the target folder, using
 * Robolectric's PixelCopy under native graphics, so a test can keep a picture of a screen.
 */
package com.pririvia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves what an Activity's window shows to target/NAME.png, as the device's renderer draws it
 * (Robolectric's PixelCopy, under GraphicsMode NATIVE).
 */
public final class Snapshots {
    public static void save(Activity activity, String name) throws Exception {
        // Idling first lets pending layout and drawing finish, because createBitmap refuses a zero
        // width or height.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The copy finishes through the main handler, so the second idle lets it complete before
        // the bitmap is written; the callback ignores the result.
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
