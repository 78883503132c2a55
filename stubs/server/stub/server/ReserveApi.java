/*
 * Stand-in for the app's API server: booking and using a car — /reserve/insert|delete|update/check|update,
 * /car/start|stopover|end and /advance_reserve/insert|update|delete.
 */
package stub.server;

import java.time.LocalDateTime;

import org.json.JSONException;
import org.json.JSONObject;

import stub.server.StubState.AdvanceReservation;
import stub.server.StubState.Car;
import stub.server.StubState.Reservation;
import stub.server.StubState.Station;
import stub.server.StubState.User;

final class ReserveApi {
    private ReserveApi() {}

    static void register(StubApiServer s) {
        s.session("/reserve/insert", (r, u) -> {
            StubState st = s.state();
            Reservation existing = st.reservation(u.id);
            if (existing != null) return StubApiServer.rc(6).put("reserve", st.reservationJson(existing));
            Station org = st.station(String.valueOf(r.p("station_id_org"))), dst = st.station(String.valueOf(r.p("station_id_dst")));
            if (org == null || dst == null || !StationApi.zoneOk(st, r) || !sameUser(u, r, "felica_idm_1")) return StubApiServer.rc(99);
            if (org.serviceFlag != 0 || dst.serviceFlag != 0)
                return StubApiServer.rc(org.serviceFlag != 0 && dst.serviceFlag != 0 ? 17 : org.serviceFlag != 0 ? 15 : 16);
            LocalDateTime now = st.now();
            boolean orgOpen = org.openAt(now.toLocalTime()), dstOpen = dst.openAt(now.toLocalTime());
            if (!orgOpen || !dstOpen) return StubApiServer.rc(!orgOpen && !dstOpen ? 13 : !orgOpen ? 11 : 12);
            Car car = st.car(String.valueOf(r.p("car_id")));
            if (car == null || car.heldBy != null || !org.id.equals(car.stationId) || !StubState.serves(dst, car.type))
                return StubApiServer.rc(3);
            if (!org.id.equals(dst.id) && st.freeSpace(dst.id) == null) return StubApiServer.rc(4);
            int usePoint = StationApi.parseInt(r.p("use_point"), -1);
            int unit = usePoint == 1 ? StationApi.parseInt(r.p("unit"), -1) : 0;
            if (usePoint < 0 || usePoint > 2) return StubApiServer.rc(99);
            if (usePoint == 1 && (!u.pointEnable || unit < 1 || unit > u.points)) return StubApiServer.rc(20);
            Reservation res = st.book(u, car, org.id, dst.id, usePoint, unit, now);
            if (usePoint == 1) u.points -= unit;
            return notices(StubApiServer.rc(0).put("reserve", st.reservationJson(res)), org, dst, now);
        });

        // 5 when there is none, 8 once the car is in use.
        s.session("/reserve/delete", (r, u) -> {
            StubState st = s.state();
            Reservation res = st.reservation(u.id);
            if (res == null) return StubApiServer.rc(5);
            if (res.status != 11) return StubApiServer.rc(8);
            if (res.usePoint == 1) u.points += res.unit;
            st.close(res, false);
            return StubApiServer.rc(0);
        });

        // Notices for the origin and the new destination, now.
        s.session("/reserve/update/check", (r, u) -> {
            StubState st = s.state();
            Reservation res = st.reservation(u.id);
            if (res == null) return StubApiServer.rc(30);
            if (!res.sharingUid.equals(r.p("reservation_id"))) return StubApiServer.rc(31);
            Station dst = st.station(String.valueOf(r.p("station_id_dst")));
            if (dst == null || !StationApi.zoneOk(st, r)) return StubApiServer.rc(99);
            LocalDateTime now = st.now();
            JSONObject no = st.station(res.orgId).notice(now), nd = dst.notice(now);
            return StubApiServer.rc(0)
                    .put("station_org", new JSONObject().put("notice_flag", no.getInt("flag")).put("notice_message_key", StationApi.messageInfo(no)))
                    .put("station_dst", new JSONObject().put("notice_flag", nd.getInt("flag")).put("notice_message_key", StationApi.messageInfo(nd)));
        });

        // 5 when the reservation is gone, 4 without a free space at the new destination.
        s.session("/reserve/update", (r, u) -> {
            StubState st = s.state();
            Reservation res = st.reservation(u.id);
            if (res == null || !res.sharingUid.equals(r.p("reservation_id"))) return StubApiServer.rc(5);
            Station dst = st.station(String.valueOf(r.p("station_id_dst")));
            Car car = st.car(res.carId);
            if (dst == null || !StationApi.zoneOk(st, r) || !StubState.serves(dst, car.type)) return StubApiServer.rc(99);
            if (dst.serviceFlag != 0) return StubApiServer.rc(16);
            LocalDateTime now = st.now();
            if (!dst.openAt(now.toLocalTime())) return StubApiServer.rc(12);
            if (!dst.id.equals(res.dstId)) {
                int space;
                if (dst.id.equals(car.stationId)) {
                    space = car.parkingSpaceId;
                } else {
                    StubState.ParkingSpace p = st.freeSpace(dst.id);
                    if (p == null) return StubApiServer.rc(4);
                    space = p.id;
                }
                res.dstId = dst.id;
                res.dstSpaceId = space;
            }
            return notices(StubApiServer.rc(0).put("reserve", st.reservationJson(res)), st.station(res.orgId), dst, now);
        });

        // Start (11 → 12, running 20; the car leaves its space).
        s.session("/car/start", (r, u) -> {
            StubState st = s.state();
            Reservation res = st.reservation(u.id);
            if (res == null) return StubApiServer.rc(90);
            if (!res.sharingUid.equals(r.p("reservation_id")) || !sameUser(u, r, "felica_idm") || !StationApi.zoneOk(st, r))
                return StubApiServer.rc(99);
            if (res.status != 11) return StubApiServer.rc(90);
            res.status = 12;
            res.runningStatus = 20;
            res.started = st.now();
            st.car(res.carId).stationId = null;
            return StubApiServer.rc(0);
        });

        // State 1 stops over (20 → 30), state 0 rides again (30 → 20).
        s.session("/car/stopover", (r, u) -> {
            StubState st = s.state();
            Reservation res = st.reservation(u.id);
            if (res == null) return StubApiServer.rc(90);
            if (!res.sharingUid.equals(r.p("reservation_id")) || !sameUser(u, r, "felica_idm") || !StationApi.zoneOk(st, r))
                return StubApiServer.rc(99);
            String state = String.valueOf(r.p("state"));
            if (res.status == 12 && state.equals("1") && res.runningStatus == 20) res.runningStatus = 30;
            else if (res.status == 12 && state.equals("0") && res.runningStatus == 30) res.runningStatus = 20;
            else return StubApiServer.rc(90);
            return StubApiServer.rc(0);
        });

        // End (operation 1 beacon, 2 PIN); the car is parked in its space at the destination.
        s.session("/car/end", (r, u) -> {
            StubState st = s.state();
            Reservation res = st.reservation(u.id);
            if (res == null) return StubApiServer.rc(90);
            String op = String.valueOf(r.p("operation"));
            if (!res.sharingUid.equals(r.p("reservation_id")) || !sameUser(u, r, "felica_idm") || !StationApi.zoneOk(st, r)
                    || !(op.equals("1") || op.equals("2")))
                return StubApiServer.rc(99);
            if (res.status != 12) return StubApiServer.rc(90);
            res.endOperation = Integer.parseInt(op);
            st.close(res, true);
            return StubApiServer.rc(0);
        });

        // 35 one already exists, 38 start time out of range, 32/33/34/37 closed, 20 points.
        s.session("/advance_reserve/insert", (r, u) -> {
            StubState st = s.state();
            if (st.advanceReservation(u.id) != null) return StubApiServer.rc(35);
            Station org = st.station(String.valueOf(r.p("station_id_org"))), dst = st.station(String.valueOf(r.p("station_id_dst")));
            LocalDateTime plan = StationApi.planTime(r.p("plan_start_dt"));
            int carType = StationApi.parseInt(r.p("car_type"), -1);
            String carName = StationApi.carTypes(st).get(carType);
            if (org == null || dst == null || plan == null || carName == null || !StationApi.zoneOk(st, r) || !sameUser(u, r, "felica_idm_1")
                    || !StubState.serves(org, carType) || !StubState.serves(dst, carType))
                return StubApiServer.rc(99);
            if (!StationApi.advanceTimeOk(st, plan))
                return StubApiServer.rc(38).put("error_message_key", "advance_reserve_time_notice");
            int closed = closedCode(org, dst, plan, true);
            if (closed != 0) return StubApiServer.rc(closed);
            int usePoint = StationApi.parseInt(r.p("use_point"), -1);
            int unit = usePoint == 1 ? StationApi.parseInt(r.p("unit"), -1) : 0;
            if (usePoint < 0 || usePoint > 2) return StubApiServer.rc(99);
            if (usePoint == 1 && (!u.pointEnable || unit < 1 || unit > u.points)) return StubApiServer.rc(20);
            AdvanceReservation a = new AdvanceReservation(st.nextReservedUid++, u.id, org.id, dst.id, carType, carName,
                    plan, st.now(), usePoint, unit);
            st.advanceReservations.put(u.id, a);
            if (usePoint == 1) u.points -= unit;
            return notices(StubApiServer.rc(0).put("advance_reserve", st.advanceJson(a)), org, dst, plan);
        });

        // The user's advance reservation gets a new destination and start; 36 when there is none.
        s.session("/advance_reserve/update", (r, u) -> {
            StubState st = s.state();
            AdvanceReservation a = st.advanceReservation(u.id);
            if (a == null) return StubApiServer.rc(36);
            Station dst = st.station(String.valueOf(r.p("station_id_dst"))), org = st.station(a.orgId);
            LocalDateTime plan = StationApi.planTime(r.p("plan_start_dt"));
            if (dst == null || plan == null || !StationApi.zoneOk(st, r) || !StubState.serves(dst, a.carType)) return StubApiServer.rc(99);
            if (!StationApi.advanceTimeOk(st, plan)) {
                LocalDateTime max = st.now().plusDays(StubState.ADVANCE_MAX_DAYS);
                return StubApiServer.rc(38).put("error_message_key", new JSONObject()
                        .put("error_message_key", "advance_reserve_update_time_notice")
                        .put("error_message_lowest_minute", String.valueOf(StubState.ADVANCE_LOWEST_MINUTES))
                        .put("error_message_max_date", max.toLocalDate().toString())
                        .put("error_message_max_time", max.format(StubState.HH_MM)));
            }
            int closed = closedCode(org, dst, plan, false);
            if (closed != 0) return StubApiServer.rc(closed);
            a.dstId = dst.id;
            a.planStart = plan;
            a.committed = st.now();
            return notices(StubApiServer.rc(0).put("advance_reserve", st.advanceJson(a)), org, dst, plan);
        });

        // 36 when there is none.
        s.session("/advance_reserve/delete", (r, u) -> {
            StubState st = s.state();
            AdvanceReservation a = st.advanceReservations.remove(u.id);
            if (a == null) return StubApiServer.rc(36);
            if (a.usePoint == 1) u.points += a.unit;
            return StubApiServer.rc(0);
        });
    }

