package ibc.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the online tile servers of the map's base layers, which can't be reached here: OpenStreetMap
 * Mapnik (https://{a,b,c}.tile.openstreetmap.org/{z}/{x}/{y}.png), tiles.example (/itrip/256/{z}/{x}/{y}.jpg)
 * and ESRI World Imagery (https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x},
 * JPEG). HTTPS on 127.0.0.1:443 (stubs/servers/hosts points those names here) with stubs/servers/stand-in.p12.
 * Each tile is drawn plain: one colour per host with a darker border; no map is rendered. Served requests are
 * recorded as "host/path".
 */
public final class TileServer {

    private static final Pattern OSM = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern ITRIP = Pattern.compile("/itrip/256/(\\d+)/(\\d+)/(\\d+)\\.jpg");
    private static final Pattern ESRI = Pattern.compile("/ArcGIS/rest/services/World_Imagery/MapServer/tile/(\\d+)/(\\d+)/(\\d+)");

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;

    private TileServer(String address) throws Exception {
        server = StandInHttps.start(address, this::handle);
    }

    public static TileServer start() throws Exception {
        return new TileServer("127.0.0.1");
    }

    public void stop() {
        StandInHttps.stop(server);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Matcher m;
        Color color;
        String format = "jpg";
        boolean yFirst = false;
        if (host.endsWith("tile.openstreetmap.org") && (m = OSM.matcher(path)).matches()) {
            color = new Color(0xCEE7C6);
            format = "png";
        } else if (host.equals("tiles.example") && (m = ITRIP.matcher(path)).matches()) {
            color = new Color(0xF0D8A8);
        } else if (host.equals("server.arcgisonline.com") && (m = ESRI.matcher(path)).matches()) {
            color = new Color(0x3C5A46);
            yFirst = true;
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int z = Integer.parseInt(m.group(1));
        long x = Long.parseLong(m.group(yFirst ? 3 : 2)), y = Long.parseLong(m.group(yFirst ? 2 : 3));
        if (z > 22 || x >= 1L << z || y >= 1L << z) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        requests.add(host + path);
        BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tile.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 256, 256);
        g.setColor(color.darker());
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ImageIO.write(tile, format, body);
        exchange.getResponseHeaders().set("Content-Type", format.equals("png") ? "image/png" : "image/jpeg");
        // No Cache-Control or Expires header is set here, unlike the public tile servers, which
        // send caching headers with each tile.
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }

    /** Runs the stand-in beside the app until stopped; an argument binds another address than 127.0.0.1. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        new TileServer(args.length > 0 ? args[0] : "127.0.0.1");
        System.out.println("tile stand-in on https://" + (args.length > 0 ? args[0] : "127.0.0.1") + ":443");
    }
}
