/*
 * Startup goes through start(): init() assigns context and state, registers receivers, reloads
 * settings and installs crash reporting. start() then checks for an app upgrade, starts the
 * background services and calls finishLaunch. launchOnce follows the same sequence, guarded by the
 * shared initialized flag, which init() also sets. Because context and state are assigned only in
 * init(), every method that reads the store through getInstance().getState() depends on start()
 * having run. finishLaunch splits first launch (clear secure storage, record versions) from later
 * launches (connectivity report, pending-file reconciliation), and then broadcasts the app-start
 * action.
 */
package com.pririvia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.coord.SystemUtils;
import com.pririvia.core.common.InfoCollector;
import com.pririvia.core.common.SpeedLimitService;
import com.pririvia.co.de.eng.EngineReceiver;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.co.de.eng.GManipulator;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.io.storage.SecureStore;
import com.pririvia.sdk.SdkConfig;
import com.pririvia.sdk.json.ModificationStamp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Process-wide singleton that wires up receivers, settings, crash reporting and launch
 * bookkeeping. start() performs the setup with a given container. launch() runs the same launch
 * work at most once per process, and not at all after start().
 */
public class AppManager {
    /**
     * Created lazily; getInstance is synchronized so concurrent callers share one instance.
     */
    private static AppManager instance;
    /**
     * Null until init() runs, and getState() returns it as is.
     */
    private AppContainer state;
    /**
     * Read and set by launchOnce while holding the instance lock, so its launch work runs at most
     * once per process.
     */
    private boolean initialized;
    private Context context;

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public AppContainer getState() {
        return state;
    }

    private void init(Context context, AppContainer state) {
        // These are assigned first because every later step, including the helpers reached through
        // getInstance(), reads them.
        this.context = context;
        this.state = state;
        // start() does the launch work, so a later launch() skips it.
        this.initialized = true;

        registerReceivers(context);

        state.getSettings().reloadConfig();

        DeviceInfo.initAppInfo(context);
        DrivingState.getInstance().reset();

        EventLogger.getInstance().setContext(context);

        installCrashHandler(this.context);
    }

    /**
     * Synchronized on the singleton. Note that the Play Services check runs on every call, before
     * the guard.
     */
    private synchronized void launchOnce() {
        checkPlayServices(this.context);

        if (initialized) {
            return;
        }

        initialized = true;
        registerReceivers(this.context);
        getState().getSettings().reloadConfig();

        DeviceInfo.initAppInfo(this.context);

        DrivingState.getInstance().reset();

        installCrashHandler(this.context);

        // This path compares version names, while start() compares version codes. An upgrade runs
        // only when this is not the first launch and the stored name is missing or differs; for
        // example, stored "2.1" with current "2.2" triggers it.
        String newAppVer = DeviceInfo.getVersionName(this.context);
        if (!AppManager.getInstance().getState().getStore().isFirstLaunch() &&
                (AppManager.getInstance().getState().getStore().getAppVersionName() == null || !AppManager.getInstance().getState().getStore().getAppVersionName().equals(newAppVer))) {
            AppManager.getInstance().upgrade(newAppVer);
        }

        // Runs after any upgrade, so the services below start after the session, upgrade state and
        // modification stamp have been reset.
        com.pririvia.coord.PermissionManager.syncPermissionMask(this.context);
        ConfigurationManager.start(this.context, false);
        InfoCollector.scheduleDailyCheck(false, this.context);
        PubTransUpdateService.start(this.context, false);
        SpeedLimitService.requestRetrieve(this.context);

        AppManager.getInstance().finishLaunch();
    }

    public void installCrashHandler(Context context) {
        // CrashReporter is installed only when SdkConfig enables crash reporting; install replaces
        // the process-wide default uncaught-exception handler.
        if (SdkConfig.getInstance().isReportCrashes()) {
            CrashReporter.install(context);
        }
    }

