// Stand-in for Grinder, the catalog server from which every installation downloads the participant
// directory. It keeps each uploaded file with a version (folder grinder/ of the stubs.store) and lists
// the newest version of each file as catalogs. JDK only, as it runs in the stand-in process.
package stubs;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * GET /grinder/catalogs: {"catalogs":[{"catalogType":..,"items":[{"catalogType","fileType","localVersion","url"}]}]};
 * PUT /grinder/catalogs/&lt;catalogType&gt;/&lt;file&gt;: stores the body as the next version and answers its item;
 * GET /grinder/catalogs/&lt;catalogType&gt;/&lt;file&gt;: the newest version, 404 when there is none.
 * Store: grinder/&lt;catalogType&gt;/&lt;file&gt;/&lt;version&gt;.
 */
public class GrinderStandIn {

    private static final String CATALOGS = "/grinder/catalogs";

    public static void register(HttpServer server) {
        server.createContext(CATALOGS, GrinderStandIn::handle);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(CATALOGS.length()).split("/");
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (path.length <= 1 && exchange.getRequestMethod().equals("GET")) {
            List<String> catalogs = new ArrayList<>();
            for (Path type : list(root())) {
                List<String> items = new ArrayList<>();
                for (Path file : list(type)) {
                    items.add(item(type.getFileName().toString(), file.getFileName().toString(), version(file), host));
                }
                catalogs.add("{\"catalogType\":\"" + type.getFileName() + "\",\"items\":[" + String.join(",", items) + "]}");
            }
            send(exchange, HTTP_OK, "application/json", ("{\"catalogs\":[" + String.join(",", catalogs) + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 3 && exchange.getRequestMethod().equals("PUT")) {
            Path file = root().resolve(path[1]).resolve(path[2]);
            Files.createDirectories(file);
            Path temp = Files.createTempFile(file, ".", ".tmp");
            Files.write(temp, exchange.getRequestBody().readAllBytes());
            long version = version(file) + 1;
            Files.move(temp, file.resolve(String.valueOf(version)), StandardCopyOption.ATOMIC_MOVE);
            send(exchange, HTTP_OK, "application/json", item(path[1], path[2], version, host).getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 3 && exchange.getRequestMethod().equals("GET") && version(root().resolve(path[1]).resolve(path[2])) > 0) {
            Path file = root().resolve(path[1]).resolve(path[2]);
            send(exchange, HTTP_OK, "application/octet-stream", Files.readAllBytes(file.resolve(String.valueOf(version(file)))));
        } else {
            send(exchange, HTTP_NOT_FOUND, "text/plain", new byte[0]);
        }
    }

    private static String item(String type, String file, long version, String host) {
        return "{\"catalogType\":\"" + type + "\",\"fileType\":\"" + file.substring(file.lastIndexOf('.') + 1) + "\",\"localVersion\":\""
                + version + "\",\"url\":\"http://" + host + CATALOGS + "/" + type + "/" + file + "\"}";
    }

    /** The newest version of a file, 0 when it has none. */
    private static long version(Path file) throws IOException {
        return list(file).stream().map(v -> v.getFileName().toString()).filter(v -> v.matches("\\d+")).mapToLong(Long::parseLong).max().orElse(0);
    }

    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> paths = Files.list(dir)) {
            return paths.sorted().collect(Collectors.toList());
        }
    }

    private static Path root() {
        return Paths.get(System.getProperty("stubs.store", Paths.get(System.getProperty("java.io.tmpdir"), "clickbox-stubs-store").toString()), "grinder");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
