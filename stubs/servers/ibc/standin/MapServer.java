package ibc.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


/**
 * Stands in for the app's map server, which can't be reached here. https://maps.example answers the folder
 * listings list-maps.php (the .map files), list-zips.php (the .zip tile packages) and list-folder.php (files and
 * subfolders), the folder given as query f, as {"files":[{"name","type","modified","size"}]} (type 0 a file, 1 a
 * folder; modified in epoch milliseconds; size in bytes; values as strings); a folder it does not have lists no files.
 * https://agroformap.example/maps/<folder>/<file> sends the file's bytes (404 when missing, or when the path has an
 * encoded slash, %2F, as a web server refuses it by default).
 * The files are those of the folder given to it: each of its subfolders is a server folder.
 * HTTPS on 127.0.0.2:443 (stubs/servers/hosts points maps.example and agroformap.example here) with
 * stubs/servers/stand-in.p12. Served requests are recorded as "host/path?query".
 */
public final class MapServer {

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final File root;
    private final HttpsServer server;

    public MapServer(File root) throws Exception {
        this(root, "127.0.0.2");
    }

    public MapServer(File root, String address) throws Exception {
        this.root = root.getCanonicalFile();
        server = StandInHttps.start(address, this::handle);
    }

    public void stop() {
        StandInHttps.stop(server);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(host + path + (query == null ? "" : "?" + query));
        if (host.equals("maps.example") && path.matches("/list-(maps|zips|folder)\\.php")) {
            String folder = "";
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("f=")) {
                    folder = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
                }
            }
            String kind = path.substring(6, path.indexOf('.'));
            send(exchange, 200, "application/json", listing(inside(folder), kind).getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("agroformap.example") && path.startsWith("/maps/")
                && !exchange.getRequestURI().getRawPath().toUpperCase().contains("%2F")) {
            File file = inside(path.substring(6));
            if (file != null && file.isFile()) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, null, null);
            }
        } else {
            send(exchange, 404, null, null);
        }
    }

    /** The file or folder under the root that a request names, or null outside it. */
    private File inside(String relative) throws IOException {
        File file = new File(root, relative).getCanonicalFile();
        return file.toPath().startsWith(root.toPath()) ? file : null;
    }

    private static String listing(File dir, String kind) {
        File[] files = dir == null ? null : dir.listFiles();
        StringBuilder json = new StringBuilder("{\"files\":[");
        if (files != null) {
            Arrays.sort(files);
            String sep = "";
            for (File f : files) {
                boolean folder = f.isDirectory();
                if (kind.equals("maps") && (folder || !f.getName().endsWith(".map"))
                        || kind.equals("zips") && (folder || !f.getName().endsWith(".zip"))) {
                    continue;
                }
                json.append(sep).append("{\"name\":\"").append(f.getName().replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\",\"type\":\"").append(folder ? 1 : 0)
                        .append("\",\"modified\":\"").append(f.lastModified())
                        .append("\",\"size\":\"").append(folder ? 0 : f.length()).append("\"}");
                sep = ",";
            }
        }
        return json.append("]}").toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** Runs the stand-in beside the app until stopped: MapServer FOLDER [ADDRESS], the address 127.0.0.2 unless given. */
    public static void main(String[] args) throws Exception {
        String address = args.length > 1 ? args[1] : "127.0.0.2";
        new MapServer(new File(args[0]), address);
        System.out.println("map server stand-in on https://" + address + ":443, files of " + args[0]);
    }
}
