/*
 * Stand-in for the app's API server: station and car look-ups — /station/authenticate/detail,
 * /station/available/list, /station/confirmation, /car and /car/advance_reserve.
 */
package stub.server;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.server.StubState.Car;
import stub.server.StubState.Station;

final class StationApi {
    private StationApi() {}

    static void register(StubApiServer s) {
        s.session("/station/authenticate/detail", (r, u) -> {
            StubState st = s.state();
            Station station = st.station(String.valueOf(r.p("station_id")));
            if (station == null || !zoneOk(st, r)) return StubApiServer.rc(99);
            LocalDateTime now = st.now();
            int flag = station.openingFlag(now);
            JSONArray starts = new JSONArray(), ends = new JSONArray();
            for (int[] h : station.hours) { starts.put(StubState.hhmm(h[0])); ends.put(StubState.hhmm(h[1])); }
            JSONObject info = new JSONObject()
                    .put("message_key", flag == 0 ? "station_closed_today_message" : "station_opening_hours_message")
                    .put("opening_start_time", station.hours.isEmpty() ? "" : StubState.hhmm(station.hours.get(0)[0]))
                    .put("opening_end_time", station.hours.isEmpty() ? "" : StubState.hhmm(station.hours.get(0)[1]))
                    .put("opening_start_data", starts).put("opening_end_data", ends);
            return StubApiServer.rc(0).put("station", new JSONObject()
                    .put("parking_space_free", st.freeSpaceCount(station.id))
                    .put("available_car", st.freeCars(station.id).size())
                    .put("service_type", station.serviceType)
                    .put("url", station.url)
                    .put("opening_flag_today", flag)
                    .put("opening_dt_today", station.openingDtToday())
                    .put("opening_message", flag == 0 ? "station_closed_today_message" : "station_opening_hours_message")
                    .put("opening_message_info", info));
        });

        // 1 cars (of car_type, any when 0), 2 parking, 3 both, 0 none.
        s.session("/station/available/list", (r, u) -> {
            StubState st = s.state();
            int carType = parseInt(r.p("car_type"), 0);
            JSONArray list = new JSONArray();
            for (Station station : st.stations.values()) {
                boolean cars = false;
                for (Car c : st.freeCars(station.id)) if (carType == 0 || c.type == carType) cars = true;
                int service = (cars ? 1 : 0) + (st.freeSpaceCount(station.id) > 0 ? 2 : 0);
                list.put(new JSONObject().put("station_id", station.id).put("available_service", service));
            }
            return StubApiServer.rc(0).put("available_stations", list);
        });

        // Notices for using the stations now, or at plan_start_dt for an advance booking.
        s.session("/station/confirmation", (r, u) -> {
            StubState st = s.state();
            Station org = st.station(String.valueOf(r.p("station_id_org"))), dst = st.station(String.valueOf(r.p("station_id_dst")));
            if (org == null || dst == null || !zoneOk(st, r)) return StubApiServer.rc(99);
            LocalDateTime at = st.now();
            if (r.p("plan_start_dt") != null) {
                at = planTime(r.p("plan_start_dt"));
                if (at == null) return StubApiServer.rc(99);
            }
            JSONObject no = org.notice(at), nd = dst.notice(at);
            return StubApiServer.rc(0).put("station", new JSONObject()
                    .put("notice_flag_org", no.getInt("flag")).put("notice_flag_dst", nd.getInt("flag"))
                    .put("notice_message_org", "").put("notice_message_dst", "")
                    .put("notice_message_org_key", messageInfo(no)).put("notice_message_dst_key", messageInfo(nd)));
        });

        // 11/12/13 closed, 3 no free car at the origin, 4 no free space at the destination.
        s.session("/car", (r, u) -> {
            StubState st = s.state();
            Station org = st.station(String.valueOf(r.p("station_id_org"))), dst = st.station(String.valueOf(r.p("station_id_dst")));
            if (org == null || dst == null || !zoneOk(st, r)) return StubApiServer.rc(99);
            LocalDateTime now = st.now();
            boolean orgOpen = org.openAt(now.toLocalTime()), dstOpen = dst.openAt(now.toLocalTime());
            if (!orgOpen || !dstOpen) {
                JSONObject j = StubApiServer.rc(!orgOpen && !dstOpen ? 13 : !orgOpen ? 11 : 12);
                if (!orgOpen) j.put("org_recommend_stations", recommend(st, true, org.id));
                if (!dstOpen) j.put("dst_recommend_stations", recommend(st, false, dst.id));
                return j;
            }
            List<Car> free = st.freeCars(org.id);
            free.removeIf(c -> !StubState.serves(dst, c.type));
            if (free.isEmpty()) return StubApiServer.rc(3).put("org_recommend_stations", recommend(st, true, org.id));
            if (!org.id.equals(dst.id) && st.freeSpaceCount(dst.id) == 0)
                return StubApiServer.rc(4).put("dst_recommend_stations", recommend(st, false, dst.id));
            JSONArray cars = new JSONArray();
            for (Car c : free) {
                StubState.ParkingSpace p = st.space(org.id, c.parkingSpaceId);
                cars.put(new JSONObject().put("car_type", c.type).put("available_car", new JSONObject()
                        .put("car_id", c.id).put("car_code", c.code).put("carName", c.name).put("number_plate", c.plate)
                        .put("trip", c.rangeKm == null ? JSONObject.NULL : String.valueOf(c.rangeKm)).put("soc", String.valueOf(c.soc))
                        .put("parking_space_id", String.valueOf(c.parkingSpaceId))
                        .put("parking_space_name", p == null ? "" : p.name).put("parking_space_code", p == null ? "" : p.code)));
            }
            return StubApiServer.rc(0).put("available_cars", cars);
        });

        // Car types both stations serve, when both are open at the planned start.
        s.session("/car/advance_reserve", (r, u) -> {
            StubState st = s.state();
            Station org = st.station(String.valueOf(r.p("station_id_org"))), dst = st.station(String.valueOf(r.p("station_id_dst")));
            LocalDateTime plan = planTime(r.p("plan_start_dt"));
            if (org == null || dst == null || plan == null || !zoneOk(st, r)) return StubApiServer.rc(99);
            if (!advanceTimeOk(st, plan))
                return StubApiServer.rc(38).put("EV_advance_reserve_notice_message_key", "advance_reserve_time_notice");
            boolean orgOpen = org.openAt(plan.toLocalTime()), dstOpen = dst.openAt(plan.toLocalTime());
            if (!orgOpen || !dstOpen) return StubApiServer.rc(!orgOpen && !dstOpen ? 13 : !orgOpen ? 11 : 12);
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, String> e : carTypes(st).entrySet())
                if (StubState.serves(org, e.getKey()) && StubState.serves(dst, e.getKey()))
                    list.put(new JSONObject().put("car_name", e.getValue()).put("car_type", e.getKey()));
            return StubApiServer.rc(0).put("available_cars", list);
        });
    }

    /** Car types of the zone's fleet, type → name, in type order. */
    static Map<Integer, String> carTypes(StubState st) {
        Map<Integer, String> m = new java.util.TreeMap<>();
        for (Car c : st.cars.values()) m.putIfAbsent(c.type, c.name);
        return new LinkedHashMap<>(m);
    }

    /** Advance bookings start between ADVANCE_LOWEST_MINUTES from now and ADVANCE_MAX_DAYS ahead. */
    static boolean advanceTimeOk(StubState st, LocalDateTime plan) {
        LocalDateTime now = st.now();
        return !plan.isBefore(now.plusMinutes(StubState.ADVANCE_LOWEST_MINUTES)) && !plan.isAfter(now.plusDays(StubState.ADVANCE_MAX_DAYS));
    }

    /** Other open stations with a free car (origin) or a free space (destination). */
    static JSONArray recommend(StubState st, boolean origin, String except) throws JSONException {
        LocalDateTime now = st.now();
        JSONArray list = new JSONArray();
        for (Station s : st.stations.values()) {
            if (s.id.equals(except) || s.serviceFlag != 0 || !s.openAt(now.toLocalTime())) continue;
            if (origin ? st.freeCars(s.id).isEmpty() : st.freeSpaceCount(s.id) == 0) continue;
            list.put(new JSONObject().put("station_id", s.id).put("station_name", s.name).put("map_url", s.url));
        }
        return list;
    }

    static JSONObject messageInfo(JSONObject notice) throws JSONException {
        return new JSONObject().put("notice_message_key", notice.getString("notice_message_key"))
                .put("notice_message_time", notice.getString("notice_message_time"));
    }

    /** zone_id, when sent, must be the zone's. */
    static boolean zoneOk(StubState st, StubApiServer.Request r) {
        String z = r.p("zone_id");
        return z == null || z.equals(String.valueOf(st.zoneId));
    }

    static LocalDateTime planTime(String s) {
        if (s == null) return null;
        try {
            return LocalDateTime.parse(s, StubState.DATE_TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
