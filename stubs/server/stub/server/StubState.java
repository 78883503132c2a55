/*
 * Stand-in for the app's API server: the server's in-memory state (zone, stations, cars, users,
 * sessions, reservations, advance reservations, urgent messages and their answers, feedback,
 * passcodes, device tokens), loaded from the seed file, and the JSON views the API hands out.
 * Every time of day is wall-clock time in the server's time zone ({@code sys_timezone}).
 */
package stub.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubState {
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");
    /** Reservations must be started within this many minutes. */
    static final int EXPIRY_MINUTES = 30;
    /** A station closing within this many minutes gets notice flag 1. */
    static final int CLOSING_SOON_MINUTES = 30;
    /** Advance reservations: earliest start after now, latest start after now. */
    static final int ADVANCE_LOWEST_MINUTES = 30;
    static final int ADVANCE_MAX_DAYS = 7;

    public static final class ParkingSpace {
        public final int id;
        public final String name, code;
        ParkingSpace(JSONObject j) throws JSONException {
            id = j.getInt("id"); name = j.getString("name"); code = j.getString("code");
        }
    }

    public static final class Station {
        public final String id, name, pincode;
        /** The station's page or PDF (empty: none). */
        public String url;
        public final int areaId, serviceType;
        public int serviceFlag;
        /** Opening periods {start, end} in minutes of the day; an end of "00:00" is 24:00. */
        public final List<int[]> hours = new ArrayList<>();
        public final List<ParkingSpace> spaces = new ArrayList<>();
        final JSONObject seed;

        Station(JSONObject j, int areaId) throws JSONException {
            seed = j; this.areaId = areaId;
            id = j.getString("station_id"); name = j.getString("station_name");
            url = j.optString("url", ""); pincode = j.optString("pincode", "");
            serviceType = j.getInt("service_type"); serviceFlag = j.optInt("service_flag", 0);
            JSONArray h = j.getJSONArray("opening_hours");
            for (int i = 0; i < h.length(); i++) {
                int start = minutes(h.getJSONArray(i).getString(0)), end = minutes(h.getJSONArray(i).getString(1));
                hours.add(new int[] {start, end == 0 ? 1440 : end});
            }
            JSONArray p = j.getJSONArray("parking_spaces");
            for (int i = 0; i < p.length(); i++) spaces.add(new ParkingSpace(p.getJSONObject(i)));
        }

        public boolean openAt(LocalTime t) {
            int m = t.getHour() * 60 + t.getMinute();
            for (int[] h : hours) if (h[0] <= m && m < h[1]) return true;
            return false;
        }

        /** 0 closed today, 1 open now, 2 outside today's hours. */
        public int openingFlag(LocalDateTime now) {
            return hours.isEmpty() ? 0 : openAt(now.toLocalTime()) ? 1 : 2;
        }

        /** Notice for using the station at {@code at}: flag 0 open, 1 closing soon, 2 closed. */
        JSONObject notice(LocalDateTime at) throws JSONException {
            int m = at.getHour() * 60 + at.getMinute();
            for (int[] h : hours) {
                if (h[0] <= m && m < h[1]) {
                    if (h[1] < 1440 && h[1] - m <= CLOSING_SOON_MINUTES)
                        return noticeJson(1, "station_notice_closing_soon", hhmm(h[1]));
                    return noticeJson(0, "", "");
                }
            }
            if (hours.isEmpty()) return noticeJson(2, "station_notice_closed_today", "");
            String next = "";
            for (int[] h : hours) if (h[0] > m) { next = hhmm(h[0]); break; }
            if (next.isEmpty()) next = hhmm(hours.get(0)[0]);
            return noticeJson(2, "station_notice_closed", next);
        }

        String openingDtToday() {
            List<String> parts = new ArrayList<>();
            for (int[] h : hours) parts.add(hhmm(h[0]) + "-" + hhmm(h[1]));
            return String.join(",", parts);
        }

        private static JSONObject noticeJson(int flag, String key, String time) throws JSONException {
            return new JSONObject().put("flag", flag).put("notice_message_key", key).put("notice_message_time", time);
        }
    }

    public static final class Car {
        public final String id, code, name, plate;
        public final int type;
        public int soc;
        /** Remaining range in km; null when unknown (sent as JSON null). */
        public Integer rangeKm;
        /** Station the car is parked at, null while driven. */
        public String stationId;
        public int parkingSpaceId;
        /** sharing_uid of the reservation holding the car, null when free. */
        public String heldBy;
        public final JSONObject beacon;

        Car(JSONObject j) throws JSONException {
            id = j.getString("car_id"); code = j.getString("car_code"); name = j.getString("car_name");
            plate = j.optString("number_plate", ""); type = j.getInt("car_type");
            soc = j.getInt("soc"); rangeKm = j.getInt("range_km");
            stationId = j.optString("station_id", null); parkingSpaceId = j.optInt("parking_space_id", 0);
            beacon = j.optJSONObject("beacon");
        }
    }

    public static final class User {
        public final String id, passwordMd5, name, felicaIdm1;
        public final int zoneId;
        public int status, pcomEnable, tcomEnable, iroadEnable, accessTokenResultCode;
        public boolean pointEnable, newsExist;
        public int points;
        public String favoriteOrg, favoriteDst;
        /** Urgent-message answers: message_id → operation (0 agree, 1 disagree, 10 confirmed). */
        public final Map<String, Integer> agreements = new LinkedHashMap<>();
        /** Push tokens registered through /firebase/devicetoken_regist. */
        public final Set<String> deviceTokens = new LinkedHashSet<>();

        User(JSONObject j) throws JSONException {
            id = j.getString("omms_id"); passwordMd5 = j.getString("password_md5"); name = j.getString("user_name");
            felicaIdm1 = j.getString("felica_idm_1"); zoneId = j.getInt("zone_id");
            status = j.optInt("user_status", 0); pcomEnable = j.optInt("pcom_enable", 0);
            tcomEnable = j.optInt("tcom_enable", 0); iroadEnable = j.optInt("iroad_enable", 0);
            JSONObject p = j.optJSONObject("point");
            pointEnable = p != null && p.optBoolean("enable", false); points = p == null ? 0 : p.optInt("value", 0);
            newsExist = j.optBoolean("news_exist", false);
            accessTokenResultCode = j.optInt("access_token_result_code", 0);
            JSONObject f = j.optJSONObject("favorite");
            if (f != null) { favoriteOrg = f.optString("station_id_org", null); favoriteDst = f.optString("station_id_dst", null); }
        }
    }

    public static final class Reservation {
        public final String sharingUid, userId, carId, orgId;
        public String dstId;
        public int dstSpaceId;
        /** 11 booked, 12 started. */
        public int status = 11;
        /** 10 before start, 20 driving, 30 stopped over. */
        public int runningStatus = 10;
        public final LocalDateTime registered, expired;
        public LocalDateTime started;
        public final int usePoint, unit;
        /** /car/end operation (1 beacon, 2 PIN) once ended. */
        public int endOperation;

        Reservation(String sharingUid, String userId, String carId, String orgId, String dstId, int dstSpaceId,
                    LocalDateTime registered, int usePoint, int unit) {
            this.sharingUid = sharingUid; this.userId = userId; this.carId = carId; this.orgId = orgId;
            this.dstId = dstId; this.dstSpaceId = dstSpaceId; this.registered = registered;
            this.expired = registered.plusMinutes(EXPIRY_MINUTES); this.usePoint = usePoint; this.unit = unit;
        }
    }

    public static final class AdvanceReservation {
        public final int reservedUid;
        public final String userId, orgId;
        public String dstId;
        public final int carType;
        public final String carName;
        public LocalDateTime planStart, committed;
        public final LocalDateTime firstReserved;
        public final int usePoint, unit;

        AdvanceReservation(int reservedUid, String userId, String orgId, String dstId, int carType, String carName,
                           LocalDateTime planStart, LocalDateTime now, int usePoint, int unit) {
            this.reservedUid = reservedUid; this.userId = userId; this.orgId = orgId; this.dstId = dstId;
            this.carType = carType; this.carName = carName; this.planStart = planStart;
            this.committed = now; this.firstReserved = now; this.usePoint = usePoint; this.unit = unit;
        }
    }

    public static final class UrgentMessage {
        public final String id, buttonType, positiveLabelKey, negativeLabelKey;
        /** Text per language code. */
        public final Map<String, String> text = new LinkedHashMap<>();
        /** Users it is addressed to; empty = every user. */
        public final Set<String> users = new LinkedHashSet<>();

        UrgentMessage(JSONObject j) throws JSONException {
            id = j.getString("message_id");
            JSONObject b = j.getJSONObject("button_info");
            buttonType = b.getString("type");
            positiveLabelKey = b.optString("positive_label_key", ""); negativeLabelKey = b.optString("negative_label_key", "");
            JSONObject t = j.getJSONObject("text");
            for (java.util.Iterator<String> it = t.keys(); it.hasNext(); ) { String k = it.next(); text.put(k, t.getString(k)); }
            JSONArray u = j.optJSONArray("users");
            if (u != null) for (int i = 0; i < u.length(); i++) users.add(u.getString(i));
        }

        String textFor(String lang) {
            String s = text.get(lang);
            return s != null ? s : text.values().iterator().next();
        }
    }

    public static final class Feedback {
        public final String userId, title, content, agentType;
        Feedback(String userId, String title, String content, String agentType) {
            this.userId = userId; this.title = title; this.content = content; this.agentType = agentType;
        }
    }

    // ---- configuration from the seed ----
    final String globalVersion;
    final JSONObject globalConfigSeed, zoneSeed;
    final ZoneId sysZone;
    final int zoneId;
    final String spBaseUrl;

    // ---- live state ----
    final Map<String, Station> stations = new LinkedHashMap<>();
    final Map<String, Car> cars = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    /** Active reservation per user id. */
    final Map<String, Reservation> reservations = new LinkedHashMap<>();
    final List<Reservation> finished = new ArrayList<>();
    /** Advance reservation per user id. */
    final Map<String, AdvanceReservation> advanceReservations = new LinkedHashMap<>();
    final List<UrgentMessage> urgentMessages = new ArrayList<>();
    final List<Feedback> feedbacks = new ArrayList<>();
    /** Session cookie value → user id. */
    final Map<String, String> sessions = new LinkedHashMap<>();
    /** Temporary point passcode → user id. */
    final Map<String, String> passcodes = new LinkedHashMap<>();
    LocalDateTime fixedNow;
    int nextSharingUid = 500001, nextReservedUid = 7001;

    StubState(Path seedFile) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        globalVersion = seed.getString("global_version");
        globalConfigSeed = seed.getJSONObject("global_config");
        sysZone = ZoneId.of(globalConfigSeed.getString("sys_timezone"));
        zoneSeed = seed.getJSONObject("zone");
        zoneId = zoneSeed.getInt("zone_id");
        spBaseUrl = zoneSeed.getString("sp_base_url");
        JSONArray areas = zoneSeed.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject a = areas.getJSONObject(i);
            JSONArray st = a.getJSONArray("stations");
            for (int k = 0; k < st.length(); k++) {
                Station s = new Station(st.getJSONObject(k), a.getInt("area_id"));
                stations.put(s.id, s);
            }
        }
        for (JSONObject j : objects(seed, "cars")) { Car c = new Car(j); cars.put(c.id, c); }
        for (JSONObject j : objects(seed, "users")) { User u = new User(j); users.put(u.id, u); }
        for (JSONObject j : objects(seed, "urgent_messages")) urgentMessages.add(new UrgentMessage(j));
        LocalDateTime now = now();
        for (JSONObject r : objects(seed, "reservations")) {
            LocalDateTime at = r.has("registered_dt") ? LocalDateTime.parse(r.getString("registered_dt"), DATE_TIME) : now;
            book(users.get(r.getString("omms_id")), cars.get(r.getString("car_id")), r.getString("station_id_org"),
                 r.getString("station_id_dst"), r.optInt("use_point", 2), r.optInt("unit", 0), at);
        }
        for (JSONObject r : objects(seed, "advance_reservations")) {
            LocalDateTime plan = r.has("plan_start_dt") ? LocalDateTime.parse(r.getString("plan_start_dt"), DATE_TIME)
                    : now.plusMinutes(r.getInt("plan_start_after_minutes")).truncatedTo(ChronoUnit.HOURS);
            int type = r.getInt("car_type");
            AdvanceReservation a = new AdvanceReservation(nextReservedUid++, r.getString("omms_id"), r.getString("station_id_org"),
                    r.getString("station_id_dst"), type, carTypeName(type), plan, now, r.optInt("use_point", 2), r.optInt("unit", 0));
            advanceReservations.put(a.userId, a);
        }
    }

    /** The objects of an optional array member. */
    static List<JSONObject> objects(JSONObject j, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = j.optJSONArray(key);
        if (a != null) for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    // ---- accessors for tests ----
    public User user(String id) { return users.get(id); }
    public Map<String, Car> cars() { return cars; }
    public Car car(String id) { return cars.get(id); }
    public Map<String, Station> stations() { return stations; }
    public Station station(String id) { return stations.get(id); }
    public Map<String, Reservation> reservations() { return reservations; }
    public Reservation reservation(String userId) { return reservations.get(userId); }
    public List<Reservation> finishedReservations() { return finished; }
    public AdvanceReservation advanceReservation(String userId) { return advanceReservations.get(userId); }
    public List<UrgentMessage> urgentMessages() { return urgentMessages; }
    public List<Feedback> feedbacks() { return feedbacks; }
    public Map<String, String> sessions() { return sessions; }
    public Map<String, String> passcodes() { return passcodes; }
    public ZoneId sysZone() { return sysZone; }

    /** Server clock (wall time in sys_timezone); fixed when {@link #setNow} was given a time. */
    public LocalDateTime now() {
        return fixedNow != null ? fixedNow : LocalDateTime.now(sysZone).truncatedTo(ChronoUnit.SECONDS);
    }

    /** Fixes the server clock (null returns to the real clock). */
    public void setNow(LocalDateTime now) { fixedNow = now; }

    // ---- rules over the state ----

    static int minutes(String hhmm) { return LocalTime.parse(hhmm, HH_MM).toSecondOfDay() / 60; }
    static String hhmm(int minutes) { return String.format("%02d:%02d", (minutes / 60) % 24, minutes % 60); }

    String carTypeName(int type) {
        for (Car c : cars.values()) if (c.type == type) return c.name;
        return "";
    }

    /** Car types 1 (COMS) and 3 (T-COM) need station service type 1 or 3; type 2 (i-ROAD) needs 2 or 3. */
    static boolean serves(Station s, int carType) {
        return s.serviceType == 3 || (carType == 2 ? s.serviceType == 2 : s.serviceType == 1);
    }

    List<Car> freeCars(String stationId) {
        List<Car> list = new ArrayList<>();
        for (Car c : cars.values()) if (stationId.equals(c.stationId) && c.heldBy == null) list.add(c);
        return list;
    }

    /** Spaces taken at a station: by parked cars and by reservations that will return there. */
    Set<Integer> takenSpaces(String stationId) {
        Set<Integer> taken = new LinkedHashSet<>();
        for (Car c : cars.values()) if (stationId.equals(c.stationId)) taken.add(c.parkingSpaceId);
        for (Reservation r : reservations.values()) if (stationId.equals(r.dstId)) taken.add(r.dstSpaceId);
        return taken;
    }

    ParkingSpace freeSpace(String stationId) {
        Set<Integer> taken = takenSpaces(stationId);
        for (ParkingSpace p : stations.get(stationId).spaces) if (!taken.contains(p.id)) return p;
        return null;
    }

    int freeSpaceCount(String stationId) {
        Set<Integer> taken = takenSpaces(stationId);
        int n = 0;
        for (ParkingSpace p : stations.get(stationId).spaces) if (!taken.contains(p.id)) n++;
        return n;
    }

    ParkingSpace space(String stationId, int spaceId) {
        for (ParkingSpace p : stations.get(stationId).spaces) if (p.id == spaceId) return p;
        return null;
    }

    /** Creates a reservation holding the car and a space at the destination (the car's own space on a round trip). */
    Reservation book(User u, Car car, String orgId, String dstId, int usePoint, int unit, LocalDateTime at) {
        int space = orgId.equals(dstId) ? car.parkingSpaceId : freeSpace(dstId).id;
        Reservation r = new Reservation(String.valueOf(nextSharingUid++), u.id, car.id, orgId, dstId, space, at, usePoint, unit);
        car.heldBy = r.sharingUid;
        reservations.put(u.id, r);
        return r;
    }

    /** Ends a reservation; {@code parked} true parks the car in its held space at the destination. */
    void close(Reservation r, boolean parked) {
        Car car = cars.get(r.carId);
        car.heldBy = null;
        if (parked) { car.stationId = r.dstId; car.parkingSpaceId = r.dstSpaceId; }
        reservations.remove(r.userId);
        finished.add(r);
    }

    String newSession(String userId) {
        String id = java.util.UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, userId);
        return id;
    }

    List<UrgentMessage> unanswered(User u) {
        List<UrgentMessage> list = new ArrayList<>();
        for (UrgentMessage m : urgentMessages)
            if ((m.users.isEmpty() || m.users.contains(u.id)) && !u.agreements.containsKey(m.id)) list.add(m);
        return list;
    }

    UrgentMessage urgentMessage(String id) {
        for (UrgentMessage m : urgentMessages) if (m.id.equals(id)) return m;
        return null;
    }

    // ---- JSON views ----

    static JSONObject copy(JSONObject j) throws JSONException { return new JSONObject(j.toString()); }

    /** The global_config document: the served zone first, then the seed's other zones (global_config.zones). */
    JSONObject globalConfig() throws JSONException {
        JSONObject g = copy(globalConfigSeed);
        JSONObject z = new JSONObject().put("id", zoneId);
        for (String k : new String[] {"sp_base_url", "name", "id_hint", "password_hint", "timezone", "omsp_yyyymmdd_format",
                "omsp_hhmm_format", "locale", "zone_user_support_language", "zone_support_language", "links", "google_analytics_setting"}) {
            if (k.equals("name")) z.put(k, zoneSeed.getString("zone_name_key"));
            else if (zoneSeed.has(k)) z.put(k, zoneSeed.get(k));
        }
        JSONArray zones = new JSONArray().put(z);
        for (JSONObject other : objects(globalConfigSeed, "zones")) zones.put(other);
        return g.put("zones", zones);
    }

    /** The zone object with today's opening state. */
    JSONObject zoneJson() throws JSONException {
        LocalDateTime now = now();
        JSONObject z = new JSONObject().put("zone_id", zoneId).put("zone_name_key", zoneSeed.getString("zone_name_key"))
                .put("zone_lat", zoneSeed.getDouble("zone_lat")).put("zone_lng", zoneSeed.getDouble("zone_lng"));
        if (zoneSeed.has("map_level")) z.put("map_level", zoneSeed.getInt("map_level"));
        JSONArray areas = new JSONArray();
        for (JSONObject a : objects(zoneSeed, "areas")) {
            JSONObject area = new JSONObject();
            for (String k : new String[] {"area_id", "area_name", "area_lat", "area_lng", "area_map_lat", "area_map_lng", "map_level"})
                if (a.has(k)) area.put(k, a.get(k));
            JSONArray list = new JSONArray();
            for (Station s : stations.values()) {
                if (s.areaId != a.getInt("area_id")) continue;
                int flag = s.openingFlag(now);
                list.put(new JSONObject().put("station_id", s.id).put("station_name", s.name)
                        .put("station_lat", s.seed.getDouble("station_lat")).put("station_lng", s.seed.getDouble("station_lng"))
                        .put("opening_message", flag == 0 ? "station_closed_today_message" : "station_opening_hours_message")
                        .put("opening_flag_today", flag).put("opening_dt_today", s.openingDtToday())
                        .put("service_type", s.serviceType).put("service_flag", s.serviceFlag)
                        .put("beacons", s.seed.optJSONArray("beacons") == null ? new JSONArray() : s.seed.getJSONArray("beacons"))
                        .put("pincode", s.pincode));
            }
            areas.put(area.put("stations", list));
        }
        z.put("areas", areas);
        if (zoneSeed.has("beacon_wildcards")) z.put("beacon_wildcards", zoneSeed.getJSONArray("beacon_wildcards"));
        return z;
    }

    JSONObject zoneConfiguration() throws JSONException { return copy(zoneSeed.getJSONObject("zone_configuration")); }

    JSONObject pointJson(User u) throws JSONException { return new JSONObject().put("enable", u.pointEnable).put("value", u.points); }

    JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("omms_id", u.id).put("user_name", u.name).put("felica_idm_1", u.felicaIdm1)
                .put("user_status", u.status).put("pcom_enable", u.pcomEnable).put("tcom_enable", u.tcomEnable)
                .put("iroad_enable", u.iroadEnable).put("point", pointJson(u));
    }

    static JSONObject date(LocalDateTime t) throws JSONException { return new JSONObject().put("date", t.format(DATE_TIME)); }

    JSONObject zonedDate(LocalDateTime t) throws JSONException {
        return date(t).put("timezone", sysZone.getId()).put("timezone_type", 3);
    }

    JSONObject stationRef(String stationId, int spaceId) throws JSONException {
        Station s = stations.get(stationId);
        ParkingSpace p = space(stationId, spaceId);
        return new JSONObject().put("id", s.id).put("name", s.name).put("parking_space_id", spaceId)
                .put("parking_space_name", p == null ? "" : p.name)
                .put("beacons", s.seed.optJSONArray("beacons") == null ? new JSONArray() : s.seed.getJSONArray("beacons"));
    }

    /** The reservation object. */
    JSONObject reservationJson(Reservation r) throws JSONException {
        Car car = cars.get(r.carId);
        Station org = stations.get(r.orgId);
        int orgSpace = r.started == null ? car.parkingSpaceId : 0;
        JSONObject j = new JSONObject().put("omms_id", r.userId).put("sharing_uid", r.sharingUid)
                .put("car_share_id", Integer.parseInt(r.sharingUid)).put("is_using", r.status == 12)
                .put("status", r.status).put("running_status", r.runningStatus)
                .put("car_id", Integer.parseInt(car.id)).put("car_code", car.code).put("start_soc", car.soc)
                .put("car_type", car.type).put("distance", car.rangeKm == null ? JSONObject.NULL : String.valueOf(car.rangeKm))
                .put("station_org", stationRef(r.orgId, orgSpace)).put("station_dst", stationRef(r.dstId, r.dstSpaceId))
                .put("questionnaire_ans", "").put("station_closing_message", "")
                .put("station_closing_warn_org", org.notice(now()).getInt("flag") == 1 ? 1 : 0)
                .put("start_dt", r.started == null ? JSONObject.NULL : date(r.started))
                .put("registered_dt", zonedDate(r.registered)).put("expired_dt", zonedDate(r.expired))
                .put("car_beacon", car.beacon == null ? JSONObject.NULL : car.beacon)
                .put("use_point", r.usePoint).put("unit", r.unit);
        if (r.started != null) j.put("using_minutes", String.valueOf(Duration.between(r.started, now()).toMinutes()));
        return j;
    }

    /** The advance reservation object. */
    JSONObject advanceJson(AdvanceReservation a) throws JSONException {
        return new JSONObject().put("omms_id", a.userId).put("reserved_uid", a.reservedUid)
                .put("station_id_org", Integer.parseInt(a.orgId)).put("station_name_org", stations.get(a.orgId).name)
                .put("station_id_dst", Integer.parseInt(a.dstId)).put("station_name_dst", stations.get(a.dstId).name)
                .put("car_type", a.carType).put("car_name", a.carName)
                .put("plan_start_dt", date(a.planStart)).put("committed_dt", date(a.committed))
                .put("first_reserved_dt", date(a.firstReserved)).put("use_point", a.usePoint).put("unit", a.unit);
    }

    /** urgent_messages.message1..5 for the user's unanswered messages; null when none. */
    JSONObject urgentMessagesJson(User u, String lang) throws JSONException {
        List<UrgentMessage> list = unanswered(u);
        if (list.isEmpty()) return null;
        JSONObject j = new JSONObject();
        for (int i = 0; i < list.size() && i < 5; i++) {
            UrgentMessage m = list.get(i);
            j.put("message" + (i + 1), new JSONObject()
                    .put("message_url", spBaseUrl + "/omsp/urgent_message/" + m.id + "?lang=" + lang)
                    .put("message_id", m.id)
                    .put("button_info", new JSONObject().put("type", m.buttonType)
                            .put("positive_label_key", m.positiveLabelKey).put("negative_label_key", m.negativeLabelKey)));
        }
        return j;
    }

    /** The login's firebase object: firebase_info as a string holding a google-services document. */
    JSONObject firebaseJson() throws JSONException {
        JSONObject f = zoneSeed.optJSONObject("firebase");
        if (f == null) return null;
        return new JSONObject().put("firebase_info", f.getJSONObject("firebase_info").toString()).put("server_key", f.getString("server_key"));
    }

    Collection<String> allTokens() {
        Set<String> all = new LinkedHashSet<>();
        for (User u : users.values()) all.addAll(u.deviceTokens);
        return all;
    }
}
