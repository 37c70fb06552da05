/*
 * Stand-in for the app's mask server, which can't be had: a small HTTP server on loopback that keeps
 * what it is sent in memory.
 *   POST upload       multipart "userfile": stores the photo under a new id, answers UploadRes JSON
 *   POST createMask   multipart "userId", "settings", "purpose": makes the mask of the stored photo,
 *                     the person (pixels whose colour lies far from the photo's border colour) opaque
 *                     #C08080, the rest opaque black; answers CreateMaskRes JSON
 *   POST removeMask   multipart "userId": forgets the photo and mask of that id
 *   GET  images/<userId>/mask.png
 * Run: java stubs/MaskServer.java [port]   (8411 by default; 0 takes a free port; prints the port)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class MaskServer {
    record Part(String type, byte[] data) {}

    static final Map<String, Part> photos = new ConcurrentHashMap<>();
    static final Map<String, byte[]> masks = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8411;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", e -> answer(e, 200, json(upload(parts(e)))));
        server.createContext("/createMask", e -> answer(e, 200, json(createMask(parts(e)))));
        server.createContext("/removeMask", e -> answer(e, 200, json(removeMask(parts(e)))));
        server.createContext("/images/", e -> {
            Matcher m = Pattern.compile("/images/([^/]+)/mask\\.png").matcher(e.getRequestURI().getPath());
            byte[] mask = m.matches() ? masks.get(m.group(1)) : null;
            answer(e, mask == null ? 404 : 200, mask == null ? new byte[0] : mask);
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static Map<String, Object> upload(Map<String, Part> parts) throws IOException {
        Part file = parts.get("userfile");
        if (file == null || ImageIO.read(new ByteArrayInputStream(file.data())) == null) {
            return Map.of("success", false, "errorMessage", "userfile is not an image");
        }
        String id = UUID.randomUUID().toString();
        photos.put(id, file);
        return Map.of("success", true, "userId", id, "contentType", file.type());
    }

    static Map<String, Object> createMask(Map<String, Part> parts) throws IOException {
        String id = text(parts, "userId");
        Part photo = photos.get(id);
        if (photo == null) return Map.of("success", false, "errorMessage", "unknown userId " + id);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo.data()));
        int width = image.getWidth(), height = image.getHeight();
        int[] border = new int[3];
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    int rgb = image.getRGB(x, y);
                    for (int c = 0; c < 3; c++) border[c] += rgb >> (8 * c) & 0xFF;
                    count++;
                }
            }
        }
        BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y), distance = 0;
                for (int c = 0; c < 3; c++) distance += Math.abs((rgb >> (8 * c) & 0xFF) - border[c] / count);
                mask.setRGB(x, y, distance > 96 ? 0xFFC08080 : 0xFF000000);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", png);
        boolean cached = masks.put(id, png.toByteArray()) != null;
        return Map.of("success", true, "sourceCached", cached);
    }

    static Map<String, Object> removeMask(Map<String, Part> parts) {
        String id = text(parts, "userId");
        masks.remove(id);
        if (photos.remove(id) == null) return Map.of("success", false, "errorMessage", "unknown userId " + id);
        return Map.of("success", true);
    }

    static String text(Map<String, Part> parts, String name) {
        Part part = parts.get(name);
        return part == null ? "" : new String(part.data(), StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body, by name. */
    static Map<String, Part> parts(HttpExchange exchange) throws IOException {
        Map<String, Part> parts = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        int at = type.indexOf("boundary=");
        if (at < 0) return parts;
        String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + type.substring(at + 9);
        for (int start = all.indexOf(delimiter), end; start >= 0; start = end) {
            end = all.indexOf(delimiter, start + delimiter.length());
            int split = all.indexOf("\r\n\r\n", start);
            if (end < 0 || split < 0) break;
            String head = all.substring(start, split);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher partType = Pattern.compile("Content-Type: *([^\r\n;]+)", Pattern.CASE_INSENSITIVE).matcher(head);
            if (name.find()) {
                byte[] data = all.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name.group(1), new Part(partType.find() ? partType.group(1) : "", data));
            }
        }
        return parts;
    }

    static byte[] json(Map<String, Object> reply) {
        StringBuilder json = new StringBuilder();
        reply.forEach((key, value) -> json.append(json.length() == 0 ? "{" : ",").append('"').append(key)
                .append("\":").append(value instanceof String ? "\"" + value + "\"" : value));
        return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
