// Stand-in for the app's backend server (the real one cannot be had), used for runs and tests.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the stand-in server knows and keeps, all in its data folder:
 * data.json (drivers, config document, tips, latest store version; a default one is written when
 * missing), devices.json (the device id given to each IMEI), uploads/ (what the app sent) and
 * requests.log (one line per request).
 */
public final class Data {

    private final File dir;
    private final Map<String, Object> data;
    private final Map<String, Object> devices;
    private long lastStamp;

    public Data(File dir) throws IOException {
        this.dir = dir;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        File dataFile = new File(dir, "data.json");
        if (!dataFile.exists()) {
            write(dataFile, Json.pretty(defaultData()));
        }
        data = Json.parseObject(read(dataFile));
        if (data == null) {
            throw new IOException(dataFile + " is not a JSON object");
        }
        File devicesFile = new File(dir, "devices.json");
        Map<String, Object> known = devicesFile.exists() ? Json.parseObject(read(devicesFile)) : null;
        devices = known == null ? new LinkedHashMap<>() : known;
    }

    // ---- drivers ----

    public Map<String, Object> driverByLogin(String phone, String code) {
        for (Map<String, Object> driver : drivers()) {
            if (phone.equals(driver.get("phone")) && code.equals(driver.get("code"))) {
                return driver;
            }
        }
        return null;
    }

