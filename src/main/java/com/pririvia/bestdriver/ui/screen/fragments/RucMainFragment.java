/*
 * Runs the main odometer screen: a locked selector shows the session vehicle, text views show its
 * odometer and its last and next dates, and an indicator shows whether trip capture is ready. The
 * capture button checks the camera permission, fills CapturedPhotoHolder with the vehicle's VIN
 * and a make-year reference, and opens CameraActivity. On return, onResume reads the reading back
 * from that holder, stores it on the vehicle, saves it and starts an upload. Between onResume and
 * onPause a local broadcast receiver refreshes the capture indicator. onStart sets the toolbar,
 * drawer and logo of the MainActivity host.
 */
package com.pririvia.bestdriver.ui.screen.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.data.VehicleStore;
import com.pririvia.bestdriver.app.service.RucOdoUploaderService;
import com.pririvia.bestdriver.ui.ThemeColors;
import com.pririvia.bestdriver.ui.TripUtils;
import com.pririvia.bestdriver.ui.screen.CameraActivity;
import com.pririvia.bestdriver.ui.screen.CapturedPhotoHolder;
import com.pririvia.bestdriver.ui.screen.MainActivity;
import com.pririvia.coord.PermissionManager;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.v3.model.DrvLocation;
import com.drivewayca.R;

import java.util.List;

public class RucMainFragment extends Fragment {
    public static final String TAG = RucMainFragment.class.getCanonicalName();
    /**
     * Built once in onCreateView and reused, so the vehicle list and selection persist when the
     * view is requested again.
     */
    private LinearLayout rootView;
    private Spinner carSelector;
    private TextView odoValue;
    private TextView odoLastDate, odoNextDate;
    /**
     * The toolbar height, read in onStart and used to size the logo; 0 means it has not been read
     * yet.
     */
    private int contentHeight;

    private BitmapDrawable logoDrawable;

    /**
     * Loaded once by setupCarSelector. selectedIndex indexes into this list and stays 0 unless a
     * stored VIN or a user selection changes it.
     */
    private List<VehicleStore.VehicleRecord> vehicles;
    private int selectedIndex;
    private TextView tripCaptureOnView;
    private TextView tripCaptureOffView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = (LinearLayout) inflater.inflate(R.layout.main_ruc_overlay, container, false);
            carSelector = rootView.findViewById(R.id.main_car_selector);
            odoValue = rootView.findViewById(R.id.main_odo_value);
            odoLastDate = rootView.findViewById(R.id.main_odo_last_date);
            odoNextDate = rootView.findViewById(R.id.main_odo_next_date);
            tripCaptureOnView = rootView.findViewById(R.id.main_trip_capture_status_on);
            tripCaptureOffView = rootView.findViewById(R.id.main_trip_capture_status_off);
            setupCarSelector();

