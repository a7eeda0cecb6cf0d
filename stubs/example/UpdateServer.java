// Stand-in for the update server https://update.api.example (through OutsideHosts): answers GET /android
// with the criticity_level and user_message that the run sets (update.api.example.level / .message).
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class UpdateServer implements HttpHandler {

    public static void start() throws Exception {
        OutsideHosts.serve("update.api.example", new UpdateServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String level = System.getProperty("update.api.example.level");
        boolean found = exchange.getRequestURI().getPath().equals("/android") && level != null
                && exchange.getRequestURI().getQuery().contains("lima_app_version=");
        byte[] bytes = !found ? new byte[0] : ("{\"criticity_level\": " + Integer.parseInt(level) + ", \"user_message\": "
                + JSONObject.quote(System.getProperty("update.api.example.message", "")) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