    public Map<String, Object> driverByGuid(String guid) {
        if (guid == null) return null;
        for (Map<String, Object> driver : drivers()) {
            if (guid.equals(driver.get("driverGUID"))) {
                return driver;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> drivers() {
        Object drivers = data.get("drivers");
        return drivers instanceof List ? (List<Map<String, Object>>) drivers : new ArrayList<>();
    }

    // ---- config, tips, store ----

    @SuppressWarnings("unchecked")
    public Map<String, Object> section(String name) {
        Object section = data.get(name);
        return section instanceof Map ? (Map<String, Object>) section : new LinkedHashMap<>();
    }

    public String configGroup() {
        return String.valueOf(data.get("configGroup"));
    }

    // ---- devices ----

    /** The device id of the IMEI, given on its first registration and kept in devices.json. */
    public synchronized String deviceId(String imei) throws IOException {
        Object id = devices.get(imei);
        if (id == null) {
            id = String.valueOf(1000 + devices.size() + 1);
            devices.put(imei, id);
            write(new File(dir, "devices.json"), Json.pretty(devices));
        }
        return id.toString();
    }

    public synchronized boolean isDeviceId(String id) {
        return devices.containsValue(id);
    }

    // ---- what was sent ----

    /**
     * Keeps bytes as uploads/&lt;endpoint&gt;/&lt;timestamp&gt;_&lt;name&gt;, and the form fields, when
     * there are any, beside it under the same name plus ".fields.json".
     */
    public synchronized File store(String endpoint, String name, byte[] bytes, Map<String, Object> fields)
            throws IOException {
        long stamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        lastStamp = stamp;
        File folder = new File(new File(dir, "uploads"), endpoint);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make " + folder);
        }
        String safeName = new File(name).getName();
        File file = new File(folder, stamp + "_" + safeName);
        // Written aside and moved in whole, so a reader of the folder never sees part of it.
        File part = new File(dir, "." + file.getName());
        Files.write(part.toPath(), bytes);
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        if (fields != null && !fields.isEmpty()) {
            write(new File(folder, file.getName() + ".fields.json"), Json.write(fields));
        }
        return file;
    }

    public synchronized void log(String line) {
        try {
            Files.write(new File(dir, "requests.log").toPath(),
                    (Instant.now() + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("cannot write requests.log: " + e);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- the default data.json ----

    private static Map<String, Object> defaultData() {
        Map<String, Object> data = new LinkedHashMap<>();
        List<Object> drivers = new ArrayList<>();
        drivers.add(driver("5550100001", "1234", "0b6f3c52-6d1e-4c55-9a0e-1f4a7d2c0001", "carrier-01",
                List.of(vehicle("2015", "Toyota", "Corolla", "2T1BURHE0FC000001")),
                List.of(trip(1700000000000L, 2, "Looked like a bus ride"), trip(1700001000000L, 6, "Rode a bicycle"))));
        drivers.add(driver("5550100002", "5678", "0b6f3c52-6d1e-4c55-9a0e-1f4a7d2c0002", "carrier-01",
                List.of(vehicle("2018", "Honda", "Civic", "19XFC2F59JE000002"),
                        vehicle("2012", "Ford", "Focus", "1FAHP3F20CL000003")),
                List.of()));
        drivers.add(driver("5550100003", "0000", "0b6f3c52-6d1e-4c55-9a0e-1f4a7d2c0003", "carrier-02",
                List.of(vehicle("2020", "Subaru", "Outback", "4S4BTAFC5L3000004")),
                List.of()));
        data.put("drivers", drivers);
        data.put("configGroup", "default");
        data.put("config", defaultConfig());
        Map<String, Object> tips = new LinkedHashMap<>();
        tips.put("version", 3);
        tips.put("tips", defaultTips());
        data.put("tips", tips);
        data.put("store", map("latestVersion", "1.2.3"));
        return data;
    }

    private static Map<String, Object> driver(String phone, String code, String guid, String carrier,
                                              List<Object> vehicles, List<Object> trips) {
        Map<String, Object> driver = new LinkedHashMap<>();
        driver.put("phone", phone);
        driver.put("code", code);
        driver.put("driverGUID", guid);
        driver.put("carrierID", carrier);
        driver.put("vehicles", vehicles);
        driver.put("serverTrips", trips);
        return driver;
    }

    private static Map<String, Object> vehicle(String year, String make, String model, String vin) {
        Map<String, Object> vehicle = new LinkedHashMap<>();
        vehicle.put("year", year);
        vehicle.put("make", make);
        vehicle.put("model", model);
        vehicle.put("vin", vin);
        vehicle.put("active", 1);
        return vehicle;
    }

    private static Map<String, Object> trip(long startTimeTs, int tripType, String reason) {
        Map<String, Object> trip = new LinkedHashMap<>();
        trip.put("startTimeTS", startTimeTs);
        trip.put("tripType", tripType);
        trip.put("reason", reason);
        return trip;
    }

    /** The app's config document; the server adds urls.base, urls.trip_tips and urls.market. */
    private static Map<String, Object> defaultConfig() {
        Map<String, Object> urls = new LinkedHashMap<>();
        urls.put("privacy_policy", "https://www.example.com/privacy");
        urls.put("terms_of_use", "https://www.example.com/terms");

        Map<String, Object> features = new LinkedHashMap<>();
        features.put("gps_trail", "60");
        features.put("ping_frequency", "3600");
        features.put("polling_frequency", "120");
        features.put("collect_touch_buffer", "0");

        Map<String, Object> algoParams = new LinkedHashMap<>();
        algoParams.put("version", "1");
        algoParams.put("sampleRate", 0);
        algoParams.put("speedThresholdHigh", 65);
        algoParams.put("speedThresholdLow", 15);

        Map<String, Object> legoFeatures = new LinkedHashMap<>();
        legoFeatures.put("apps_info", "0");
        legoFeatures.put("raw_data", "0");
        legoFeatures.put("extraBufferMinSize", "0");
        legoFeatures.put("sensor_acc_freq", "0");
        legoFeatures.put("sensor_gyro_freq", "0");
        legoFeatures.put("sensor_magnet_freq", "0");

        Map<String, Object> trip = new LinkedHashMap<>();
        trip.put("speedLimit", 65);
        trip.put("speedMargin", 30);
        trip.put("lowSpeedScore", 70);
        trip.put("lowSpeedLimit", 15);
        trip.put("fuelEconomy", 25);
        trip.put("fuelPrice", 4);

        Map<String, Object> uiSettings = new LinkedHashMap<>();
        uiSettings.put("ShowBatteryLowNotifications", "1");
        uiSettings.put("WiFiNotificationTargetTime", "16:00");
        Map<String, Object> lego = new LinkedHashMap<>();
        lego.put("UISettings", uiSettings);
        lego.put("Logo", map("LogoVersion", "1"));

        Map<String, Object> snapshotFreq = new LinkedHashMap<>();
        snapshotFreq.put("mode", 1);
        snapshotFreq.put("value", 3);

        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("urls", urls);
        settings.put("features", features);
        settings.put("algoParams", algoParams);
        settings.put("scoringParams", map("trip", trip));
        settings.put("LegoFeatures", legoFeatures);
        settings.put("StreamingDataFreqPerHour", 12);
        settings.put("Lego", lego);
        settings.put("Ruc", map("mileageSnapshotFreq", snapshotFreq));

        Map<String, Object> config = new LinkedHashMap<>();
        config.put("cId", 5);
        config.put("cIdVersion", 1);
        config.put("data", settings);
        return config;
    }

    private static Map<String, Object> defaultTips() {
        Map<String, Object> tips = new LinkedHashMap<>();
        tips.put("accel", List.of(hint("Easy on the gas", "Speed up gently; hard starts waste fuel."),
                hint("Look ahead", "Gentle starts keep the car and passengers calm.")));
        tips.put("brake", List.of(hint("Keep your distance", "Leave room ahead so you can slow down smoothly.")));
        tips.put("corner", List.of(hint("Slow before the turn", "Brake before the bend, not in it.")));
        tips.put("high_speed", List.of(hint("Mind the limit", "Keeping to the speed limit saves fuel and risk.")));
        tips.put("phone_use", List.of(hint("Eyes on the road", "Put the phone away while driving.")));
        tips.put("phone_call", List.of(hint("Calls can wait", "Pull over before you take a call.")));
        tips.put("no_problem", List.of(hint("Well done", "A smooth trip. Keep it up!")));
        return tips;
    }

    private static Map<String, Object> hint(String title, String tip) {
        Map<String, Object> hint = new LinkedHashMap<>();
        hint.put("title", title);
        hint.put("tip", tip);
        return hint;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }
}