    /** omms_id and the FeliCa IDm (under the given parameter name) must be the session user's. */
    static boolean sameUser(User u, StubApiServer.Request r, String felicaParam) {
        return u.id.equals(r.p("omms_id")) && u.felicaIdm1.equals(r.p(felicaParam));
    }

    /** Advance bookings at plan time: 37 origin closed all day (insert), 34 origin, 32 destination, 33 both outside hours. */
    static int closedCode(Station org, Station dst, LocalDateTime plan, boolean insert) {
        if (insert && (org.hours.isEmpty() || org.serviceFlag != 0)) return 37;
        boolean orgOpen = org.openAt(plan.toLocalTime()), dstOpen = dst.openAt(plan.toLocalTime());
        return orgOpen && dstOpen ? 0 : !orgOpen && !dstOpen ? 33 : !orgOpen ? 34 : 32;
    }

    /** notice_flag (1 when a station closes soon after {@code at}) and the two notice messages. */
    static JSONObject notices(JSONObject j, Station org, Station dst, LocalDateTime at) throws JSONException {
        JSONObject no = org.notice(at), nd = dst.notice(at);
        return j.put("notice_flag", no.getInt("flag") == 1 || nd.getInt("flag") == 1 ? 1 : 0)
                .put("notice_message_org", StationApi.messageInfo(no)).put("notice_message_dst", StationApi.messageInfo(nd));
    }
}
