/*
 * A plain stand-in for the station server, which this project doesn't have. It serves HTTPS on
 * 127.0.0.1 with the build's self-signed certificate (target/wave.p12, made by `mvn test-compile`):
 *   /api/news  JSON made from FOLDER: "items" from FOLDER/items.json, and one episode for each
 *              FOLDER/media/*.mp3 (title from the file name, audio_url /media/<name>);
 *   any other  the file of that path under FOLDER (so /stream and /media/... come from files);
 *   404        otherwise.
 *
 * Run from the project's root: java stubs/StationServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StationServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Path.of(args[1]).toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of("target/wave.p12"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Station stand-in: https://localhost:" + port + " serving " + folder);
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/news")) {
            send(exchange, 200, "application/json", news(folder).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = folder.resolve(path.substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file);
        // The content decides first (an HTML page stays text/html whatever its name), then the name.
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(body));
        if (type == null) {
            type = path.endsWith(".mp3") || path.endsWith("/stream") ? "audio/mpeg"
                    : path.endsWith(".json") ? "application/json" : "application/octet-stream";
        }
        send(exchange, 200, type, body);
    }

    private static String news(Path folder) throws IOException {
        Path items = folder.resolve("items.json");
        List<String> episodes = new ArrayList<>();
        Path media = folder.resolve("media");
        if (Files.isDirectory(media)) {
            try (Stream<Path> files = Files.list(media)) {
                files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".mp3")).sorted()
                        .forEach(name -> episodes.add("{\"title\": " + quote(name.substring(0, name.length() - 4))
                                + ", \"audio_url\": " + quote("/media/" + name.replace(" ", "%20")) + "}"));
            }
        }
        return "{\"items\": " + (Files.isRegularFile(items) ? Files.readString(items).trim() : "[]")
                + ", \"episodes\": [" + String.join(", ", episodes) + "]}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
