/*
 * Stand-in for the app's API server: the calls made without a session — global configuration,
 * language files on app-host.example, urgent-message texts, push-token registration and Google's
 * token check on iid.googleapis.com.
 */
package stub.server;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.server.StubApiServer.Reply;

final class PublicApi {
    private PublicApi() {}

    static void register(StubApiServer s) {
        // The document is left out when the app's version is already current.
        s.route("/omsp/common/get_global_config", r -> {
            StubState st = s.state();
            JSONObject j = StubApiServer.rc(0).put("global_version", st.globalVersion);
            String version = r.p("version");
            boolean current = false;
            try {
                current = version != null && new BigDecimal(version).compareTo(new BigDecimal(st.globalVersion)) >= 0;
            } catch (NumberFormatException e) {
                current = false;
            }
            if (!current) j.put("global_config", st.globalConfig().toString());
            return Reply.json(j);
        });

        // https://app-host.example/omsp/la/language.<code>.json: the app's own language files.
        s.routePrefix("/omsp/la/language.", r -> {
            String name = r.path.substring("/omsp/la/".length());
            Path file = s.languageDir().resolve(name).normalize();
            if (!name.matches("language\\.[a-z]{2}\\.json") || !Files.isRegularFile(file))
                return Reply.text(404, "text/plain; charset=UTF-8", ("no language file " + name).getBytes(StandardCharsets.UTF_8));
            return Reply.text(200, "application/json; charset=UTF-8", Files.readAllBytes(file));
        });

        // The text behind an urgent message's message_url (plain text, in the lang it was handed out with).
        s.routePrefix("/omsp/urgent_message/", r -> {
            StubState.UrgentMessage m = s.state().urgentMessage(r.path.substring("/omsp/urgent_message/".length()));
            if (m == null) return Reply.text(404, "text/plain; charset=UTF-8", new byte[0]);
            return Reply.text(200, "text/plain; charset=UTF-8", m.textFor(r.lang()).getBytes(StandardCharsets.UTF_8));
        });

        // JSON body; each listed user of the zone gets the new token (replacing the old one).
        s.route("/omsp/firebase/devicetoken_regist", r -> {
            StubState st = s.state();
            JSONObject body = new JSONObject(r.body);
            int zoneId = body.getInt("zone_id");
            String oldToken = body.optString("devicetoken_old", null);
            String newToken = body.getString("devicetoken_new");
            JSONArray ids = body.getJSONArray("user_id");
            JSONArray detail = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                StubState.User u = st.user(ids.getString(i));
                int code;
                if (u == null) {
                    code = 1;
                } else if (u.zoneId != zoneId) {
                    code = 7;
                } else {
                    if (oldToken != null) u.deviceTokens.remove(oldToken);
                    u.deviceTokens.add(newToken);
                    code = 0;
                }
                detail.put(new JSONObject().put("user_id", ids.getString(i)).put("regist_result_code", code));
            }
            return Reply.json(StubApiServer.rc(0).put("detail", detail));
        });

        // Google's instance-id check: 200 for a token some user holds, 404 with "error" otherwise.
        s.routePrefix("/iid/info/", r -> {
            StubState st = s.state();
            String token = r.path.substring("/iid/info/".length());
            JSONObject fb = st.zoneSeed.optJSONObject("firebase");
            String auth = r.headers.getFirst("Authorization");
            if (fb == null || auth == null || !auth.equals("key=" + fb.getString("server_key")))
                return Reply.json(401, new JSONObject().put("error", "Unauthorized"));
            if (!st.allTokens().contains(token))
                return Reply.json(404, new JSONObject().put("error", "InvalidToken"));
            String sender = fb.getJSONObject("firebase_info").getJSONObject("project_info").getString("project_number");
            return Reply.json(new JSONObject().put("authorizedEntity", sender).put("platform", "ANDROID"));
        });
    }
}
