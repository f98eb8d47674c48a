// Stand-in for the app's backend server (the real one cannot be had), used for runs and tests.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The app's server calls: each checks what it is sent against the data and answers the way the
 * app reads answers, HTTP 200 with a one-line JSON object, {"status":1,...} for success and
 * {"status":3,"message":"why"} for a refusal (tips and server trip types use 0 with a message for
 * an unknown driver). A path that is not one of them gets 404.
 */
public final class Endpoints {

    /** One request as it arrived, the body already de-chunked. */
    public static final class Request {
        final String method;
        final String path;
        final String query;
        final String contentType;
        final byte[] body;
        final String baseUrl;

        Request(String method, String path, String query, String contentType, byte[] body, String baseUrl) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.contentType = contentType;
            this.body = body;
            this.baseUrl = baseUrl;
        }

        /** The multipart parts, or null when the body is not multipart/form-data. */
        List<Multipart.Part> parts() {
            String boundary = Multipart.boundaryOf(contentType);
            if (boundary == null) return null;
            try {
                return Multipart.parse(body, boundary);
            } catch (IllegalArgumentException e) {
                throw new Refusal(3, "bad multipart body: " + e.getMessage());
            }
        }

        String queryParam(String name) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    /** An answer: HTTP code, content type and body. */
    public static final class Reply {
        final int code;
        final String type;
        final String body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(Map<String, Object> body) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(body));
        }
    }

    /** A refusal of what was sent; answered as HTTP 200 {"status":n,"message":"..."}. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Data data;

    public Endpoints(Data data) {
        this.data = data;
    }

    public Reply handle(Request req) throws IOException {
        try {
            switch (req.method + " " + req.path) {
                case "POST /v1/ruc/login": return Reply.json(login(jsonBody(req)));
                case "POST /v1/register": return Reply.json(register(jsonBody(req)));
                case "POST /v1/config": return Reply.json(config(req, jsonBody(req)));
                case "POST /v1/ruc/get_enrollment": return Reply.json(enrollment(jsonBody(req)));
                case "POST /v1/ruc/tips": return Reply.json(tips(jsonBody(req)));
                case "POST /v1/ruc/post_odometer": return Reply.json(odometer(req));
                case "POST /v1/ruc/contact_me": return Reply.json(contactMe(jsonBody(req)));
                case "POST /v1/drv_upload/geolocation": return Reply.json(geolocation(jsonBody(req)));
                case "POST /v1/drv_upload/trip_types": return Reply.json(tripTypes(jsonBody(req)));
                case "POST /v1/drv_upload/session":
                case "POST /v1/drv_upload/ping":
                case "POST /v1/drv_upload/error":
                case "POST /v1/drv_upload/ex_sensors_session_data":
                case "POST /v1/drv_upload/gps_session_data":
                case "POST /v1/drv_upload/sensors_session_data":
                    return Reply.json(fileUpload(req, lastSegment(req.path)));
                case "POST /v1/server_trip_types": return Reply.json(serverTripTypes(jsonBody(req)));
                case "GET /store/apps/details": return storePage(req);
                case "POST /v1/device_token_update": return Reply.json(deviceToken(jsonBody(req)));
                case "GET /v1/speed_limits": return Reply.json(speedLimits(req));
                case "POST /v1/sdk/load_status":
                case "POST /v1/sdk/cancel_status":
                    // The licence check: always refused.
                    return Reply.json(status(3, "not licensed"));
                default: return new Reply(404, "text/plain; charset=utf-8", "not found");
            }
        } catch (Refusal refusal) {
            return Reply.json(status(refusal.status, refusal.getMessage()));
        }
    }

    // ---- the calls ----

    private Map<String, Object> login(Map<String, Object> body) {
        String phone = requireText(body, "phoneNumber");
        String code = requireText(body, "code");
        Map<String, Object> driver = data.driverByLogin(phone, code);
        if (driver == null) throw new Refusal(3, "Wrong phone number or code");
        Map<String, Object> reply = status(1, null);
        reply.put("driverGUID", driver.get("driverGUID"));
        reply.put("carrierID", driver.get("carrierID"));
        return reply;
    }

    private Map<String, Object> register(Map<String, Object> body) throws IOException {
        String imei = requireText(requireObject(body, "phoneData"), "IMEI");
        Map<String, Object> driver = null;
        if (body.get("driverData") != null) {
            driver = data.driverByGuid(text(requireObject(body, "driverData"), "driverGUID"));
            if (driver == null) throw new Refusal(3, "unknown driverGUID");
        }
        data.store("register", imei + ".json", Json.write(body).getBytes(StandardCharsets.UTF_8), null);
        Map<String, Object> enrollment = new LinkedHashMap<>();
        if (driver != null) enrollment.put("carrierID", driver.get("carrierID"));
        enrollment.put("configGroup", data.configGroup());
        Map<String, Object> reply = status(1, null);
        reply.put("id", data.deviceId(imei));
        reply.put("configID", data.section("config").get("cId"));
        reply.put("enrollmentData", enrollment);
        return reply;
    }

    private Map<String, Object> config(Request req, Map<String, Object> body) {
        Map<String, Object> config = data.section("config");
        String configId = requireText(body, "configID");
        if (!configId.equals(String.valueOf(config.get("cId")))) throw new Refusal(3, "unknown configID");
        if (!data.isDeviceId(requireText(body, "id"))) throw new Refusal(3, "unknown device id");

        // A copy of the document, with the addresses that keep the app talking to this server.
        Map<String, Object> reply = status(1, null);
        reply.putAll(Json.parseObject(Json.write(config)));
        Map<String, Object> settings = requireObject(reply, "data");
        if (!(settings.get("urls") instanceof Map)) settings.put("urls", new LinkedHashMap<>());
        Map<String, Object> urls = requireObject(settings, "urls");
        urls.put("base", req.baseUrl);
        urls.put("trip_tips", req.baseUrl + "v1/ruc/tips");
        urls.put("market", req.baseUrl);
        return reply;
    }

    private Map<String, Object> enrollment(Map<String, Object> body) {
        Map<String, Object> driver = driverOf(body, 3);
        Map<String, Object> reply = status(1, "ok");
        reply.put("enrollment_data", driver.get("vehicles"));
        return reply;
    }

    private Map<String, Object> tips(Map<String, Object> body) {
        driverOf(body, 0);
        long sent = requireNumber(body, "tripTipsVersion", 0);
        Map<String, Object> tips = data.section("tips");
        long version = ((Number) tips.get("version")).longValue();
        if (sent == version) return status(3, null);
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("tips", tips.get("tips"));
        Map<String, Object> reply = status(1, null);
        reply.put("version", version);
        reply.put("tips", Json.write(content));
        return reply;
    }

    private Map<String, Object> odometer(Request req) throws IOException {
        List<Multipart.Part> parts = requireParts(req);
        Multipart.Part file = filePart(parts);
        Map<String, Object> fields = textFields(parts);
        checkCrc(file, requireText(fields, "crc_code"));
        if (!file.filename.equals(requireText(fields, "file_name"))) {
            throw new Refusal(3, "file_name does not match the file");
        }
        Map<String, Object> driver = data.driverByGuid(requireText(fields, "driverGUID"));
        if (driver == null) throw new Refusal(3, "unknown driverGUID");
        String vin = requireText(fields, "vin");
        if (!isEnrolled(driver, vin)) throw new Refusal(3, "vin " + vin + " is not enrolled for this driver");
        requireNumber(fields, "odometer_value", 3);
        requireNumber(fields, "snapshot_ts", 3);
        data.store("post_odometer", file.filename, file.data, fields);
        return status(1, null);
    }

    private Map<String, Object> contactMe(Map<String, Object> body) throws IOException {
        requireObject(body, "phoneData");
        Map<String, Object> message = requireObject(body, "message");
        for (String key : new String[] {"name", "insuranceCompany", "phoneNumber", "email", "description"}) {
            requireText(message, key);
        }
        if (!text(message, "email").contains("@")) throw new Refusal(3, "bad email");
        data.store("contact_me", "message.json", Json.write(body).getBytes(StandardCharsets.UTF_8), null);
        return status(1, null);
    }

    private Map<String, Object> geolocation(Map<String, Object> body) throws IOException {
        requireObject(body, "phoneData");
        requireObject(body, "geoLocationData");
        data.store("geolocation", "location.json", Json.write(body).getBytes(StandardCharsets.UTF_8), null);
        return status(1, null);
    }

    private Map<String, Object> tripTypes(Map<String, Object> body) throws IOException {
        requireObject(body, "phoneData");
        if (!(body.get("tripTypes") instanceof List)) throw new Refusal(3, "missing tripTypes");
        for (Object item : (List<?>) body.get("tripTypes")) {
            if (!(item instanceof Map)) throw new Refusal(3, "bad tripTypes entry");
            @SuppressWarnings("unchecked")
            Map<String, Object> entry = (Map<String, Object>) item;
            requireNumber(entry, "startTimeTS", 3);
            requireNumber(entry, "tripType", 3);
        }
        data.store("trip_types", "trip_types.json", Json.write(body).getBytes(StandardCharsets.UTF_8), null);
        return status(1, null);
    }

    private Map<String, Object> fileUpload(Request req, String endpoint) throws IOException {
        List<Multipart.Part> parts = requireParts(req);
        Multipart.Part file = filePart(parts);
        Map<String, Object> fields = textFields(parts);
        if (fields.containsKey("crc_code")) checkCrc(file, text(fields, "crc_code"));
        data.store(endpoint, file.filename, file.data, fields);
        return status(1, null);
    }

    private Map<String, Object> serverTripTypes(Map<String, Object> body) {
        requireNumber(body, "iid", 0);
        Map<String, Object> driver = driverOf(body, 0);
        Object trips = driver.get("serverTrips");
        if (!(trips instanceof List) || ((List<?>) trips).isEmpty()) return status(2, null);
        Map<String, Object> reply = status(1, null);
        reply.put("trips", trips);
        return reply;
    }

    private Map<String, Object> deviceToken(Map<String, Object> body) {
        requireText(body, "deviceToken");
        requireText(body, "OS");
        requireNumber(body, "id", 3);
        return status(1, null);
    }

    /** The speed limit that held on each trip asked for: the one in the config's trip scoring. */
    private Map<String, Object> speedLimits(Request req) {
        Map<String, Object> driver = data.driverByGuid(req.queryParam("auth_token"));
        if (driver == null) throw new Refusal(0, "unknown driver");
        Object limit = ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) data.section("config").get("data"))
                .get("scoringParams")).get("trip")).get("speedLimit");
        List<Object> trips = new java.util.ArrayList<Object>();
        for (String pair : req.query.split("&")) {
            if (pair.startsWith("trip_id[]=") || pair.startsWith("trip_id%5B%5D=")) {
                Map<String, Object> trip = new java.util.LinkedHashMap<String, Object>();
                trip.put("startTimeTS", Long.parseLong(pair.substring(pair.indexOf('=') + 1)));
                trip.put("speedLimit", limit);
                trips.add(trip);
            }
        }
        if (trips.isEmpty()) return status(2, null);
        Map<String, Object> reply = status(1, null);
        reply.put("trips", trips);
        return reply;
    }

    private Reply storePage(Request req) {
        String id = req.queryParam("id");
        if (id == null || id.isEmpty()) return new Reply(404, "text/plain; charset=utf-8", "not found");
        String version = String.valueOf(data.section("store").get("latestVersion"));
        String page = "<html><head><title>store</title></head><body>\n"
                + "<div itemprop=\"softwareVersion\"> " + version + " </div>\n</body></html>\n";
        return new Reply(200, "text/html; charset=utf-8", page);
    }

    // ---- checks ----

    private static Map<String, Object> jsonBody(Request req) {
        String text;
        List<Multipart.Part> parts = req.parts();
        if (parts == null) {
            text = new String(req.body, StandardCharsets.UTF_8);
        } else {
            Multipart.Part stub = null;
            for (Multipart.Part part : parts) {
                if (part.name.equals("stub")) stub = part;
            }
            if (stub == null) throw new Refusal(3, "missing the stub part");
            text = stub.text();
        }
        Map<String, Object> body = Json.parseObject(text);
        if (body == null) throw new Refusal(3, "the body is not a JSON object");
        return body;
    }

    private static List<Multipart.Part> requireParts(Request req) {
        List<Multipart.Part> parts = req.parts();
        if (parts == null) throw new Refusal(3, "expected a multipart/form-data body");
        return parts;
    }

    private static Multipart.Part filePart(List<Multipart.Part> parts) {
        for (Multipart.Part part : parts) {
            if (part.filename != null && !part.name.equals("stub")) return part;
        }
        throw new Refusal(3, "missing the file part");
    }

    private static Map<String, Object> textFields(List<Multipart.Part> parts) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Multipart.Part part : parts) {
            if (part.filename == null) fields.put(part.name, part.text());
        }
        return fields;
    }

    private static void checkCrc(Multipart.Part file, String crcCode) {
        CRC32 crc = new CRC32();
        crc.update(file.data);
        long sent;
        try {
            sent = Long.parseLong(crcCode.trim(), 16);
        } catch (NumberFormatException e) {
            throw new Refusal(3, "bad crc_code");
        }
        if (sent != crc.getValue()) throw new Refusal(3, "crc_code does not match the file");
    }

    /** The known driver named by body.driverData.driverGUID, else a refusal with the status. */
    private Map<String, Object> driverOf(Map<String, Object> body, int refusalStatus) {
        if (!(body.get("driverData") instanceof Map)) throw new Refusal(refusalStatus, "missing driverData");
        @SuppressWarnings("unchecked")
        Map<String, Object> driverData = (Map<String, Object>) body.get("driverData");
        Map<String, Object> driver = data.driverByGuid(text(driverData, "driverGUID"));
        if (driver == null) throw new Refusal(refusalStatus, "unknown driver");
        return driver;
    }

    private static boolean isEnrolled(Map<String, Object> driver, String vin) {
        Object vehicles = driver.get("vehicles");
        if (!(vehicles instanceof List)) return false;
        for (Object vehicle : (List<?>) vehicles) {
            if (vehicle instanceof Map && vin.equalsIgnoreCase(String.valueOf(((Map<?, ?>) vehicle).get("vin")))) {
                return true;
            }
        }
        return false;
    }

    private static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value == null) return null;
        return value instanceof String ? (String) value : Json.write(value);
    }

    private static String requireText(Map<String, Object> map, String key) {
        String value = text(map, key);
        if (value == null || value.trim().isEmpty()) throw new Refusal(3, "missing " + key);
        return value;
    }

    private static long requireNumber(Map<String, Object> map, String key, int refusalStatus) {
        String value = text(map, key);
        try {
            return Long.parseLong(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(refusalStatus, (value == null ? "missing " : "bad ") + key);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> requireObject(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (!(value instanceof Map)) throw new Refusal(3, "missing " + key);
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> status(int status, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        if (message != null) reply.put("message", message);
        return reply;
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