    /**
     * Each call registers new receiver instances: one with LocalBroadcastManager for in-process
     * actions, and one with the system for location-provider and connectivity changes.
     */
    private void registerReceivers(Context context) {
        EngineReceiver settingsReceiver = new EngineReceiver();
        IntentFilter intentFilter = new IntentFilter("com.pririvia.dt.TDGTr");
        intentFilter.addAction("com.pririvia.dt.StSpCh");
        intentFilter.addAction("com.pririvia.dt.TStD");

        LocalBroadcastManager.getInstance(context).registerReceiver(settingsReceiver, intentFilter);

        // The system's location and network changes reach the screens as the state broadcasts.
        IntentFilter stateFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        stateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A provider change maps to LOC_STATE. A connectivity change with network type
                // TYPE_WIFI maps to WIFI_STATE. Any other type, including a missing extra (-1),
                // maps to DATA_STATE. The result is re-sent locally as "com.pririvia.sdk." plus
                // the state name.
                String state = LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()) ? "LOC_STATE"
                        : intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1) == ConnectivityManager.TYPE_WIFI ? "WIFI_STATE" : "DATA_STATE";
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pririvia.sdk." + state));
            }
        }, stateFilter);
    }

    public static void start(Context context, AppContainer state) {
        // init() must come first, since the rest of this method reaches the store through
        // getState().
        AppManager.getInstance().init(context, state);

        String newAppVer = DeviceInfo.getAppVersion();

        checkPlayServices(context);

        // Same upgrade rule as in launchOnce, but compared against getAppVersion() and
        // DeviceInfo.getAppVersion().
        if (!AppManager.getInstance().getState().getStore().isFirstLaunch() &&
                (AppManager.getInstance().getState().getStore().getAppVersion() == null || !AppManager.getInstance().getState().getStore().getAppVersion().equals(newAppVer))) {
            AppManager.getInstance().upgrade(newAppVer);
        }

        // This is the same service start order as launchOnce, and finishLaunch comes last.
        com.pririvia.coord.PermissionManager.syncPermissionMask(context);
        ConfigurationManager.start(context, false);
        InfoCollector.scheduleDailyCheck(false, context);
        PubTransUpdateService.start(context, false);
        SpeedLimitService.requestRetrieve(context);

        AppManager.getInstance().finishLaunch();
    }

    private static void checkPlayServices(Context context) {
        GoogleApiAvailability svcs = GoogleApiAvailability.getInstance();
        // Only logs. The message is the raw status code, then " res: ", then the library's error
        // string for that code.
        int gpStatus = svcs.isGooglePlayServicesAvailable(context);
        if (gpStatus != ConnectionResult.SUCCESS) {
            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.app_gpls_error, ("" + gpStatus + " res: " + svcs.getErrorString(gpStatus)));
        }
    }

    public static void launch() {
        // After start() has run, this only performs the Play Services check, because initialized
        // is already true.
        AppManager.getInstance().launchOnce();
    }

    /**
     * Reconciles files in the store against the two failed-file lists. Any file that neither list
     * accounts for, and that matches none of the excluded name patterns, is logged as a queue
     * inconsistency and reprocessed.
     */
    private void processPendingFiles(Context context) {
        String[] entries = AppManager.getInstance().getState().getStore().listFiles((String[]) null);
        String[] configured = AppManager.getInstance().getState().getStore().getFailedFilesArray();
        ArrayList<String> configuredList = new ArrayList<String>();
        // A single empty string is read as "no entries"; splitting an empty stored value can
        // produce that shape.
        if (configured != null && !(configured.length == 1 && configured[0].length() == 0)) {
            configuredList.addAll(Arrays.asList(configured));
        }
        ArrayList<String> serverList = AppManager.getInstance().getState().getStore().getFailedFiles();
        // The lock is held for the whole scan, so other code synchronizing on DeviceInfo.LOCK
        // waits until every entry is handled.
        synchronized (DeviceInfo.LOCK) {
            // The scan runs only when the counts differ. For example, 4 files and 4 failed entries
            // skip the loop entirely, even if the names differ.
            if (entries != null && entries.length != serverList.size()) {
                for (String entry : entries) {
                    if (entry.contains("_info.txt") || entry.contains("brk_")) {
                        continue;
                    }

                    if (entry.endsWith(".png") || serverList.contains(entry) ||
                            entry.contains("_deb.txt") || entry.contains("_log.txt") || configuredList.contains(entry) ||
                            entry.contains("_spd_") || entry.contains("_rawhf") ||
                            entry.contains("_rawextra") || entry.contains("_rawdrv_pass")) {
                        continue;
                    }

                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.files_queue_list_inconsistency, entry);

                    // Names without these markers are always reprocessed. Names with them are
                    // reprocessed only while the store still holds an entry for them; otherwise
                    // the file is deleted.
                    if (!entry.contains("gpst_") && !entry.contains("ping") && !entry.contains("_hf") && !entry.contains("_extr") && !entry.contains("_drv_pass")) {
                        DeviceInfo.processFile(entry, context);
                    } else {
                        if (AppManager.getInstance().getState().getStore().getFileEntry(entry) == null) {
                            AppManager.getInstance().getState().getStore().deleteFile(entry);
                            continue;
                        }
                        DeviceInfo.processFile(entry, context);
                    }
                }
            }
        }
    }

    private void upgrade(String newAppVer) {
        // The old stored version values are read for logging and for logEntry before they are
        // overwritten at the end of this method, so the new values must be written last.
        AppManager.getInstance().getState().getStore().resetSession();

        if (SdkConfig.getInstance().isSdkMode()) {
            // In SDK mode the message shows both transitions, as "oldName>new,
            // oldCode>currentCode"; otherwise it shows only "oldCode>new".
            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.app_upgrade, "" + AppManager.getInstance().getState().getStore().getAppVersionName() + ">" + newAppVer + ", " + AppManager.getInstance().getState().getStore().getAppVersion() + ">" + DeviceInfo.getAppVersion());
        } else {
            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.app_upgrade, "" + AppManager.getInstance().getState().getStore().getAppVersion() + ">" + newAppVer);
        }

        getState().getSession().logEntry(AppManager.getInstance().getState().getStore().getAppVersion(), newAppVer, this.getContext());
        AppManager.getInstance().getState().getStore().setUpgradeTime(0);
        AppManager.getInstance().getState().getStore().setUpgradeState(0);
        ModificationStamp stamp = AppManager.getInstance().getState().getStore().getModificationStamp();
        // The stamp's date is zeroed and written back only when a stamp exists.
        if (stamp != null) {
            stamp.modificationDate = 0;
            AppManager.getInstance().getState().getStore().setModificationStamp(stamp);
        }
        GManipulator.start("com.pririvia.core.dt.GM.I_UP_LA", null, this.context);

        // Both code and name are taken from DeviceInfo rather than from newAppVer, so after either
        // startup path the store holds both current values.
        AppManager.getInstance().getState().getStore().setAppVersion(DeviceInfo.getAppVersion());
        AppManager.getInstance().getState().getStore().setAppVersionName(DeviceInfo.getVersionName(this.context));
    }

    private void finishLaunch() {
        // A first launch clears SecureStore, resets the session, starts the first-launch action,
        // marks the launch done and stores the versions. Every later launch instead sets the
        // launch flag, reports connectivity and reconciles pending files.
        if (AppManager.getInstance().getState().getStore().isFirstLaunch()) {
            SecureStore.clear(this.context);
            AppManager.getInstance().getState().getStore().resetSession();
            GManipulator.start("com.pririvia.core.dt.GM.I_F_LA", null, this.context);
            AppManager.getInstance().getState().getStore().markFirstLaunchDone();
            AppManager.getInstance().getState().getStore().setAppVersion(DeviceInfo.getAppVersion());
            AppManager.getInstance().getState().getStore().setAppVersionName(DeviceInfo.getVersionName(this.context));

            EventLogger.getInstance().reportEvent(EventLogger.EventType.app_first_launch);
        } else {
            AppManager.getInstance().getState().getStore().setAppLaunchFlag(true);
            checkConnectivity(this.context);
            processPendingFiles(this.context);
        }

        // Sent with Context.sendBroadcast, so it leaves the process, unlike the local broadcasts
        // above; it carries this package's name.
        Intent intent = new Intent("com.pririvia.dt.AppC");
        intent.putExtra("ex_p_name", context.getPackageName());

        this.context.sendBroadcast(intent);
    }

    public Context getContext() {
        return this.context;
    }

    private void checkConnectivity(Context context) {
        // The "laun" status is reported at most once. Checks run in order: GPS off; then network
        // location off or no network; then mobile data off. For example, GPS on with no network
        // gives one report, from the second check.
        boolean reported = false;
        if (!SystemUtils.isGpsEnabled(context)) {
            EventLogger.getInstance().reportStatusWithNote("laun");
            reported = true;
        }

        if (!reported && (!SystemUtils.isNetworkLocationEnabled(context) || !NetworkUtils.isNetworkAvailable(context))) {
            EventLogger.getInstance().reportStatusWithNote("laun");
            reported = true;
        }

        if (!reported && !NetworkUtils.isMobileDataEnabled(context)) {
            EventLogger.getInstance().reportStatusWithNote("laun");
        }
    }
}
