// Stand-in for the activation backend (the "Worker" of ActivationActivity's backend URL setting):
// POST /api/config with {"code": ..., "key": ...}. It ALWAYS refuses: it answers the state given
// at start, never "ok", so no playlist is ever handed out past the licence check.
//   pending         {"status":"pending","plan":PLAN,"expires_at":<in 15 days>}
//   expired         {"status":"expired","plan":PLAN,"expires_at":<10 days ago>}   (HTTP 403)
//   invalid_key     {"status":"invalid_key"}                                       (HTTP 403)
//   not_configured  {"status":"not_configured","plan":PLAN}
// Run: java stubs/BackendStub.java [port=18080] [state=pending] [plan=trial|quarterly|annual|lifetime]
// Loopback only, no dependencies beyond the JDK (com.sun.net.httpserver).
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

public class BackendStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String state = args.length > 1 ? args[1] : "pending";
        String plan = args.length > 2 ? args[2] : "trial";
        if (!List.of("pending", "expired", "invalid_key", "not_configured").contains(state))
            throw new IllegalArgumentException("state must be pending, expired, invalid_key or not_configured");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/api/config", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body + " -> " + state);
            int code;
            String answer;
            if (!ex.getRequestMethod().equals("POST")) {
                code = 405; answer = "{\"error\":\"method\"}";
            } else if (!body.contains("\"code\"") || !body.contains("\"key\"")) {
                code = 400; answer = "{\"error\":\"bad_request\"}";
            } else {
                Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
                switch (state) {
                    case "pending": code = 200; answer = "{\"status\":\"pending\",\"plan\":\"" + plan + "\",\"expires_at\":\"" + now.plus(15, ChronoUnit.DAYS) + "\"}"; break;
                    case "expired": code = 403; answer = "{\"status\":\"expired\",\"plan\":\"" + plan + "\",\"expires_at\":\"" + now.minus(10, ChronoUnit.DAYS) + "\"}"; break;
                    case "invalid_key": code = 403; answer = "{\"status\":\"invalid_key\"}"; break;
                    default: code = 200; answer = "{\"status\":\"not_configured\",\"plan\":\"" + plan + "\"}";
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            try (var out = ex.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        System.out.println("Activation backend stand-in on http://127.0.0.1:" + port + " answering " + state + " (plan " + plan + "), never ok");
    }
}
