// Stand-in for the vehicle tracking server, which can't be had here: a small HTTP server on this
// machine's loopback that answers NetworkUtils from a JSON data file of vehicles.
package pl.com.brireno.etollgeonavi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * GET ?id=…&pin=… answers 200 with that vehicle's fields (without the pin) as one JSON object,
 * and 404 when no vehicle has that ID and PIN. The data file, a JSON array of vehicles, is read
 * on each request, so an edit shows at the app's next refresh.
 */
public class TrackingServer {

    private final HttpServer server;

    /** Starts on the given port, 0 for a free one. */
    public TrackingServer(int port, final Path dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            byte[] body = new byte[0];
            int code = 404;
            for (JsonElement element : JsonParser.parseString(Files.readString(dataFile)).getAsJsonArray()) {
                JsonObject vehicle = element.getAsJsonObject().deepCopy();
                if (vehicle.get("id").getAsString().equals(query.get("id"))
                        && vehicle.remove("pin").getAsString().equals(query.get("pin"))) {
                    body = vehicle.toString().getBytes(StandardCharsets.UTF_8);
                    code = 200;
                    break;
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to give the app as its "etoll.server" setting. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
