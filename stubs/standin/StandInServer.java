// Stand-in for the app's own server (update info, feedback, the update APK) and for the hosts of shared media
// links, which can't be had here. It serves a folder on localhost:8642:
//   java stubs/standin/StandInServer.java <folder> <latest version code>
// GET /info answers the update check, POST /feedback appends to feedback.txt, GET /<file> sends a file of the folder.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StandInServer {
    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]).toAbsolutePath().normalize(), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://localhost:8642/");
    }

    public static HttpServer start(Path folder, int latestVersion) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/info")) {
                Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
                String answer = "{\"id\":\"" + UUID.nameUUIDFromBytes(String.valueOf(query.get("o")).getBytes(StandardCharsets.UTF_8)) + "\"";
                if (query.get("v") != null && Integer.parseInt(query.get("v")) < latestVersion && Files.exists(folder.resolve("update.apk"))) {
                    answer += ",\"p\":\"" + query.get("p").replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"f\":false,\"o\":true";
                } else if (Files.exists(folder.resolve("ad.json")) && !"1".equals(query.get("d"))) {
                    answer += ",\"ad\":" + Files.readString(folder.resolve("ad.json"));
                }
                send(exchange, (answer + "}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/feedback") && exchange.getRequestMethod().equals("POST")) {
                String text = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getOrDefault("t", "");
                Files.writeString(folder.resolve("feedback.txt"), text + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                send(exchange, text.isEmpty() ? new byte[0] : "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    send(exchange, Files.readAllBytes(file));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
