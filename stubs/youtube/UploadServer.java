// Stand-in for the YouTube upload server (the real one can't be reached here): an HTTP server on
// the loopback address that speaks the resumable upload protocol of the client's MediaHttpUploader.
// The metadata POST (uploadType=resumable) gets a new video id and an upload location; each PUT
// chunk (Content-Range) is written into the file <folder>/<id> and answered 308 with the Range held
// so far, until the last, which gets the Video resource as JSON: the new id with the snippet and
// status that were sent. A token is neither needed nor checked.
// Run: java stubs/youtube/UploadServer.java <port> [folder]
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class UploadServer {

    /** Starts on the loopback address; port 0 takes a free one (getAddress().getPort()). */
    public static HttpServer start(int port, final File dir) throws IOException {
        dir.mkdirs();
        // video id -> the metadata JSON sent with the upload's first request
        final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                byte[] body = in.readAllBytes();
                String query = ex.getRequestURI().getRawQuery();
                if ("POST".equals(ex.getRequestMethod()) && query != null && query.contains("uploadType=resumable")) {
                    // Eleven characters like a YouTube video id, but only hex digits, unlike the
                    // real ids.
                    String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
                    sessions.put(id, new String(body, "UTF-8"));
                    // The location is the upload path itself; YouTube's location instead carries
                    // an upload_id query parameter.
                    ex.getResponseHeaders().set("Location",
                            "http://" + ex.getRequestHeaders().getFirst("Host") + "/upload/" + id);
                    reply(ex, 200, null);
                    return;
                }
                String path = ex.getRequestURI().getPath();
                String id = path.substring(path.lastIndexOf('/') + 1);
                String range = ex.getRequestHeaders().getFirst("Content-Range");
                if (!"PUT".equals(ex.getRequestMethod()) || !sessions.containsKey(id) || range == null) {
                    reply(ex, 404, null);
                    return;
                }
                // "bytes first-last/total", "bytes first-last/*" or "bytes */total"
                String[] r = range.substring(range.indexOf(' ') + 1).split("/");
                RandomAccessFile file = new RandomAccessFile(new File(dir, id), "rw");
                long held;
                try {
                    if (!"*".equals(r[0])) {
                        file.seek(Long.parseLong(r[0].substring(0, r[0].indexOf('-'))));
                        file.write(body);
                    }
                    held = file.length();
                } finally {
                    file.close();
                }
                if ("*".equals(r[1]) || held < Long.parseLong(r[1])) {
                    if (held > 0) {
                        ex.getResponseHeaders().set("Range", "bytes=0-" + (held - 1));
                    }
                    reply(ex, 308, null);
                    return;
                }
                String rest = sessions.remove(id).trim().substring(1).trim();
                reply(ex, 200, "{\"kind\":\"youtube#video\",\"id\":\"" + id + "\""
                        + (rest.startsWith("}") ? "" : ",") + rest);
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json == null ? new byte[0] : json.getBytes("UTF-8");
        if (json != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 1 ? args[1] : "yt_uploads");
        HttpServer server = start(Integer.parseInt(args[0]), dir);
        System.out.println("Upload server at http://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort() + "/, files in " + dir.getAbsolutePath());
    }
}
