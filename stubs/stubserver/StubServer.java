// Stands in for the app's server (image upload, mask creation and mask images) and its in-house
// app list. JDK only; runs inside tests via start(...) or alone with
// java stubs/stubserver/StubServer.java <port> <apps.json>
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public final class StubServer {

    /** RGB distance from the border colour above which a pixel belongs to the mask. */
    static final double MASK_THRESHOLD = 60;
    static final int MASK_COLOR = 0xFFC08080;

    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*(.*)$");

    private final HttpServer server;
    private final Path appsJson;
    private final Path uploads;
    private final AtomicInteger lastId = new AtomicInteger();

    static final class Part {
        final String contentType;
        final byte[] body;

        Part(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    private StubServer(int port, Path appsJson) throws IOException {
        this.appsJson = appsJson;
        uploads = Files.createTempDirectory("stubserver");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Port 0 picks any free port; see port(). */
    public static StubServer start(int port, Path appsJson) throws IOException {
        return new StubServer(port, appsJson);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops serving and deletes the stored uploads and masks. */
    public void stop() {
        server.stop(0);
        try (Stream<Path> files = Files.walk(uploads)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("StubServer on http://localhost:" + server.port() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.matches("/inhouse/topapps[1-5]")) {
            send(exchange, 200, "application/json", Files.readAllBytes(appsJson));
        } else if (path.matches("/images/[^/]+/mask\\.png")) {
            Path mask = uploads.resolve(path.split("/")[2]).resolve("mask.png");
            if (Files.exists(mask)) send(exchange, 200, "image/png", Files.readAllBytes(mask));
            else notFound(exchange);
        } else if (path.equals("/api/upload")) {
            Part file = parts(exchange).get("userfile");
            if (file == null) {
                json(exchange, "{\"success\":false,\"userId\":null,\"contentType\":\"\",\"errorMessage\":\"no userfile\"}");
                return;
            }
            String id = String.valueOf(lastId.incrementAndGet());
            Files.write(Files.createDirectories(uploads.resolve(id)).resolve("upload"), file.body);
            json(exchange, "{\"success\":true,\"userId\":\"" + id + "\",\"contentType\":\""
                    + file.contentType + "\",\"errorMessage\":\"\"}");
        } else if (path.equals("/api/createMask")) {
            Path upload = uploads.resolve(text(parts(exchange), "userId")).resolve("upload");
            if (!Files.exists(upload)) {
                notFound(exchange);
                return;
            }
            ImageIO.write(mask(ImageIO.read(upload.toFile())), "png", upload.resolveSibling("mask.png").toFile());
            json(exchange, "{\"success\":true,\"sourceCached\":true,\"errorMessage\":\"\"}");
        } else if (path.equals("/api/removeMask")) {
            Path dir = uploads.resolve(text(parts(exchange), "userId"));
            Files.deleteIfExists(dir.resolve("mask.png"));
            Files.deleteIfExists(dir.resolve("upload"));
            Files.deleteIfExists(dir);
            json(exchange, "{\"success\":true,\"sourceCached\":false,\"errorMessage\":\"\"}");
        } else {
            notFound(exchange);
        }
    }

    /** Opaque MASK_COLOR where a pixel differs from the mean border colour, transparent elsewhere. */
    static BufferedImage mask(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        long red = 0, green = 0, blue = 0, count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    int rgb = image.getRGB(x, y);
                    red += rgb >> 16 & 0xFF;
                    green += rgb >> 8 & 0xFF;
                    blue += rgb & 0xFF;
                    count++;
                }
            }
        }
        double borderRed = (double) red / count, borderGreen = (double) green / count, borderBlue = (double) blue / count;
        BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                double distance = Math.sqrt(Math.pow((rgb >> 16 & 0xFF) - borderRed, 2)
                        + Math.pow((rgb >> 8 & 0xFF) - borderGreen, 2) + Math.pow((rgb & 0xFF) - borderBlue, 2));
                mask.setRGB(x, y, distance > MASK_THRESHOLD ? MASK_COLOR : 0x00000000);
            }
        }
        return mask;
    }

    /** Splits a multipart/form-data request body into its parts, by part name. */
    static Map<String, Part> parts(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so part bodies convert back to the same bytes
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            Matcher name = PART_NAME.matcher(headers);
            Matcher contentType = PART_TYPE.matcher(headers);
            if (!name.find()) continue;
            // Each part body ends with the CRLF that precedes the next boundary
            byte[] bytes = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(name.group(1), new Part(contentType.find() ? contentType.group(1).trim() : "", bytes));
        }
        return parts;
    }

    private static String text(Map<String, Part> parts, String name) {
        return new String(parts.get(name).body, StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
