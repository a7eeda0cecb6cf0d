// Stand-in for the diagnostic reports server https://reports.example (through OutsideHosts): keeps the
// "report" part of each multipart POST as <id>.zip in the folder reports.example.dir and answers {"report_id": id}.
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class ReportsServer implements HttpHandler {

    /** The folder that receives the reports. */
    public static File folder() {
        return new File(System.getProperty("reports.example.dir", System.getProperty("java.io.tmpdir") + "/reports-example"));
    }

    public static void start() throws Exception {
        OutsideHosts.serve("reports.example", new ReportsServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String reply = "{}";
        int code = 400;
        for (String part : body.split(delimiter)) {
            int start = part.indexOf("\r\n\r\n");
            if ("POST".equals(exchange.getRequestMethod()) && start > 0 && part.substring(0, start).contains("name=\"report\"")) {
                String id = UUID.randomUUID().toString().substring(0, 8);
                folder().mkdirs();
                Files.write(new File(folder(), id + ".zip").toPath(),
                        part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                reply = "{\"report_id\": \"" + id + "\"}";
                code = 200;
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
