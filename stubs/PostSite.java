/*
 * Stand-in for the post site, which can't be had here: an HTTP server on 127.0.0.1 at a free port.
 * GET /p/NAME/ is a post page whose window._sharedData describes the files in folder NAME under
 * its root (several files make a multi-item post; .mp4 files are videos, with video_url); any
 * other path serves the file at that path under the root, with its length; anything else is 404.
 */
package video.pictur.instasavefamous;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostSite {
    private final File root;
    private final HttpServer server;

    public PostSite(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        File file = new File(root, path);
        File post = new File(root, path.replaceFirst("^p/", ""));
        byte[] body;
        String type = "text/html";
        try {
            if (path.startsWith("p/") && post.isDirectory()) {
                body = ("<html><head><script type=\"text/javascript\">window._sharedData = "
                        + sharedData(post) + ";</script></head><body></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                if (!path.endsWith(".html")) {
                    type = "application/octet-stream";
                }
            } else {
                body = null;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** entry_data.PostPage[0].graphql.shortcode_media, for each file of the folder. */
    private String sharedData(File folder) throws JSONException {
        String[] names = folder.list();
        Arrays.sort(names);
        JSONArray edges = new JSONArray();
        for (String name : names) {
            String url = url(folder.getName() + "/" + name);
            boolean video = name.endsWith(".mp4");
            JSONObject node = new JSONObject()
                    // a video's display_url is its preview image, which this site does not have
                    .put("display_url", video ? url.replace(".mp4", ".jpg") : url)
                    .put("is_video", video);
            if (video) {
                node.put("video_url", url);
            }
            edges.put(new JSONObject().put("node", node));
        }
        JSONObject media = new JSONObject(edges.getJSONObject(0).getJSONObject("node").toString());
        if (names.length > 1) {
            media.put("edge_sidecar_to_children", new JSONObject().put("edges", edges));
        }
        JSONObject graphql = new JSONObject().put("shortcode_media", media);
        return new JSONObject().put("entry_data", new JSONObject().put("PostPage",
                new JSONArray().put(new JSONObject().put("graphql", graphql)))).toString();
    }
}
