// Stand-in (stubs/): the remote wallpaper server, for runs and tests of the remote wallpaper.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the remote wallpaper server (https://api.tvwallpaper.example/tv/wallpaper, reached
 * through Https). GET /tv/wallpaper answers the playlist {"wallpapers":[{"url":...}]} of the
 * images it is given, in order; GET /tv/wallpapers/NAME sends that image with its Content-Type,
 * an exact Content-Length (the app refuses a body that differs) and a strong ETag from its
 * SHA-256, or 304 Not Modified when the request's If-None-Match names that ETag.
 *
 * Start alone: java -cp target/test-classes stubs.WallpaperServer image.jpg... [proxyPort]
 */
public final class WallpaperServer implements HttpHandler {
    public final List<File> images;

    public WallpaperServer(List<File> images) {
        this.images = images;
    }

    public String playlist() {
        StringBuilder json = new StringBuilder("{\"wallpapers\":[");
        for (File image : images) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"url\":\"https://api.tvwallpaper.example/tv/wallpapers/").append(image.getName()).append("\"}");
        }
        return json.append("]}").toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body = null;
            String type = "application/json";
            if (path.equals("/tv/wallpaper")) body = playlist().getBytes(StandardCharsets.UTF_8);
            for (File image : images) {
                if (!path.equals("/tv/wallpapers/" + image.getName())) continue;
                body = Files.readAllBytes(image.toPath());
                String name = image.getName().toLowerCase();
                type = name.endsWith(".png") ? "image/png" : name.endsWith(".webp") ? "image/webp" : "image/jpeg";
                String etag = '"' + UpdateServer.sha256(body) + '"';
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Https.send(exchange, type, body);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        List<File> images = new ArrayList<>();
        int port = 0;
        for (String arg : args) {
            if (arg.matches("\\d+")) port = Integer.parseInt(arg);
            else images.add(new File(arg));
        }
        WallpaperServer server = new WallpaperServer(images);
        Https https = new Https(port).route("/tv/wallpaper", server);
        System.out.println("wallpaper server: https proxy 127.0.0.1:" + https.proxy.getLocalPort());
        System.out.println(server.playlist());
    }
}
