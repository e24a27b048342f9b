// Stand-in for the servers the app calls, which can't be reached here: the OpenStreetMap tile
// server, the Overpass API and the Nominatim search. It listens on 127.0.0.1 port 80 (stubs/hosts
// points their host names there) and answers from the made-up town in stubs/server/town.json.
// Run by hand from the project root: java -cp target/test-classes:<jackson jars> osmserver.OsmServer
package osmserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class OsmServer {
    private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");
    /**
     * Only [out:json], an optional timeout, a union of bounding-box selectors with at most one key
     * filter and one newer filter, and out statements are accepted. Real Overpass QL accepts far
     * more, and anything else gets 400 here.
     */
    private static final Pattern QUERY = Pattern.compile(
            "\\[out:json\\](?:\\[timeout:\\d+\\])?;\\((.*)\\);((?:out(?: meta)?(?: qt)?;)+)");
    private static final Pattern SELECTOR = Pattern.compile(
            "(node|way|relation)\\((-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+)\\)"
                    + "(?:\\[\"([^\"]+)\"\\])?(?:\\(newer:\"([^\"]+)\"\\))?");

    private static ServerSocket serverSocket;
    private final ObjectMapper mapper = new ObjectMapper();
    /** Elements by type ("node", "way", "relation"), then id. */
    private final Map<String, Map<Long, Map<String, Object>>> elements = new TreeMap<>();

    @SuppressWarnings("unchecked")
    OsmServer(File data) throws IOException {
        Map<String, List<Map<String, Object>>> town = mapper.readValue(data, Map.class);
        for (String type : new String[] {"node", "way", "relation"}) {
            Map<Long, Map<String, Object>> byId = new TreeMap<>();
            for (Map<String, Object> element : town.get(type + "s")) {
                byId.put(((Number) element.get("id")).longValue(), element);
            }
            elements.put(type, byId);
        }
    }

    /**
     * Starts the server on a daemon thread, once per JVM: test sandboxes load this class again,
     * and find the port taken by the first.
     */
    public static synchronized void start() throws IOException {
        if (serverSocket != null) {
            return;
        }
        final OsmServer server = new OsmServer(new File("stubs/server/town.json"));
        try {
            serverSocket = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
        } catch (BindException alreadyServing) {
            return;
        }
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> server.serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "OsmServer");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("serving on 127.0.0.1:80");
        Thread.currentThread().join();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line;
            do {
                line = in.readLine();
            } while (line != null && !line.isEmpty());
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            Object[] reply = parts.length == 3 && parts[0].equals("GET") ? answer(parts[1]) : null;
            OutputStream out = s.getOutputStream();
            if (reply == null) {
                reply = new Object[] {"400 Bad Request", "text/plain", "bad request".getBytes(StandardCharsets.US_ASCII)};
            }
            byte[] body = (byte[]) reply[2];
            out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: " + reply[1] + "\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    /** Status, content type and body for a request target, or null for a bad request. */
    Object[] answer(String target) throws IOException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = new LinkedHashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        Matcher tile = TILE.matcher(path);
        if (tile.matches()) {
            return new Object[] {"200 OK", "image/png", tile(Integer.parseInt(tile.group(1)),
                    Integer.parseInt(tile.group(2)), Integer.parseInt(tile.group(3)))};
        }
        if ((path.equals("/api/interpreter") || path.equals("/cgi/interpreter")) && params.containsKey("data")) {
            Map<String, Object> result = overpass(params.get("data"));
            return result == null ? null : new Object[] {"200 OK", "application/json", mapper.writeValueAsBytes(result)};
        }
        // Unlike Nominatim, only format=json is answered, results have no limit and only the name
        // tag is matched.
        if (path.equals("/search") && params.containsKey("q") && "json".equals(params.get("format"))) {
            return new Object[] {"200 OK", "application/json", mapper.writeValueAsBytes(nominatim(params.get("q")))};
        }
        return new Object[] {"404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.US_ASCII)};
    }

    /** A placeholder tile: a light checkerboard square with a grey border. */
    private static byte[] tile(int zoom, int x, int y) throws IOException {
        // Each tile is the same flat square at any zoom, unlike the rendered map images of the
        // OpenStreetMap tile server.
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 256, 256);
        g.setColor((x + y) % 2 == 0 ? new Color(242, 239, 233) : new Color(226, 236, 220));
        g.fillRect(1, 1, 255, 255);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The answer to an Overpass query in its JSON layout, or null when it can't be read. */
    private Map<String, Object> overpass(String data) {
        Matcher query = QUERY.matcher(data);
        if (!query.matches()) {
            return null;
        }
        Map<String, Map<Long, Map<String, Object>>> found = new TreeMap<>();
        for (String statement : query.group(1).split(";")) {
            Matcher selector = SELECTOR.matcher(statement);
            if (!selector.matches()) {
                return null;
            }
            double[] box = new double[4];
            for (int i = 0; i < 4; i++) {
                box[i] = Double.parseDouble(selector.group(i + 2));
            }
            String type = selector.group(1);
            Instant newer = selector.group(7) == null ? null : Instant.parse(selector.group(7));
            for (Map<String, Object> element : elements.get(type).values()) {
                if ((selector.group(6) == null || tags(element).containsKey(selector.group(6)))
                        && (newer == null || Instant.parse((String) element.get("timestamp")).isAfter(newer))
                        && inBox(type, element, box)) {
                    found.computeIfAbsent(type, t -> new TreeMap<>()).put(((Number) element.get("id")).longValue(), element);
                }
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        // Each out statement prints the whole set again: meta adds the timestamps, qt orders by quadtile.
        for (String output : query.group(2).split(";")) {
            for (String type : new String[] {"node", "way", "relation"}) {
                List<Map<String, Object>> ofType = new ArrayList<>(found.getOrDefault(type, new TreeMap<>()).values());
                if (output.endsWith(" qt")) {
                    ofType.sort(Comparator.comparingLong(element -> quadtile(type, element)));
                }
                for (Map<String, Object> element : ofType) {
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("type", type);
                    e.put("id", element.get("id"));
                    for (String field : new String[] {"lat", "lon", "nodes", "members"}) {
                        if (element.containsKey(field)) {
                            e.put(field, element.get(field));
                        }
                    }
                    if (output.startsWith("out meta")) {
                        e.put("timestamp", element.get("timestamp"));
                    }
                    if (!tags(element).isEmpty()) {
                        e.put("tags", tags(element));
                    }
                    out.add(e);
                }
            }
        }
        Map<String, Object> osm3s = new LinkedHashMap<>();
        osm3s.put("timestamp_osm_base", Instant.now().toString());
        osm3s.put("copyright", "made-up data of the project's server stand-in");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("version", 0.6);
        result.put("generator", "osmserver stand-in");
        result.put("osm3s", osm3s);
        result.put("elements", out);
        return result;
    }

    /** The quadtile index of an element's centre: the bits of its latitude and longitude interleaved. */
    private long quadtile(String type, Map<String, Object> element) {
        double[] b = bounds(type, element);
        long lat = (long) (((b[0] + b[1]) / 2 + 90) / 180 * 65535);
        long lon = (long) (((b[2] + b[3]) / 2 + 180) / 360 * 65535);
        long index = 0;
        for (int i = 15; i >= 0; i--) {
            index = index << 2 | (lat >> i & 1) << 1 | (lon >> i & 1);
        }
        return index;
    }

    /** Nominatim's answer: every element whose name holds the query, ignoring case. */
    private List<Map<String, Object>> nominatim(String text) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, Map<Long, Map<String, Object>>> byType : elements.entrySet()) {
            for (Map<String, Object> element : byType.getValue().values()) {
                String name = tags(element).get("name");
                if (name != null && name.toLowerCase().contains(text.toLowerCase())) {
                    double[] b = bounds(byType.getKey(), element);
                    Map<String, Object> place = new LinkedHashMap<>();
                    place.put("display_name", name);
                    place.put("lat", Double.toString((b[0] + b[1]) / 2));
                    place.put("lon", Double.toString((b[2] + b[3]) / 2));
                    place.put("boundingbox", new String[] {Double.toString(b[0]), Double.toString(b[1]),
                            Double.toString(b[2]), Double.toString(b[3])});
                    out.add(place);
                }
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> tags(Map<String, Object> element) {
        return (Map<String, String>) element.get("tags");
    }

    /** Overpass's test: a node inside the box, a way with a node inside, a relation with a member inside. */
    private boolean inBox(String type, Map<String, Object> element, double[] box) {
        for (double[] p : points(type, element)) {
            if (p[0] >= box[0] && p[0] <= box[2] && p[1] >= box[1] && p[1] <= box[3]) {
                return true;
            }
        }
        return false;
    }

    /** South, north, west and east of an element's points. */
    private double[] bounds(String type, Map<String, Object> element) {
        double[] b = {90, -90, 180, -180};
        for (double[] p : points(type, element)) {
            b[0] = Math.min(b[0], p[0]);
            b[1] = Math.max(b[1], p[0]);
            b[2] = Math.min(b[2], p[1]);
            b[3] = Math.max(b[3], p[1]);
        }
        return b;
    }

    /** The positions an element covers: a node's own, a way's nodes, a relation's members. */
    @SuppressWarnings("unchecked")
    private List<double[]> points(String type, Map<String, Object> element) {
        List<double[]> points = new ArrayList<>();
        if (type.equals("node")) {
            points.add(new double[] {((Number) element.get("lat")).doubleValue(), ((Number) element.get("lon")).doubleValue()});
        } else if (type.equals("way")) {
            for (Number id : (List<Number>) element.get("nodes")) {
                points.addAll(points("node", elements.get("node").get(id.longValue())));
            }
        } else {
            for (Map<String, Object> member : (List<Map<String, Object>>) element.get("members")) {
                Map<String, Object> m = elements.get((String) member.get("type")).get(((Number) member.get("ref")).longValue());
                if (m != null) {
                    points.addAll(points((String) member.get("type"), m));
                }
            }
        }
        return points;
    }
}
