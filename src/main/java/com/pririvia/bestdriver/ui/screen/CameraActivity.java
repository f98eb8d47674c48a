/*
 * The camera's lifetime follows both the surface and the activity. It opens when the preview
 * surface becomes available, or on the existing surface when the activity resumes while still
 * aiming. It is released on pause and when the surface goes away. The overlay is given a direct
 * reference to this activity. Freezing stops the preview, and save writes a JPEG, records it with
 * the driver store, fills the holder and closes the screen.
 */
package com.pririvia.bestdriver.ui.screen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;

import com.drivewayca.R;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.ui.view.CameraOverlayView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photographs the odometer: the camera preview runs on the TextureView, a tap on the overlay
 * freezes the frame (state 1), the driver types the reading, and Save stores the photo with its
 * upload data and hands the reading back through CapturedPhotoHolder.
 */
public class CameraActivity extends Activity implements TextureView.SurfaceTextureListener {

    /**
     * Preview transform state left public for other classes. This class only initialises it: an
     * identity matrix, no offset, and a scale of 1.
     */
    public TextureView textureView;
    public Matrix transform = new Matrix();
    public float translateX;
    public float translateY;
    public float scaleX = 1f;
    public float scaleY = 1f;

    private CameraOverlayView overlay;
    private Camera camera;
    /**
     * Starts at 0 and is not saved across recreation, so a rebuilt activity is back to aiming.
     */
    private int state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        textureView = findViewById(R.id.camera_preview);
        textureView.setSurfaceTextureListener(this);
        overlay = findViewById(R.id.camera_overlay);
        overlay.activity = this;
        findViewById(R.id.camera_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    public int getState() {
        return state;
    }

    /**
     * 0 aiming, 1 frame frozen and the reading asked for.
     */
    public void setState(int state) {
        this.state = state;
        // Any state other than 1 hides the reading panel.
        findViewById(R.id.camera_reading_panel).setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        // camera is null when opening failed or after release; freezing then only shows the panel.
        if (state == 1 && camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Camera.open gives the first back-facing camera, or null when there is none, hence
            // the check. A camera busy elsewhere throws a RuntimeException, caught below, which
            // leaves camera null.
            camera = Camera.open();
            if (camera != null) {
                // the screen is held in portrait, the back camera's sensor lies landscape
                camera.setDisplayOrientation(90);
                camera.setPreviewTexture(surface);
                camera.startPreview();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera is released before returning true, which lets the TextureView free the
        // SurfaceTexture at once; this way the camera is no longer drawing into it.
        releaseCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Back from the background the surface is still there, so the camera that onPause released
     * is opened on it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only while aiming; reopening in state 1 would start a live preview over the frozen
        // frame. On first launch isAvailable is false, and the listener brings
        // onSurfaceTextureAvailable instead.
        if (state == 0 && camera == null && textureView.isAvailable()) {
            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            // Setting camera to null afterwards lets releaseCamera run twice harmlessly, as
            // happens when onPause is followed by surface destruction.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void save() {
        String reading = ((EditText) findViewById(R.id.camera_reading)).getText().toString().trim();
        Bitmap photo = overlay.getPreviewBitmap() != null ? overlay.getPreviewBitmap() : overlay.getBitmap();
        // Needs a non-empty, all-digit reading and a bitmap. TextUtils.isDigitsOnly is true for
        // the empty string, so the isEmpty check is what rejects it. The overlay's preview bitmap
        // is used ahead of its own bitmap.
        if (!TextUtils.isDigitsOnly(reading) || reading.isEmpty() || photo == null) {
            return;
        }
        long timestamp = System.currentTimeMillis();
        File file = AppHolder.getDriverStore().getOdometerPhotoFile(timestamp);
        // A null file ends the save with nothing written, and the screen stays open.
        if (file == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 90. If compress or close throws, nothing is recorded and the screen
            // stays open for another try.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        CapturedPhotoHolder holder = CapturedPhotoHolder.getInstance();
        // The metadata takes the file name put on the holder before this screen opened, and the
        // reading as an int.
        AppHolder.getDriverStore().saveSnapshotMetadata(file.getPath(), timestamp, holder.getFileName(),
                Integer.parseInt(reading));
        // The reading and path are set only after the metadata is stored, so hasNoCapture stays
        // true until this point.
        holder.setReading(reading);
        holder.setSavedPath(file.getPath());
        finish();
    }
}
