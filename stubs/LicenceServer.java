/*
 * Stand-in for the licence server: the sign-in and licensing service is not rebuilt. It answers the
 * sign-in start and poll, and always refuses activation and trial with a reason. Opening a
 * request's link (GET /wa/<start_id>) stands for sending the sign-in message; the next poll then
 * says "done" with a new session token.
 *   java stubs/LicenceServer.java PORT      (PORT 0 takes a free one; the line printed names it)
 * and start the app with -Dgarmerel.licence=http://127.0.0.1:PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LicenceServer {
    // start id -> session token, empty until the link is opened
    static final Map<String, String> starts = new ConcurrentHashMap<>();
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", LicenceServer::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static void handle(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath();
        String query = String.valueOf(x.getRequestURI().getQuery());
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI());
        if (path.equals("/api/login/start")) {
            String id = UUID.randomUUID().toString();
            starts.put(id, "");
            reply(x, 200, "{\"start_id\":\"" + id + "\",\"wa_link\":\"http://"
                    + x.getRequestHeaders().getFirst("Host") + "/wa/" + id + "\"}");
        } else if (path.startsWith("/wa/") && starts.replace(path.substring(4), "", UUID.randomUUID().toString())) {
            reply(x, 200, "Signed in. Go back to the app.");
        } else if (path.equals("/api/login/poll") && starts.containsKey(query.replace("start_id=", ""))) {
            String session = starts.get(query.replace("start_id=", ""));
            if (!session.isEmpty()) sessions.add(session);
            reply(x, 200, session.isEmpty() ? "{\"status\":\"pending\"}"
                    : "{\"status\":\"done\",\"session_token\":\"" + session + "\"}");
        } else if (path.startsWith("/api/licence/") && !sessions.contains(auth.replace("Bearer ", ""))) {
            reply(x, 401, "{\"error\":\"signed_out\",\"message\":\"Sign in first.\"}");
        } else if (path.equals("/api/licence/activate")) {
            reply(x, 403, "{\"error\":\"no_licence\",\"message\":\"This account has no licence. Buy a plan on the account page.\"}");
        } else if (path.equals("/api/licence/trial")) {
            reply(x, 403, "{\"error\":\"trial_refused\",\"message\":\"No trial is available for this account.\"}");
        } else {
            reply(x, 404, "{\"error\":\"not_found\",\"message\":\"Unknown request.\"}");
        }
    }

    static void reply(HttpExchange x, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }
}
