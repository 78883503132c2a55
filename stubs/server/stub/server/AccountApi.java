/*
 * Stand-in for the app's API server: account and session calls — /login, /logout,
 * /reserve/select, /agreement, /favorite/update, /service/feedback and /point/passcode/issue.
 */
package stub.server;

import java.security.SecureRandom;

import org.json.JSONObject;

import stub.server.StubApiServer.Reply;
import stub.server.StubState.User;

final class AccountApi {
    private AccountApi() {}

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubApiServer s) {
        // The id and the MD5 digest; 2 when wrong. Success sets the session cookie.
        s.route("/omsp/login", r -> {
            StubState st = s.state();
            User u = r.p("user_id") == null ? null : st.user(r.p("user_id"));
            String digest = r.p("password");
            String zone = r.p("zone_id");
            if (u == null || digest == null || !u.passwordMd5.equalsIgnoreCase(digest) || !String.valueOf(u.zoneId).equals(zone))
                return Reply.json(StubApiServer.rc(2));
            if (u.status == 1) return Reply.json(StubApiServer.rc(1));
            JSONObject j = StubApiServer.rc(0)
                    .put("user", st.userJson(u))
                    .put("zone", st.zoneJson())
                    .put("zone_configuration", st.zoneConfiguration())
                    .put("news_exist", u.newsExist);
            putReservations(st, u, j);
            if (u.favoriteOrg != null || u.favoriteDst != null) {
                JSONObject fav = new JSONObject();
                if (u.favoriteOrg != null) fav.put("station_id_org", u.favoriteOrg);
                if (u.favoriteDst != null) fav.put("station_id_dst", u.favoriteDst);
                j.put("EV_favorite", fav);
            }
            JSONObject urgent = st.urgentMessagesJson(u, r.lang());
            if (urgent != null) j.put("urgent_messages", urgent);
            JSONObject firebase = st.firebaseJson();
            if (firebase != null) j.put("firebase", firebase);
            String sid = st.newSession(u.id);
            return Reply.json(j).header("Set-Cookie", StubApiServer.SESSION_COOKIE + "=" + sid + "; Path=/");
        });

        // Drops the session.
        s.session("/logout", (r, u) -> {
            s.state().sessions.remove(r.cookies.get(StubApiServer.SESSION_COOKIE));
            return StubApiServer.rc(0);
        });

        // The user's current state.
        s.session("/reserve/select", (r, u) -> {
            StubState st = s.state();
            JSONObject j = StubApiServer.rc(0)
                    .put("point", st.pointJson(u))
                    .put("news_exist", u.newsExist)
                    .put("zone_configuration", st.zoneConfiguration())
                    .put("zone", st.zoneJson());
            putReservations(st, u, j);
            JSONObject urgent = st.urgentMessagesJson(u, r.lang());
            if (urgent != null) j.put("urgent_messages", urgent);
            if ("1".equals(r.p("confirm_access_token_flag"))) {
                JSONObject info = new JSONObject().put("access_token_result_code", u.accessTokenResultCode);
                if (u.accessTokenResultCode != 0)
                    info.put("access_token_error_messages_key",
                            new JSONObject().put(String.valueOf(u.accessTokenResultCode), "access_token_default_message"));
                j.put("confirm_access_token_info", info);
            }
            return j;
        });

        // Records the answer; the message is not handed out again.
        s.session("/agreement", (r, u) -> {
            StubState.UrgentMessage m = s.state().urgentMessage(String.valueOf(r.p("message_id")));
            String op = r.p("operation");
            if (m == null || op == null || !(m.users.isEmpty() || m.users.contains(u.id))) return StubApiServer.rc(99);
            boolean ok = m.buttonType.equals("0") ? op.equals("0") || op.equals("1") : op.equals("10");
            if (!ok) return StubApiServer.rc(99);
            u.agreements.put(m.id, Integer.parseInt(op));
            return StubApiServer.rc(0);
        });

        // An absent station clears that favourite.
        s.session("/favorite/update", (r, u) -> {
            StubState st = s.state();
            String org = r.p("station_id_org"), dst = r.p("station_id_dst");
            if ((org != null && st.station(org) == null) || (dst != null && st.station(dst) == null)) return StubApiServer.rc(99);
            u.favoriteOrg = org;
            u.favoriteDst = dst;
            return StubApiServer.rc(0);
        });

        s.session("/service/feedback", (r, u) -> {
            String title = r.p("title"), content = r.p("content");
            if (title == null || title.isEmpty() || content == null || content.isEmpty()) return StubApiServer.rc(99);
            s.state().feedbacks.add(new StubState.Feedback(u.id, title, content, r.p("agent_type")));
            return StubApiServer.rc(0);
        });

        // The omms_id must be the session's user.
        s.session("/point/passcode/issue", (r, u) -> {
            if (!u.id.equals(r.p("omms_id")) || r.p("device_id") == null || r.p("device_id").isEmpty()) return StubApiServer.rc(99);
            String code = String.format("%08d", RANDOM.nextInt(100_000_000));
            s.state().passcodes.put(code, u.id);
            return StubApiServer.rc(0).put("temp_passcode", code);
        });
    }

    /** Adds the user's reservation and advance reservation, when there are any. */
    static void putReservations(StubState st, User u, JSONObject j) throws Exception {
        StubState.Reservation res = st.reservation(u.id);
        if (res != null) j.put("reserve", st.reservationJson(res));
        StubState.AdvanceReservation adv = st.advanceReservation(u.id);
        if (adv != null) j.put("advance_reserve", st.advanceJson(adv));
    }
}
