/*
 * Stand-in for the radio station and the iTunes Search API, which can't be had here. /stream sends
 * filler audio with ICY metadata: the titles given, in turn. /search answers from
 * stubs/itunes-catalogue.txt; /art/<entry>/<w>x<h>bb.jpg is a PNG in the entry's colour.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer {
    private static final int BITRATE = 128;
    private static final int METAINT = 4000;
    private static final int TITLE_MS = 5000;

    public final String url;
    private final HttpServer server;
    private final String[] titles;
    private final List<String[]> catalogue = new ArrayList<>();

    public StandInServer(int port, String... titles) throws IOException {
        this.titles = titles;
        for (String line : Files.readAllLines(Paths.get("stubs/itunes-catalogue.txt")))
            catalogue.add(line.split("\t"));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/search", this::search);
        server.createContext("/art/", this::art);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("icy-metaint", "" + METAINT);
        exchange.getResponseHeaders().add("icy-br", "" + BITRATE);
        exchange.sendResponseHeaders(200, 0);
        long start = System.currentTimeMillis();
        String sent = null;
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                // The audio between metadata blocks is all zero bytes, whereas a real station
                // sends encoded audio there.
                out.write(new byte[METAINT]);
                String title = titles.length == 0 ? "" : "StreamTitle='"
                        + titles[(int) ((System.currentTimeMillis() - start) / TITLE_MS % titles.length)] + "';";
                byte[] text = title.equals(sent) ? new byte[0] : title.getBytes("UTF-8");
                sent = title;
                byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                block[0] = (byte) (block.length / 16);
                System.arraycopy(text, 0, block, 1, text.length);
                out.write(block);
                out.flush();
                Thread.sleep(METAINT * 8L / BITRATE);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        String term = query.get("term").toLowerCase();
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        List<String> results = new ArrayList<>();
        for (int i = 0; i < catalogue.size() && results.size() < limit; i++) {
            String[] entry = catalogue.get(i);
            // Matching is a substring test of the term against the catalogue entry. Each result
            // carries only artworkUrl100, unlike the iTunes Search API, whose results also include
            // fields such as artistName and trackName.
            if (entry[0].equals(query.get("entity")) && term.contains(entry[1].toLowerCase())
                    && (entry[0].equals("album") || term.contains(entry[2].toLowerCase())))
                results.add("{\"artworkUrl100\":\"" + url + "/art/" + i + "/100x100bb.jpg\"}");
        }
        respond(exchange, ("{\"resultCount\":" + results.size() + ",\"results\":["
                + String.join(",", results) + "]}").getBytes("UTF-8"));
    }

    private void art(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String[] size = path[3].replace("bb.jpg", "").split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(),
                Integer.parseInt(catalogue.get(Integer.parseInt(path[2]))[3], 16));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is written as PNG even though the path ends in .jpg, whereas iTunes artwork
        // URLs serve JPEG.
        ImageIO.write(image, "png", png);
        respond(exchange, png.toByteArray());
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
