/*
 * Drives each background job of the app from what starts it in the app: a service start, an alarm
 * firing, a broadcast, a config command or the default uncaught-exception handler. It runs against
 * the StubServer that the StandIn rule starts for each test, then checks what the job left behind:
 * stored values, the next alarm, notifications posted or cleared, and requests recorded in the
 * server's requests.log. Most tests first call signIn, because later jobs read the vehicles and
 * settings it stores. Services run through Rig.runService. The test then waits in one of two ways:
 * it keeps the main looper running with StandIn.waitFor, or, for services that work on their own
 * thread, it just sleeps until they stop themselves.
 */
package com.pririvia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pririvia.Rig;
import com.pririvia.StandIn;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.conf.TipsManager;
import com.pririvia.bestdriver.app.data.EnrollmentData;
import com.pririvia.bestdriver.app.data.TripSummary;
import com.pririvia.bestdriver.app.data.VehicleStore;
import com.pririvia.bestdriver.app.service.RucEnrollmentManager;
import com.pririvia.bestdriver.app.service.RucOdoUploaderService;
import com.pririvia.bestdriver.app.service.RucRegistratorService;
import com.pririvia.bestdriver.storage.DriverStore;
import com.pririvia.co.common.remote.GCMManagerService;
import com.pririvia.co.common.remote.RemoteCommandsExecutorService;
import com.pririvia.coord.SystemUtils;
import com.pririvia.core.common.InfoCollector;
import com.pririvia.core.common.SpeedLimitService;
import com.pririvia.io.network.files.FileUploadManager;
import com.pririvia.sdk.BGLoader;
import com.pririvia.sdk.SdkConfig;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The background jobs, each from what starts it in the app, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Both values are in milliseconds: MINUTE is 60,000 and DAY is 86,400,000.
     */
    private static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;
    private static final String VIN = "2T1BURHE0FC000001";

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * JUnit creates a new instance for each test method, so these fields are read from that test's
     * own Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DriverStore store = AppHolder.getDriverStore();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** A driver signed in, as SignInFragment's start of the registration service does it. */
    private void signIn() throws Exception {
        // Under Robolectric startService only records the start; the runService call on the next
        // line is what runs it.
        app.startService(new Intent(app, RucRegistratorService.class).setAction("com.S.app.R.perform_reg")
                .putExtra("phone", "5550100001").putExtra("code", "1234"));
        Rig.runService(RucRegistratorService.class);
        // The wait ends only when both a stored vehicle and a terms-of-use URL are present, so
        // later steps see what the sign-in wrote.
        StandIn.waitFor(() -> !VehicleStore.loadVehicles().isEmpty()
                && AppHolder.getConfig().getTermsOfUseUrl().startsWith("http"));
    }

    /** Runs the asked-for starts of the service and waits until it stops itself. */
    private static void runToEnd(Class<? extends Service> cls) throws Exception {
        // The service must have been started before this call, since runService returns null when
        // none was asked for.
        Service service = Rig.runService(cls);
        // The main looper keeps running while waiting, so results the service posts there are
        // delivered before it is seen as stopped.
        StandIn.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Runs an IntentService's asked-for starts; the main thread stays still until it is done. */
    private static void runOnItsThread(Class<? extends Service> cls) throws Exception {
        Service service = Rig.runService(cls);
        // This only sleeps and never idles the main looper, for at most 2000 tries of 5 ms, about
        // 10 seconds; when the time runs out it returns without failing, so the caller's later
        // assertions are what notice an unfinished service.
        for (int i = 0; i < 2000 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(5);
    }

    /** The alarm whose intent names this action or component class. */
    private ScheduledAlarm alarm(String target) {
        // Scans every alarm scheduled so far and returns the first whose saved intent matches by
        // action or by component class; an intent with no action is simply not equal to target.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (target.equals(intent.getAction())
                    || intent.getComponent() != null && target.equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        // Returns null when no alarm matches, so a caller that reads a field of the result needs
        // the alarm to exist.
        return null;
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent delivers its saved intent, and idling then runs what that
        // queued on the main thread before the test reads the results.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNear(long expected, long actual) {
        // Any difference under one minute either way passes, since the code under test reads the
        // clock a little after the test does; with expected 1,000,000 ms, 1,030,000 passes and
        // 1,070,000 fails.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < MINUTE);
    }

    private String requests() throws Exception {
        // The server's requests.log is read whole, and tests search it for a method and path such
        // as POST /v1/device_token_update.
        return new String(Files.readAllBytes(new File(standIn.dataDir(), "requests.log").toPath()), StandardCharsets.UTF_8);
    }

    private File odometerPhoto(String vin) throws Exception {
        // The photo is named for time 1000, and its metadata records the given VIN and a reading
        // of 42000, so the odometer uploader finds one snapshot waiting.
        File photo = store.getOdometerPhotoFile(1000L);
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        store.saveSnapshotMetadata(photo.getPath(), 1000L, vin, 42000);
        return photo;
    }

    @Test
    public void configurationDownloadAppliesTheDocumentAndComesBackInADay() throws Exception {
        signIn();
        // The second argument is false here and true in the retry tests.
        ConfigurationManager.start(app, false);
        runToEnd(ConfigurationManager.class);
        assertTrue(store.getLastCheckTime() > 0);
        // The next download is set exactly one day after the recorded check time; a check at T
        // gives an alarm at T + 86,400,000 ms.
        assertEquals(store.getLastCheckTime() + DAY, alarm(ConfigurationManager.class.getName()).triggerAtTime);
        // Company id 5 and the battery setting can only have come from the downloaded document.
        assertEquals(5, store.getCompanyId());
        assertTrue(AppHolder.getConfig().isShowBatteryLowNotifications());
    }

    @Test
    public void tipsCheckReplacesTheBundledTipsWithTheServers() throws Exception {
        int[] scores = {100, 100, 100, 100, 100, 100, 100};
        // Before any download, seven scores of 100 pick a tip from the bundled set.
        assertEquals("No harsh events on this trip.", TipSelector.pickTip(app, 90, scores, 0, 0).getTip());
        signIn();
        TipsManager.start(app, false);
        runToEnd(TipsManager.class);
        assertEquals(3, store.getTipsVersion());
        // The same inputs now give a different text, showing the server's tips replaced the
        // bundled ones.
        assertEquals("A smooth trip. Keep it up!", TipSelector.pickTip(app, 90, scores, 0, 0).getTip());
        assertEquals(store.getTipsLastUpdate() + DAY, alarm(TipsManager.class.getName()).triggerAtTime);
    }

    @Test
    public void enrollCommandRefreshesTheEnrollmentAndAsksForTheNewVehiclesReading() throws Exception {
        signIn();
        // An empty enrollment is stored first, so any vehicle found afterwards must come from the
        // refresh that the command starts.
        store.setEnrollmentData(new Gson().fromJson("{\"enrollment_data\":[]}", EnrollmentData.class));
        // a config document that carries the command
        assertTrue(AppHolder.getConfig().setConfig("{\"enroll\":\"1\",\"data\":{}}", false));
        runOnItsThread(RemoteCommandsExecutorService.class);
        // The executor asked for a start of RucEnrollmentManager, so runService returns an
        // instance here rather than null.
        assertNotNull(Rig.runService(RucEnrollmentManager.class));
        StandIn.waitFor(() -> notifications.getNotification(543210) != null);
        assertEquals(VIN, VehicleStore.loadVehicles().get(0).vin);
    }

    @Test
    public void snapshotAlarmRemindsOfTheVehiclesReadingAndSetsTheNextOne() throws Exception {
        signIn();
        // signIn has already set an alarm with the snapshot.do action for a future time.
        ScheduledAlarm alarm = alarm("snapshot.do");
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // Firing the alarm posts reminder 543210, whose content intent carries the enrolled
        // vehicle's VIN, and sets the next snapshot.do alarm.
        fire(alarm);
        Notification reminder = notifications.getNotification(543210);
        assertTrue(shadowOf(reminder).getContentText().toString().contains("Toyota"));
        assertEquals(VIN, shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("vin"));
        assertTrue(store.getSnapshotNotifyTime() > 0);
        assertTrue(alarm("snapshot.do").triggerAtTime > System.currentTimeMillis());

        // the driver's vehicle changes before the next reminder
        store.setEnrollmentData(new Gson().fromJson("{\"enrollment_data\":[{\"vin\":\"1FAHP3F20CL000003\",\"make\":\"Ford\",\"active\":1}]}",
                EnrollmentData.class));
        // The enrollment is read again when the alarm fires, so the new reminder carries the
        // changed vehicle's VIN rather than the one from sign-in.
        fire(alarm("snapshot.do"));
        reminder = notifications.getNotification(543210);
        assertEquals("1FAHP3F20CL000003", shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("vin"));
    }

    @Test
    public void dailyCheckPostsTheSettingsRemindersAndClearsThemOnceSettingsAreOn() throws Exception {
        signIn();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS off and mobile data 0 are the two settings that make the daily check post notices
        // 123321 and 123323.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 0);
        ScheduledAlarm daily = alarm(InfoCollector.class.getName());
        // The daily check's InfoCollector alarm repeats at AlarmManager.INTERVAL_DAY.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        fire(daily);
        assertNotNull(notifications.getNotification(123321));
        assertNotNull(notifications.getNotification(123323));

        // not on Wi-Fi: a reminder at the configured time, then the notice that opens the settings
        ScheduledAlarm wifi = alarm("notif_show_wifi");
        // The Wi-Fi reminder is set for hour 16 local time, and that same time is stored as the
        // screen Wi-Fi time.
        assertEquals(16, hourOf(wifi.triggerAtTime));
        assertEquals(wifi.triggerAtTime, store.getScreenWifiTime());
        fire(wifi);
        // Firing the alarm resets the stored time to -1.
        assertEquals(-1, store.getScreenWifiTime());
        notifications.getNotification(123322).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The notice's intent opens the system Wi-Fi settings, seen as the next started activity.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
        fire(daily);
        // With GPS and mobile data on, notice 123323 is cleared, while 123321 stays until network
        // location is on too.
        assertNull(notifications.getNotification(123323));
        assertNotNull(notifications.getNotification(123321)); // network location is still off
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        fire(daily);
        assertNull(notifications.getNotification(123321));
    }

    /**
     * The default calendar and time zone are used, so the hours compared are local ones.
     */
    private static int hourOf(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void lowBatteryNoticeIsPostedAndClearedWithTheBattery() throws Exception {
        signIn();
        // The battery is marked as ok first, so the drop to a low level is a change that the check
        // acts on.
        store.setBatteryOk(true);
        // A level of 3 on a scale of 100 is 3 percent; sticky broadcasts stay readable, so
        // updateBatteryState can take level and scale from the last one.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SystemUtils.updateBatteryState(app);
        Notification notice = notifications.getNotification(78);
        // The posted text must have had its #x# token filled in.
        assertFalse(shadowOf(notice).getContentText().toString().contains("#x#"));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // At 80 of 100 the same call clears notice 78.
        SystemUtils.updateBatteryState(app);
        assertNull(notifications.getNotification(78));
    }

    @Test
    public void serverTripTypesCorrectTheStoredTrip() throws Exception {
        signIn();
        // Two trips start 1,000,000 ms apart and each lasts 900,000 ms (15 minutes), so each one
        // can be found again by its start time.
        for (long start : new long[]{1700000000000L, 1700001000000L}) {
            store.saveTrip(AppManager.getInstance().getState().getSession()
                    .createTripData(start, start + 900000L, 4.2, new DrvLocation(32.1, 34.8, 0), 0), false);
        }
        PubTransUpdateService.start(app, false);
        runToEnd(PubTransUpdateService.class);
        // The server's answer sets train on the first trip and bicycle on the second, replacing
        // what was stored.
        assertEquals(BaseTripData.UserRole.train, ((TripSummary) store.loadTrip(1700000000000L)).getRole());
        assertEquals(BaseTripData.UserRole.bicycle, ((TripSummary) store.loadTrip(1700001000000L)).getRole());
        assertTrue(store.getPollTrackLastUpdate() > 0);
    }

    @Test
    public void newerStoreVersionPostsTheNewVersionNotice() throws Exception {
        // This test runs without signIn.
        AppUpdateManager.start(app);
        runToEnd(AppUpdateManager.class);
        // The store page reports 1.2.3, which posts notice 79 with the action_new_ver intent and
        // sets the next check for hour 11 local time, still in the future.
        assertEquals("1.2.3", store.getAvailableUpdateVersion());
        Notification notice = notifications.getNotification(79);
        assertEquals("action_new_ver", shadowOf(notice.contentIntent).getSavedIntent().getAction());
        assertEquals(11, hourOf(store.getNextUpdateCheckTime()));
        assertTrue(store.getNextUpdateCheckTime() > System.currentTimeMillis());
    }

    @Test
    public void storePageWithAnEmptyVersionIsAFailedCheck() throws Exception {
        // The server is stopped before data.json is edited, then a new one is started on the same
        // folder with a new port, and the app is pointed at it, so the store page now shows an
        // empty version.
        standIn.server.stop();
        Path data = new File(standIn.dataDir(), "data.json").toPath();
        Files.write(data, new String(Files.readAllBytes(data), StandardCharsets.UTF_8).replace("\"1.2.3\"", "\"\"").getBytes(StandardCharsets.UTF_8));
        standIn.server = new StubServer(0, standIn.dataDir());
        standIn.server.start();
        StandIn.pointAppAt("http://127.0.0.1:" + standIn.server.getPort() + "/");
        AppUpdateManager.start(app);
        runToEnd(AppUpdateManager.class);
        assertNull(notifications.getNotification(79));
        // An empty version is treated like a failed check: no notice is posted, and the next check
        // comes about 60 minutes later.
        assertNear(System.currentTimeMillis() + 60 * MINUTE, store.getNextUpdateCheckTime());
    }

    @Test
    @Config(qualifiers = "en-rAU")
    public void tabletWithoutGsmOutsideNorthAmericaRegistersMetricUnits() throws Exception {
        // A phone type of none, together with the en-AU locale set on the test, must make the
        // registration report metric units.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        signIn();
        // The device info is passed as the assertion message, so a failure shows what was stored.
        assertTrue(store.getDeviceInfo(), store.getDeviceInfo().contains("\"Units\":\"Metric\""));
    }

    @Test
    public void crashWritesAReportThatTheUploadQueueSends() throws Exception {
        // The previous manager is restored in finally, so later tests do not run under the one
        // that refuses exit.
        SecurityManager previous = System.getSecurityManager();
        // the reporter ends the process; here its exit is refused instead
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The default handler is called directly, as an uncaught crash would call it; it ends
            // by trying to exit, which becomes a SecurityException here, so reaching fail means no
            // exit was tried.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        // The crash flag is stored before the handler tries to exit.
        assertTrue(store.isLastAfterCrash());
        File uploads = new File(standIn.dataDir(), "uploads/error");
        // The wait ends when the server holds exactly one error upload and no local file starting
        // with app_error_ remains, meaning the report was sent and then removed.
        StandIn.waitFor(() -> uploads.list() != null && uploads.list().length == 1
                && store.listFiles(new String[]{"app_error_"}).length == 0);
        String report = new String(Files.readAllBytes(uploads.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        // The report's source is the exception's message.
        assertTrue(report.contains("\"source\":\"boom\""));
    }

    @Test
    public void pushTokenFromPlayServicesIsSentToTheServer() throws Exception {
        signIn();
        // Right after sign-in no push token is stored, so registration is needed.
        assertTrue(GCMManagerService.needsRegistration());
        GCMManagerService.startRegistration(app);
        runOnItsThread(GCMManagerService.class);
        // The registration service asks for a REGISTER start with the sender id from resources;
        // Robolectric only records it, and the answer comes from the broadcast below.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals(app.getString(com.drivewayca.R.string.gcm_sender_id), register.getStringExtra("sender"));

        // Play services' answer
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
                .putExtra("registration_id", "token-1"));
        // Idling delivers the registration broadcast, whose category is the app's package; the
        // token is stored and another service start is asked for, which the next runOnItsThread
        // runs before the POST appears in the log.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-1", store.getGcmRegId());
        runOnItsThread(GCMManagerService.class);
        StandIn.waitFor(() -> requests().contains("POST /v1/device_token_update"));
    }

    @Test
    public void licenceCheckIsRefusedAndTheSdkLaunchDoesNotRun() throws Exception {
        signIn();
        // The broadcast count is taken now so the check at the end looks only at broadcasts sent
        // after it.
        int launches = shadowOf(app).getBroadcastIntents().size();
        runToEnd(BGLoader.class);
        // Both a load status and a cancel status are posted, and the ping log keeps the matching
        // events, each with result 3.
        assertTrue(requests().contains("POST /v1/sdk/load_status"));
        assertTrue(requests().contains("POST /v1/sdk/cancel_status"));
        assertTrue(store.getPingLogEvents().contains("bg.li:3"));
        assertTrue(store.getPingLogEvents().contains("bg.ce:3"));
        // the refusal stays recorded after a restart
        ReflectionHelpers.setStaticField(SdkConfig.class, "instance", null);
        SdkConfig.init(null, app);
        assertEquals(3, SdkConfig.getInstance().getLastResult());
        // None of the later broadcasts may be com.pririvia.dt.AppC, the broadcast AppStartTest
        // sees at first launch.
        for (Intent sent : shadowOf(app).getBroadcastIntents().subList(launches, shadowOf(app).getBroadcastIntents().size())) {
            assertFalse("com.pririvia.dt.AppC".equals(sent.getAction()));
        }
    }

    @Test
    public void unreachableServerLeavesEachJobToTryAgain() throws Exception {
        signIn();
        File photo = odometerPhoto(VIN);
        // Port 1 on loopback is used so that every job's request fails.
        StandIn.pointAppAt("http://127.0.0.1:1/");
        long now = System.currentTimeMillis();

        ConfigurationManager.start(app, true);
        runToEnd(ConfigurationManager.class);
        // A failed download is retried after about 10 minutes, and the last check time stays 0.
        assertNear(now + 10 * MINUTE, alarm(ConfigurationManager.class.getName()).triggerAtTime);
        assertEquals(0, store.getLastCheckTime());

        TipsManager.start(app, false);
        runToEnd(TipsManager.class);
        // A failed tips check waits a whole day, and the tips update time stays 0.
        assertNear(now + DAY, alarm(TipsManager.class.getName()).triggerAtTime);
        assertEquals(0, store.getTipsLastUpdate());

        AppUpdateManager.start(app);
        runToEnd(AppUpdateManager.class);
        // A failed update check counts one try, waits about an hour and posts no notice.
        assertEquals(1, store.getUpdateCheckCount());
        assertNear(now + 60 * MINUTE, store.getNextUpdateCheckTime());
        assertNull(notifications.getNotification(79));

        RucEnrollmentManager.start(app);
        runToEnd(RucEnrollmentManager.class);
        // A failed enrollment refresh leaves an alarm for RucEnrollmentManager to try again.
        assertNotNull(alarm(RucEnrollmentManager.class.getName()));

        RucOdoUploaderService.startUpload("sc_an_up", app);
        Rig.runService(RucOdoUploaderService.class);
        // The failed upload logs event 79 with the photo's file name, and the photo is kept for
        // the next try.
        StandIn.waitFor(() -> store.getPingLogEvents().contains("\"eventId\":79,\"message\":\"CAPTURED_ODO_1000.jpg\""));
        assertTrue(photo.exists());

        // a recorded trip waits in the speed-limit queue
        SpeedLimitService.addTrip(1700000000000L, app);
        // The speed-limit queue logs one trip with result 2 and keeps the trip's id.
        StandIn.waitFor(() -> store.getPingLogEvents().contains("sp limits: 1 trips, result 2"));
        assertTrue(store.getTripIds().contains(1700000000000L));
    }

    @Test
    public void refusalsEndTheTry() throws Exception {
        signIn();
        // a reading for a vehicle the driver does not have is refused, and dropped like a sent one
        File photo = odometerPhoto("1FAHP3F20CL000003");
        RucOdoUploaderService.startUpload("sc_an_up", app);
        Rig.runService(RucOdoUploaderService.class);
        // A refused reading is dropped: the photo is deleted and the value stored under its file
        // name is cleared.
        StandIn.waitFor(() -> !photo.exists());
        assertNull(store.getLocalValue(photo.getName()));
        // refused files stay on the failed list, also one whose name is part of another's
        for (String name : new String[]{"ab_1.txt", "b_1.txt"}) {
            store.writeFile(name, "x", false);
            // Each file gets metadata with crc_code 0 before being queued for upload.
            store.saveFileMetadata(name, "{\"crc_code\":\"0\"}");
            FileUploadManager.enqueue(name, app);
        }
        // Waiting for b_1.txt's event means both files have been tried, after which both names
        // must be on the failed list.
        StandIn.waitFor(() -> store.getPingLogEvents().contains("\"message\":\"b_1.txt\""));
        assertTrue(Arrays.asList(store.getFailedFilesArray()).containsAll(Arrays.asList("ab_1.txt", "b_1.txt")));

        long now = System.currentTimeMillis();
        // Company id 99 makes the server refuse the download, which waits a whole day rather than
        // the 10 minutes used for an unreachable server, and the last check time stays 0.
        store.setCompanyId(99);
        ConfigurationManager.start(app, true);
        runToEnd(ConfigurationManager.class);
        assertNear(now + DAY, alarm(ConfigurationManager.class.getName()).triggerAtTime);
        assertEquals(0, store.getLastCheckTime());

        // a refusal that carries no message is dropped too
        File refused = odometerPhoto(VIN);
        // A plain JDK HttpServer on a free port answers every path with 200 and the body
        // {"status":3}; a length of 0 in sendResponseHeaders sends the body chunked, and it ends
        // at close.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("{\"status\":3}".getBytes());
            x.close();
        });
        bare.start();
        StandIn.pointAppAt("http://127.0.0.1:" + bare.getAddress().getPort() + "/");
        RucOdoUploaderService.startUpload("sc_an_up", app);
        Rig.runService(RucOdoUploaderService.class);
        // The reading is dropped even though the refusal has no message.
        StandIn.waitFor(() -> !refused.exists());
        // stop(0) stops the server without waiting for open exchanges.
        bare.stop(0);
    }
}
