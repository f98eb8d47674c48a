/*
 * Runs as a started, unbound service that saves geofence entries in the app state store and
 * registers or removes them through GeofenceRegistrar, handling one request at a time. The static
 * start method checks login, region monitoring and location permission, takes a shared partial
 * wake lock and starts the service with an action, which onStartCommand dispatches. Results arrive
 * as local broadcasts; the receiver uses the action of currentIntent to choose which pending flags
 * to set, which calendar events to send and which ids to drop from the store, then stops the
 * service. onDestroy unregisters the receiver, clears the running flag and releases the wake lock.
 */
package com.pririvia.co.de.eng;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pririvia.app.AppManager;
import com.pririvia.app.CalendarManager;
import com.pririvia.app.DeviceInfo;
import com.pririvia.coord.PermissionManager;
import com.pririvia.co.de.eng.periodic.PeriodicPolicyRegistry;
import com.pririvia.co.de.geo.GWrapper;
import com.pririvia.co.de.geo.GeofenceRegistrar;
import com.pririvia.sdk.SdkConfig;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GManipulator extends Service {

    public static final String wakeLockTag = GManipulator.class.getCanonicalName();

    /**
     * One process-wide lock, created lazily. It is not reference counted, so any number of acquire
     * calls from repeated starts are undone by the single release in onDestroy.
     */
    private static volatile PowerManager.WakeLock wakeLock = null;
    /**
     * Guards running so onStartCommand and onDestroy never interleave their checks and updates.
     */
    private final Object lock = new Object();
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    /**
     * True from the first accepted start until onDestroy; while true, further start commands are
     * ignored and their intents are lost.
     */
    private boolean running;
    /**
     * Reset to true on each accepted start and set to false only for type 104 requests.
     */
    private boolean shouldNotify = true;
    /**
     * The request being served; the receiver reads its action to decide follow-up work. It stays
     * null until a start arrives with an action.
     */
    private Intent currentIntent;

    /**
     * starts service by action with data
     */
    public static void start(String action, Bundle extras, Context context) {

        // If any check fails, the call does nothing: no wake lock is taken and the service is not
        // started.
        if (DeviceInfo.isLoggedIn()
                && SdkConfig.getInstance().isMonitorRegions()
                && PermissionManager.hasLocationPermission(context)) {

            // A null or empty action returns before the wake lock is acquired, so nothing is left
            // held.
            if (TextUtils.isEmpty(action)) return;
            Intent i = new Intent(context, GManipulator.class);
            i.setAction(action);
            if (extras != null) {
                i.putExtras(extras);
            }
            startWithWakeLock(context, i);
        }
    }

    /**
     * starts the service holding a wake lock, released in onDestroy()
     */
    private static void startWithWakeLock(Context context, Intent intent) {
        // The lock is acquired before startService so the device stays awake until the service has
        // run and released it in onDestroy.
        getWakeLock(context.getApplicationContext()).acquire();
        context.startService(intent);
    }

    /**
     * Class-level synchronization ensures only one wake lock is created even if the first calls
     * race.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        currentIntent = null;
        // Every branch that handles a result ends in stopSelf except the GM_UP_TOP case, which
        // returns early to wait for the next result. The ids from EXTRA_IDS may be null; joinIds
        // and removeGeofences both accept null.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction() != null) {
                    ArrayList<String> ids = intent.getStringArrayListExtra("com.pririvia.dt.g.EXTRA_IDS");
                    // Add failed: the update is marked pending and the failed ids are dropped from
                    // the store. A REG_FL_GEOS request also gets a calendar event with g_op_st
                    // false.
                    if (intent.getAction().equals("com.pririvia.dt.g.A_G_A_E")) {
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.geo_callback_add_error, joinIds(ids));
                        AppManager.getInstance().getState().getStore().setGeoUpdatePending(true);
                        if (currentIntent != null && currentIntent.getAction().equals("com.pririvia.core.dt.GM.REG_FL_GEOS")) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("g_op_st", false);
                            CalendarManager.sendEvent("com.pririvia.app.Ca.GE_AD", bundle, context);
                        }
                        removeGeofences(ids);
                    } else if (intent.getAction().equals("com.pririvia.dt.g.A_G_A")) {
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.geo_callback_added, joinIds(ids));
                        if (currentIntent != null && currentIntent.getAction().equals("com.pririvia.core.dt.GM.I_F_LA")) {
                            AppManager.getInstance().getState().getStore().setGeoUpdatePending(true);
                        } else if (currentIntent != null && (currentIntent.getAction().equals("com.pririvia.core.dt.GM.I_F_PE_GR")
                                || currentIntent.getAction().equals("com.pririvia.core.dt.GM.TR_D_EN"))) {
                            AppManager.getInstance().getState().getStore().setGeoUpdatePending(true);
                            startPeriodic();
                        } else if (currentIntent != null && currentIntent.getAction().equals("com.pririvia.core.dt.GM.REG_FL_GEOS")) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("g_op_st", true);
                            if (currentIntent != null && currentIntent.getExtras() != null) {
                                bundle.putAll(currentIntent.getExtras());
                            }
                            CalendarManager.sendEvent("com.pririvia.app.Ca.GE_AD", bundle, context);
                        }
                    } else if (intent.getAction().equals("com.pririvia.dt.g.A_G_D")) {
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.geo_callback_removed, joinIds(ids));

                        if (currentIntent != null) {
                            // The stored groups are read before the removed ids are deleted.
                            // refreshGeofences then re-saves the matching end and cur entries and
                            // submits a new registration. The return skips stopSelf so the service
                            // keeps waiting for that add result.
                            if (currentIntent.getAction().equals("com.pririvia.core.dt.GM_UP_TOP")) {
                                List<GWrapper> geofences = AppManager.getInstance().getState().getStore().getGroups();
                                removeGeofences(ids);
                                refreshGeofences(geofences);
                                return;
                            } else if (currentIntent != null && currentIntent.getAction().equals("com.pririvia.core.dt.GM.REM_FL_GEOS")) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("g_op_st", true);
                                if (currentIntent != null && currentIntent.getExtras() != null) {
                                    bundle.putAll(currentIntent.getExtras());
                                }
                                CalendarManager.sendEvent("com.pririvia.app.Ca.GE_REM", bundle, context);
                                removeGeofences(ids);
                            } else {
                                removeGeofences(ids);
                            }
                        } else {
                            removeGeofences(ids);
                        }
                    } else if (intent.getAction().equals("com.pririvia.dt.g.A_G_R_E")) {
                        // On a remove error the ids are still dropped from the store. A
                        // REM_FL_GEOS request gets g_op_st false.
                        removeGeofences(ids);
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.geo_callback_remove_error, joinIds(ids));
                        if (currentIntent != null && currentIntent.getAction().equals("com.pririvia.core.dt.GM.REM_FL_GEOS")) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("g_op_st", false);
                            CalendarManager.sendEvent("com.pririvia.app.Ca.GE_REM", bundle, context);
                        }
                    } else if (intent.getAction().equals("com.pririvia.dt.g.A_CO_E")) {
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.geo_callback_connection_error, joinIds(ids));
                        // With currentIntent null, the pending flag is not set; it is set for
                        // every current action except RE_GE_AL.
                        if (currentIntent != null && !currentIntent.getAction().equals("com.pririvia.core.dt.GM.RE_GE_AL")) {
                            AppManager.getInstance().getState().getStore().setGeoUpdatePending(true);
                        }
                        removeGeofences(ids);
                    }
                    stopSelf();
                }
            }
        };

        // The receiver is registered through LocalBroadcastManager, so only broadcasts sent inside
        // this app process reach it.
        filter = new IntentFilter("com.pririvia.dt.g.A_G_A_E");
        filter.addAction("com.pririvia.dt.g.A_G_D");
        filter.addAction("com.pririvia.dt.g.A_G_R_E");
        filter.addAction("com.pririvia.dt.g.A_G_A");
        filter.addAction("com.pririvia.dt.g.A_CO_E");
    }

    /**
     * Joins the ids with semicolons for event messages; for example ["a","b"] gives "a;b", and
     * null gives an empty string.
     */
    private String joinIds(List<String> ids) {
        String joined;
        if (ids == null) {
            joined = "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) {
                    sb.append(";");
                }
                String id = ids.get(i);
                sb.append(id);
            }
            joined = sb.toString();
        }
        return joined;
    }

    /**
     * method to be invoked when service started
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            // A start that arrives while a request is running returns without touching
            // currentIntent, so that request is dropped rather than queued.
            if (running)
                return START_NOT_STICKY;
            shouldNotify = true;
            running = true;
            // The receiver is registered before dispatching, so the result of the registrar call
            // made below is not missed.
            registerLocalReceiver();
            if (intent != null && intent.getAction() != null) {
                currentIntent = intent;
                String action = intent.getAction();
                if (action.equals("com.pririvia.core.dt.GM.I_F_LA")) {
                    EventLogger.getInstance().reportEvent(EventLogger.EventType.geo_action_first_launch);
                    handleFirstLaunch();
                } else if (action.equals("com.pririvia.core.dt.GM.I_F_PE_GR")
                        || action.equals("com.pririvia.core.dt.GM.TR_D_EN")) {

                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.permission, "geo");
                    // With no known location, the update is marked pending, periodic event 2 is
                    // dispatched and the service stops. Otherwise both end and cur geofences are
                    // placed at that location.
                    LatLng lastLocation = getBestLastLocation();
                    if (lastLocation == null) {
                        AppManager.getInstance().getState().getStore().setGeoUpdatePending(true);
                        startPeriodic();
                        stopSelf();
                    } else {
                        updateGeofences(3, lastLocation);
                    }
                } else if (action.equals("com.pririvia.core.dt.GM.I_UP_LA")) {
                    EventLogger.getInstance().reportEvent(EventLogger.EventType.geo_action_upgrade_app);
                    upgradeGeofenceLocations();
                } else if (action.equals("com.pririvia.core.dt.GM.INIT_BOOT")) {
                    EventLogger.getInstance().reportEvent(EventLogger.EventType.geo_action_reg_end_upon_boot);

                    // The boot flag is set first. If no stored end entry exists, nothing is
                    // submitted and the service stops here.
                    AppManager.getInstance().getState().getStore().setBootUpdatePending(true);

                    if (!updateEndIfPresent()) {
                        stopSelf();
                    }
                } else if (action.equals("com.pririvia.core.dt.GM.UP_F_LO_AF_BO")) {
                    EventLogger.getInstance().reportEvent(EventLogger.EventType.geo_action_reg_cur_upon_boot);
                    updateGeofences(2, (LatLng) intent.getParcelableExtra("com.pririvia.core.dt.GM.EXTRA_LO_KEY"));
                    // The boot flag is cleared as soon as the registration is submitted, not when
                    // its result arrives.
                    AppManager.getInstance().getState().getStore().setBootUpdatePending(false);

                } else if (action.equals("com.pririvia.core.dt.GM.UP_F_LO_UP")) {
                    EventLogger.getInstance().reportEvent(EventLogger.EventType.geo_action_f_loc_upd_or_readding);
                    updateGeofences(3, (LatLng) intent.getParcelableExtra("com.pririvia.core.dt.GM.EXTRA_LO_KEY"));
                    // The pending flag is cleared on submission; an add-error or connection-error
                    // broadcast sets it again.
                    AppManager.getInstance().getState().getStore().setGeoUpdatePending(false);

                } else if (action.equals("com.pririvia.core.dt.GM.UP_BY_T")) {

                    // A missing type gives -1, which takes the single-location branch and then
                    // matches no case in updateGeofences, so the service stops.
                    int geofenceType = intent.getIntExtra("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", -1);

                    if (geofenceType == 104)
                        shouldNotify = false;

                    LatLng[] latLngs;

                    if (geofenceType == 105) {
                        // Only type 105 carries an array of locations; each element is cast to
                        // LatLng in order.
                        Parcelable[] parcelables = intent.getParcelableArrayExtra("com.pririvia.core.dt.GM.EXTRA_LO_KEY");
                        latLngs = new LatLng[parcelables.length];
                        for (int i = 0; i < parcelables.length; i++) {
                            latLngs[i] = (LatLng) parcelables[i];
                        }
                    } else {
                        latLngs = new LatLng[]{(LatLng) intent.getParcelableExtra("com.pririvia.core.dt.GM.EXTRA_LO_KEY")};
                    }

                    updateGeofences(geofenceType, latLngs);

                } else if (action.equals("com.pririvia.core.dt.GM.RE_GE_AL")) {
                    // Asks the registrar to remove every stored id; the store changes only when
                    // the removed broadcast arrives.
                    ArrayList<String> idsList = new ArrayList<>();
                    for (GWrapper gWrapper : AppManager.getInstance().getState().getStore().getGroups()) {
                        idsList.add(gWrapper.getId());
                    }
                    removeGeofences(idsList, this);

                } else if (action.equals("com.pririvia.core.dt.GM_UP_TOP")) {
                    ArrayList<String> idsList = new ArrayList<>();
                    for (GWrapper gWrapper : AppManager.getInstance().getState().getStore().getGroups()) {
                        String id = gWrapper.getId();
                        // This is a substring match, so any id containing "cur" or "end" anywhere
                        // is selected.
                        if (id.contains("cur") || id.contains("end")) {
                            idsList.add(id);
                        }
                    }
                    removeGeofences(idsList, this);

                } else if (action.equals("com.pririvia.core.dt.GM.REG_FL_GEOS")) {
                    // The supplied entries go straight to the registrar as Geofence objects
                    // without being saved to the store.
                    ArrayList<GWrapper> registerList = intent.getParcelableArrayListExtra("com.pririvia.core.dt.GM.FL_GE_REG_K");
                    if(registerList!=null  && registerList.size() == 0){
                       }
                    ArrayList<Geofence> geofences = new ArrayList<>(registerList.size());
                    for (GWrapper gw : registerList) {
                        geofences.add(gw.toGeofence());
                    }
                    new GeofenceRegistrar(this).addGeofences(geofences);

                } else if (action.equals("com.pririvia.core.dt.GM.REM_FL_GEOS")) {
                    ArrayList<String> removeIds = intent.getStringArrayListExtra("com.pririvia.core.dt.GM.FL_GE_REM_K");
                    if(removeIds!= null && removeIds.size() == 0){
                       }
                    removeGeofences(removeIds, this);
                }

            } else {
                stopSelf();
            }

        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    private void startPeriodic() {
        PeriodicPolicyRegistry.dispatchEvent(2);
    }

    /**
     * Re-adds only the first stored end geofence (type 1) and the first cur geofence (type 2) at
     * their current points. Each call submits a registration; with neither stored the service
     * stops.
     */
    private void upgradeGeofenceLocations() {

        boolean isEndUpdated = false;
        boolean isCurUpdated = false;

        for (GWrapper gWrapper : AppManager.getInstance().getState().getStore().getGroups()) {

            // Both checks run on the same entry, so an id containing both "end" and "cur" triggers
            // both updates.
            if (!isEndUpdated && gWrapper.getId().contains("end")) {
                updateGeofences(1, gWrapper.getPoint());
                isEndUpdated = true;
            }
            if (!isCurUpdated && gWrapper.getId().contains("cur")) {
                updateGeofences(2, gWrapper.getPoint());
                isCurUpdated = true;
            }
        }
        if (!isEndUpdated && !isCurUpdated) {
            stopSelf();
        }
    }

    /**
     * Submits a registration for the first stored id containing "end" and returns true. It returns
     * false when there is none, leaving the caller to stop the service.
     */
    private boolean updateEndIfPresent() {

        for (GWrapper gWrapper : AppManager.getInstance().getState().getStore().getGroups()) {
            if (gWrapper.getId().contains("end")) {
                updateGeofences(1, gWrapper.getPoint());
                return true;
            }
        }
        return false;
    }

    private void handleFirstLaunch() {
        /**
         * register geo on 1st launch. check current location.if available set it.
         */
        LatLng lastLocation = getBestLastLocation();
        // Unlike the I_F_PE_GR path, a missing location here marks the update pending but
        // dispatches no periodic event.
        if (lastLocation == null) {
            AppManager.getInstance().getState().getStore().setGeoUpdatePending(true);

            stopSelf();
        } else {
            updateGeofences(3, lastLocation);
        }
    }

    /**
     * Checks the last known fix from every provider the LocationManager lists and keeps the one
     * with the smallest accuracy radius. For example, 20 m from one provider beats 100 m from
     * another; on a tie, the first one found stays. It returns null when no provider has a fix.
     */
    private LatLng getBestLastLocation() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        LatLng retLoc = null;
        if (lm != null) {
            List<String> providers = lm.getAllProviders();
            if (providers != null) {
                Location lastLocTmp = null;
                for (String p : providers) {
                    Location loc = lm.getLastKnownLocation(p);

                    if (loc != null) {
                        if (lastLocTmp == null || (loc.getAccuracy() < lastLocTmp.getAccuracy())) {
                            lastLocTmp = loc;
                        }
                    }
                }
                if (lastLocTmp != null) {
                    retLoc = new LatLng(lastLocTmp.getLatitude(), lastLocTmp.getLongitude());
                }
            }
        }
        return retLoc;
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            unregisterLocalReceiver();
            running = false;
            // The lock is released only if held, which covers a service started without going
            // through start().
            PowerManager.WakeLock wl = getWakeLock(getApplicationContext());
            if (wl.isHeld()) {
                wl.release();
            }
            super.onDestroy();
        }
    }

    protected void registerLocalReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    protected void unregisterLocalReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Label used only in the debug log message.
     */
    private String typeName(int type) {
        switch (type) {
            case 1:
                return "stay";
            case 2:
                return "cur";
            case 3:
                return "both";
            case 104:
                return "sos";
            case 105:
                return "tail";
            default:
                return "unknown";

        }
    }

    /**
     * Turns a type into stored entries and then registers the whole store. Types 1, 2 and 3 place
     * end, cur or both at the first location. Type 104 places sos at 2000 m and 5000 m, and type
     * 105 places one 500 m tail entry per location. Any other type submits nothing and the service
     * stops.
     */
    private synchronized void updateGeofences(int type, LatLng... latlngs) {

        boolean requestUpdate = false;

        float[] radius;
        int geoRadius = AppManager.getInstance().getState().getStore().getTopRadius();

        // Radii grow in steps of the stored radius; for example, a top radius of 100 gives {100,
        // 200, 300}.
        radius = new float[]{geoRadius, geoRadius * 2, geoRadius * 3};

        int i = 0;
        // With no locations, nothing is saved and the service stops.
        if (latlngs == null || latlngs.length == 0) {
            allGeofencesCreated(false);
            return;
        }

        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "upd geo " + typeName(type) + " to " + latlngs[0]);

        switch (type) {
            case 1:
                addGeofencesByMode("end", latlngs[0].latitude, latlngs[0].longitude, radius);
                requestUpdate = true;
                break;
            case 2:
                addGeofencesByMode("cur", latlngs[0].latitude, latlngs[0].longitude, radius);
                requestUpdate = true;
                break;
            case 3:
                addGeofencesByMode("end", latlngs[0].latitude, latlngs[0].longitude, radius);
                addGeofencesByMode("cur", latlngs[0].latitude, latlngs[0].longitude, radius);
                requestUpdate = true;
                break;
            case 104:
                // The sos entries always use createMultiRadius; the mode setting does not apply.
                addGeofences("sos", latlngs[0].latitude, latlngs[0].longitude, new float[]{2000.0f, 5000f});
                requestUpdate = true;
                break;
            case 105:
                float radiusValue = 500f;
                float[] rad = new float[]{radiusValue};

                for (LatLng loc : latlngs) {
                    // Names take the location index, so three locations give tail0, tail1 and
                    // tail2.
                    addGeofences("tail" + i, loc.latitude, loc.longitude, rad);
                    i++;
                }
                requestUpdate = true;
                break;
        }

        // Registration covers every stored entry, not only those just saved.
        allGeofencesCreated(requestUpdate);
    }

    /**
     * Registration is triggered only when something was saved; otherwise the service stops so it
     * does not wait for a broadcast that never comes.
     */
    private void allGeofencesCreated(boolean requestUpdate) {
        if (requestUpdate) {
            registerGeofences(this);
        } else {
            stopSelf();
        }
    }

    /**
     * Rebuilds entries whose ids contain "0end" or "endS" as end and those containing "0cur" or
     * "curS" as cur, at their stored point. It uses the current radius and mode, so a radius of
     * 150 gives 150, 300 and 450; all other entries are skipped. It then always registers the
     * whole store.
     */
    private void refreshGeofences(List<GWrapper> geofences) {
        int geoRadius = AppManager.getInstance().getState().getStore().getTopRadius();
        float[] dynamicRadius;
        for (GWrapper gWrapper : geofences) {
            LatLng latLng = gWrapper.getPoint();
            if (gWrapper.getId().contains("0end") || gWrapper.getId().contains("endS")) {
                dynamicRadius = new float[]{geoRadius * 1, geoRadius * 2, geoRadius * 3};
                addGeofencesByMode("end", latLng.latitude, latLng.longitude, dynamicRadius);
                continue;
            }
            if (gWrapper.getId().contains("0cur") || gWrapper.getId().contains("curS")) {
                dynamicRadius = new float[]{geoRadius * 1, geoRadius * 2, geoRadius * 3};
                addGeofencesByMode("cur", latLng.latitude, latLng.longitude, dynamicRadius);
                continue;
            }
        }
        allGeofencesCreated(true);
    }

    /**
     * Always uses createMultiRadius and only saves to the store; registration happens later
     * through allGeofencesCreated.
     */
    private synchronized void addGeofences(String geoName, double lat, double lng, float[] radius) {
        List<GWrapper> geofences = GeofenceFactory.createMultiRadius(lat, lng, radius, geoName);
        for (GWrapper gWrapper : geofences) {
            AppManager.getInstance().getState().getStore().saveGroup(gWrapper);
        }
    }

    /**
     * Modes 0 and 1 use only radius[0], while mode 2 uses every radius. An empty array throws
     * before the mode is read.
     */
    private synchronized void addGeofencesByMode(String geoName, double lat, double lng, float[] radius) {
        if (radius.length == 0) {
            throw new IllegalArgumentException("require radius");
        }

        //geofence mode selected
        int mode = getGeofenceMode();

        List<GWrapper> geofences = new ArrayList<>();
        switch (mode) {
            case 0:
                geofences = GeofenceFactory.createBatterySave(lat, lng, radius[0], geoName);
                break;
            case 1:
                geofences = GeofenceFactory.createFast(lat, lng, radius[0], geoName);
                break;
            case 2:
                geofences = GeofenceFactory.createMultiRadius(lat, lng, radius, geoName);
                break;
        }

        for (GWrapper gWrapper : geofences) {
            AppManager.getInstance().getState().getStore().saveGroup(gWrapper);
        }
    }

    /**
     * remove geofences
     */
    private void removeGeofences(ArrayList<String> ids) {
        // Only edits the store; nothing is sent to the registrar.
        if (ids == null || ids.size() == 0) return;
        AppManager.getInstance().getState().getStore().removeGroups(ids);
    }

    /**
     * Converts every stored entry, so each registration submits the full stored set.
     */
    private List<Geofence> buildGeofenceList() {
        List<GWrapper> geofence = AppManager.getInstance().getState().getStore().getGroups();
        ArrayList<Geofence> geofences = new ArrayList<>(geofence.size());
        for (GWrapper gw : geofence) {
            geofences.add(gw.toGeofence());
        }
        return geofences;
    }

    /**
     * Unlike the one-argument form, this asks the registrar to unregister. The stored settings
     * change only when its callback arrives. A null or empty list has nothing to remove, so the
     * service stops.
     */
    private void removeGeofences(ArrayList<String> ids, Context instantContext) {
        // With nothing to remove, no broadcast will arrive, so the service stops here instead of
        // waiting.
        if (ids == null || ids.size() == 0) {
            stopSelf();
            return;
        }
        new GeofenceRegistrar(instantContext).removeGeofences(ids);
    }

    /**
     * register geofences
     */
    private void registerGeofences(Context instantContext) {
        List<Geofence> geofences = buildGeofenceList();
        // With an empty store, nothing is submitted and the service stops rather than waiting for
        // a result.
        if (geofences.size() == 0) {
            stopSelf();
        } else {
            new GeofenceRegistrar(instantContext).addGeofences(geofences);
        }
    }

    private int getGeofenceMode() {
        int mode = AppManager.getInstance().getState().getStore().getTopIndex();
        // Out-of-range values fall back to mode 1, so -1 and 5 both select createFast.
        if (mode < 0 || mode > 2) mode = 1;
        return mode;
    }

}
