/*
 * The sign-in and licence, kept in the "licence" preferences: the session token from the sign-in,
 * and the licence the server last granted (plan, ends_at in seconds, email). The licence server is
 * reached over HTTP at https://live.showhost.example, or at the system property garmerel.licence.
 * Its refusals carry a JSON body {"error": code, "message": text} and become LicenceError.
 */
package my.garmerel.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class Licence {

    static final class State {
        /** "signed-out", "signed-in" (no licence yet), "licensed" or "expired". */
        final String state, plan;
        final long endsAt;

        State(String state, String plan, long endsAt) {
            this.state = state; this.plan = plan; this.endsAt = endsAt;
        }
    }

    static final class LicenceError extends Exception {
        /** "offline" when the server cannot be reached, otherwise the server's reason. */
        final String code;

        LicenceError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Licence() {}

    static State state(Context c) {
        SharedPreferences p = prefs(c);
        try {
            JSONObject t = new JSONObject(p.getString("licence", "{}"));
            if (t.has("ends_at")) {
                long endsAt = t.optLong("ends_at");
                return new State(endsAt > System.currentTimeMillis() / 1000 ? "licensed" : "expired",
                        t.optString("plan"), endsAt);
            }
        } catch (JSONException ignored) {
        }
        return new State(p.contains("session") ? "signed-in" : "signed-out", "", 0);
    }

    static String email(Context c) {
        return prefs(c).getString("email", "");
    }

    /** Asks for a sign-in request: {"start_id", "wa_link"}. */
    static JSONObject start(Context c) throws LicenceError {
        return call("/api/login/start", null);
    }

    /** {"status": "pending"} until the sign-in goes through, then "done" with "session_token". */
    static JSONObject poll(Context c, String startId) throws LicenceError {
        return call("/api/login/poll?start_id=" + Uri.encode(startId), null);
    }

    static void storeSession(Context c, String sessionToken) {
        prefs(c).edit().putString("session", sessionToken).commit();
    }

    static JSONObject activate(Context c) throws LicenceError {
        return call("/api/licence/activate", prefs(c).getString("session", ""));
    }

    static JSONObject trial(Context c) throws LicenceError {
        return call("/api/licence/trial", prefs(c).getString("session", ""));
    }

    /** Keeps the licence the server granted; email, when null, comes from the licence. */
    static void storeToken(Context c, JSONObject licence, String email) {
        prefs(c).edit().putString("licence", licence.toString())
                .putString("email", email != null ? email : licence.optString("email")).commit();
    }

    static void signOut(Context c) {
        prefs(c).edit().clear().commit();
    }

    private static JSONObject call(String path, String session) throws LicenceError {
        String answer;
        int code;
        try {
            HttpURLConnection h = (HttpURLConnection) new URL(
                    System.getProperty("garmerel.licence", "https://live.showhost.example") + path).openConnection();
            h.setConnectTimeout(10000);
            h.setReadTimeout(10000);
            h.setRequestMethod("POST");
            if (session != null) h.setRequestProperty("Authorization", "Bearer " + session);
            code = h.getResponseCode();
            try (InputStream in = code < 400 ? h.getInputStream() : h.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) in.transferTo(out);
                answer = out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            throw new LicenceError("offline", "The licence server cannot be reached. Check the connection and try again.");
        }
        try {
            JSONObject o = new JSONObject(answer);
            if (code < 400) return o;
            throw new LicenceError(o.optString("error", "refused"), o.optString("message", "The licence server refused."));
        } catch (JSONException e) {
            throw new LicenceError("bad_answer", "The licence server gave an answer that could not be read.");
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("licence", Context.MODE_PRIVATE);
    }
}
