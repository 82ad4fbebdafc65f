/*
 * Serves videos and accepts uploads over local HTTP, with route() choosing a handler by path. A
 * GET under /file/ returns the user's phone or pad file; a Range header of the form
 * bytes=first-last gets 206 with Content-Range, or 416 when first passes the end. Uploads take
 * three calls that share the videos map. uploadvalidate checks signature, time and user and
 * registers a new id; checkupload stores the MD5 and answers how many bytes are on disk.
 * resumereceive writes the body at the given range and answers 1 only when size and MD5 match,
 * else 0; an id that was never validated gets -3.
 */
package com.quasator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the two servers the SDK talks to and that can't be had here: the video file host
 * (/file/...) and the video platform's upload API (/api/..., /servlet/...). It knows one account.
 * Clients reach it through the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=port),
 * so it answers by path whatever host a request names. Uploaded videos are stored where the file
 * host serves them from. Requests are handled one at a time, in the order they come.
 */
public final class VideoPlatformServer {

    private static final Pattern FILE_PATH = Pattern.compile("/file/([^/]+)/([^/]+)\\.mp4");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

    private final HttpServer server;
    private final File folder;
    private final String userId;
    private final String apiKey;
    private final Map<String, Video> videos = new ConcurrentHashMap<String, Video>();

    /** A video whose upload was validated. */
    private static final class Video {
        String fileName;
        long fileSize;
        String md5;
    }

    public VideoPlatformServer(int port, File folder, String userId, String apiKey) throws IOException {
        this.folder = folder;
        this.userId = userId;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (IOException e) {
                // A client that closes early is no error.
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        VideoPlatformServer server = new VideoPlatformServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("Listening on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Where the file host keeps a user's video, and where an upload of it is written. */
    public File videoFile(String user, String videoId, boolean pad) {
        return new File(new File(folder, user), videoId + (pad ? ".pad.mp4" : ".mp4"));
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Matcher file = FILE_PATH.matcher(path);
        if (file.matches()) {
            serveFile(exchange, videoFile(file.group(1), file.group(2), "pad".equals(query.get("shdtype"))));
        } else if (path.equals("/api/system/localtime")) {
            send(exchange, 200, "{\"system\":{\"time\":" + System.currentTimeMillis() / 1000 + "}}");
        } else if (path.equals("/api/uploadvalidate")) {
            send(exchange, 200, validate(exchange.getRequestURI().getRawQuery(), query));
        } else if (path.equals("/servlet/checkupload")) {
            send(exchange, 200, checkUpload(parse(readAll(exchange.getRequestBody()))));
        } else if (path.equals("/servlet/resumereceive")) {
            send(exchange, 200, receive(query.get("ccvid"), Long.parseLong(query.get("range")), exchange.getRequestBody()));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long first = 0;
        long last = file.length() - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            first = Long.parseLong(m.group(1));
            last = Math.min(Long.parseLong(m.group(2)), last);
            if (first > last) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + file.length());
            exchange.sendResponseHeaders(206, last - first + 1);
        } else {
            exchange.sendResponseHeaders(200, file.length());
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(first);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            for (long left = last - first + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    /**
     * Checks the signed query: the part before &time= signed with the account's key as salt, at a
     * time in seconds within ten minutes of now.
     */
    private String validate(String rawQuery, Map<String, String> query) {
        int signed = rawQuery.indexOf("&time=");
        if (signed < 0 || query.get("hash") == null) {
            return "<error>missing signature</error>";
        }
        String expected = md5(rawQuery.substring(0, signed) + "&time=" + query.get("time") + "&salt=" + apiKey);
        if (!expected.equalsIgnoreCase(query.get("hash"))) {
            return "<error>hash error</error>";
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(query.get("time"))) > 600) {
            return "<error>time error</error>";
        }
        if (!userId.equals(query.get("userid"))) {
            return "<error>user not found</error>";
        }
        Video video = new Video();
        video.fileName = query.get("filename");
        video.fileSize = Long.parseLong(query.get("filesize"));
        String videoId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        videos.put(videoId, video);
        return "<video><videoid>" + videoId + "</videoid>"
                + "<createtime>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "</createtime>"
                + "<servicetype>1</servicetype><priority>1</priority><encodetype>1</encodetype>"
                + "<server>http://127.0.0.1:" + getPort() + "/</server></video>";
    }

    private String checkUpload(Map<String, String> form) {
        Video video = videos.get(String.valueOf(form.get("ccvid")));
        if (video == null || !userId.equals(form.get("uid"))) {
            return "-3";
        }
        video.md5 = form.get("md5");
        return String.valueOf(videoFile(userId, form.get("ccvid"), false).length());
    }

    private String receive(String videoId, long range, InputStream body) throws IOException {
        Video video = videos.get(String.valueOf(videoId));
        if (video == null) {
            return "-3";
        }
        File file = videoFile(userId, videoId, false);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.seek(range);
            byte[] buffer = new byte[8192];
            for (int n; (n = body.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        boolean whole = file.length() == video.fileSize && md5(file).equalsIgnoreCase(String.valueOf(video.md5));
        return whole ? "1" : "0";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                values.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        return hex(digest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String md5(File file) throws IOException {
        MessageDigest digest = digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
        }
        return hex(digest.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