            rootView.findViewById(R.id.capture_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCapture();
                }
            });
        }

        return rootView;
    }

    /**
     * Without the camera permission this only asks for it; the camera then opens from
     * onRequestPermissionsResult if the permission is granted.
     */
    public void startCapture() {
        if (PermissionManager.hasPermission("android.permission.CAMERA",
                getContext())) {
            launchCameraActivity();
        } else {
            PermissionManager.requestPermission(getActivity(),
                    new PermissionManager.PermissionEntry("android.permission.CAMERA", PermissionManager.PermissionMask.MASK_CAMERA),
                    R.string.string_camera_permission_message);
        }
    }

    /**
     * Needs at least one vehicle, because vehicles.get(selectedIndex) throws on an empty list; the
     * button is disabled in that case. The holder is reset and filled before the camera starts,
     * and onResume reads it back afterwards.
     */
    private void launchCameraActivity() {
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        VehicleStore.VehicleRecord vehicleSelected = vehicles.get(selectedIndex);
        if (vehicleSelected != null) {
            CapturedPhotoHolder.getInstance().reset();
            CapturedPhotoHolder.getInstance().setFileName(vehicleSelected.vin);
            CapturedPhotoHolder.getInstance().setReferenceId(vehicleSelected.make + " " + vehicleSelected.year);
            getActivity().startActivity(intent);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for code 201 that carries the camera permission alone triggers the launch;
        // every result is still passed on to PermissionManager.
        if (requestCode == 201 &&
                permissions.length == 1 &&
                permissions[0].equals("android.permission.CAMERA")) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCameraActivity();
            }
        }
        PermissionManager.onPermissionsResult(getActivity(), requestCode, permissions, grantResults);
    }

    private void setupCarSelector() {
        vehicles = VehicleStore.loadVehicles();
        carSelector.setClickable(false);
        // The selector only displays the current vehicle; touches are swallowed
        carSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        if (vehicles.isEmpty()) {
            showNoVehicleState();
        } else {
            // Each vehicle becomes one spinner entry in list order, so a spinner position equals
            // an index into vehicles.
            String[] carDescriptions = new String[vehicles.size()];
            int i = 0;
            for (VehicleStore.VehicleRecord vehicle : vehicles) {
                carDescriptions[i++] = vehicle.describe();
            }
            ArrayAdapter<String> carAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, carDescriptions);
            carAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            carSelector.setAdapter(carAdapter);


            // The selection is set before the listener is attached, so selectedIndex is assigned
            // directly here. With a non-empty list, the returned index is always in range.
            int storedIndex = findSelectedVehicleIndex();
            if (storedIndex < vehicles.size()) {
                carSelector.setSelection(storedIndex);
                selectedIndex = storedIndex;
            }

            carSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A selection becomes the session vehicle by VIN, and that vehicle's odometer
                    // data is shown at once.
                    selectedIndex = position;
                    String vin = vehicles.get(position).vin;
                    AppHolder.getDriverStore().setSessionCarVin(vin);
                    updateOdometerViews();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Matches the session VIN case-insensitively. For example, a stored "abc123" finds "ABC123" at
     * index 2 and returns 2. An empty VIN or no match gives 0, the first vehicle.
     */
    private int findSelectedVehicleIndex() {
        String vin = AppHolder.getDriverStore().getSessionCarVin();
        if (!TextUtils.isEmpty(vin)) {
            for (int i = 0; i < vehicles.size(); ++i) {
                if (vehicles.get(i).vin.equalsIgnoreCase(vin)) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void updateOdometerViews() {
        // Does nothing on an empty list, which leaves the not-available texts set by
        // showNoVehicleState.
        if (!vehicles.isEmpty()) {
            VehicleStore.VehicleRecord record = vehicles.get(selectedIndex);
            odoValue.setText(record.formatOdometer(getContext()));
            odoLastDate.setText(record.formatDate(getContext()));
            odoNextDate.setText(record.formatNextDate(getContext()));
        }
    }

    private void showNoVehicleState() {
        // A single blank entry makes the spinner look empty. Disabling the capture button keeps
        // launchCameraActivity from running without a vehicle.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{""});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        carSelector.setAdapter(adapter);

        odoValue.setText(getString(R.string.ruc_main_odo_val_na));
        odoNextDate.setText(getString(R.string.ruc_main_odo_date_na));
        odoLastDate.setText(getString(R.string.ruc_main_odo_date_na));

        rootView.findViewById(R.id.capture_btn).setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A capture is applied only when the holder has one and a saved path is set. For example,
        // a reading of "48213" sets the selected vehicle's odometer to 48213 with the current
        // time. It then logs a debug event, saves, refreshes the views, starts the upload and
        // resets the holder so the next resume does not apply it again. An empty path or a
        // non-numeric reading leaves the vehicle and the holder unchanged.
        if (!CapturedPhotoHolder.getInstance().hasNoCapture()) {
            try {
                int odometer = Integer.parseInt(CapturedPhotoHolder.getInstance().getReading());
                String path = CapturedPhotoHolder.getInstance().getSavedPath();
                if (!TextUtils.isEmpty(path)) {
                    VehicleStore.VehicleRecord selectedVehicle = vehicles.get(selectedIndex);
                    selectedVehicle.odometer = odometer;
                    selectedVehicle.timestamp = System.currentTimeMillis();
                    String report = "ruc cap now:" + selectedVehicle.timestamp;
                    DrvLocation lastLocation = AppHolder.getDriverStore().getLocation();
                    if (lastLocation != null) {
                        report += " loc:" + lastLocation.getLatitude() + "," + lastLocation.getLongitude();
                    }
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, report);
                    VehicleStore.saveOdometer(selectedVehicle.vin, selectedVehicle.odometer, selectedVehicle.timestamp);
                    updateOdometerViews();
                    RucOdoUploaderService.startUpload("sc_an_up", getContext());
                    CapturedPhotoHolder.getInstance().reset();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // The status is recomputed here because the receiver is not registered while the fragment
        // is paused and may have missed changes.
        updateTripStatus(isReadyToCapture());
        registerStatusReceiver();
    }

    /**
     * Exactly one of the two status views is visible at a time.
     */
    private void updateTripStatus(boolean isCaptureOn) {
        if (isCaptureOn) {
            tripCaptureOnView.setVisibility(View.VISIBLE);
            tripCaptureOffView.setVisibility(View.GONE);
        } else {
            tripCaptureOnView.setVisibility(View.GONE);
            tripCaptureOffView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores the intent's contents and recomputes readiness from scratch whenever any of the
     * three state actions arrives.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTripStatus(isReadyToCapture());
        }
    };
    /**
     * Registered in onResume and removed in onPause, so each registration has one matching
     * unregistration.
     */
    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririvia.sdk.LOC_STATE");
        filter.addAction("com.pririvia.sdk.WIFI_STATE");
        filter.addAction("com.pririvia.sdk.DATA_STATE");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        ((MainActivity) getActivity()).unlockDrawer();
        ((MainActivity) getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(true);

        // Cached once it is nonzero, so later starts reuse the first height read.
        if (contentHeight == 0) {
            contentHeight = ((MainActivity) getActivity()).getToolbarHeight();
        }

        // Built once and scaled through its target density so that its drawn height is the toolbar
        // height divided by 1.75. For example, a 240 px bitmap at density 480 with a 168 px
        // toolbar gives a target of 168/240*480/1.75 = 192. The bitmap then draws at 240*192/480 =
        // 96 px tall.
        if (logoDrawable == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_insurer);
            int target = (int) ((float) contentHeight / bitmap.getHeight() * bitmap.getDensity() / 1.75f);
            logoDrawable = new BitmapDrawable(getResources(), bitmap);
            logoDrawable.setGravity(Gravity.CENTER);
            logoDrawable.setTargetDensity(target);
        }
        actionBar.setBackgroundDrawable(new ColorDrawable(ThemeColors.getPrimaryColor(getContext())));
        ((MainActivity) getActivity()).setToolbarLogo(logoDrawable);

        // Refreshes the odometer texts on every start, using the current selectedIndex.
        updateOdometerViews();
    }

    /**
     * Each failed check sets bits in result. The result is 0, and capture counts as ready, only
     * when there is no location warning and both network checks report an available network.
     */
    private boolean isReadyToCapture() {
        boolean locReady = TripUtils.getLocationWarning(getActivity()) == null;
        int result = locReady ? 0 : 1;
        boolean wifiReady = NetworkUtils.isNetworkAvailable(getContext());
        result = wifiReady ? result : result | 2;
        boolean dataReady = NetworkUtils.isNetworkAvailable(getContext());
        result = dataReady ? result : result | 3;

        return result == 0;
    }
}
