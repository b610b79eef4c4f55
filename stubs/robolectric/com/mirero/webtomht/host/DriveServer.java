/*
 * Stand-in for Google Drive, which can't be had here: a small HTTP server on this machine that does
 * the real work for the Drive v3 calls the app makes (list the files page by page, create a folder
 * or a file from its metadata, and take a file's content through the resumable media upload),
 * keeping the folders and files as real ones under a folder. Requests without the stand-in's access token are
 * refused. A file's id is the hex form of its path under the folder; the folder itself is "root".
 */
package com.mirero.webtomht.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    /** The access token that the sign-in stand-in hands out. */
    public static final String TOKEN = "drive-stand-in-token";
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static DriveServer sRunning;

    private final File mRoot;
    private final HttpServer mServer;

    private DriveServer(File root) throws IOException {
        mRoot = root;
        root.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        mServer.start();
    }

    /** Serves the folder, in place of a server that runs already. */
    public static DriveServer start(File root) throws IOException {
        stop();
        sRunning = new DriveServer(root);
        return sRunning;
    }

    public static void stop() {
        if (sRunning != null) {
            sRunning.mServer.stop(0);
            sRunning = null;
        }
    }

    /** The running server, or null. */
    public static DriveServer running() {
        return sRunning;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("GET") && path.equals("/drive/v3/files")) {
            // Pages of at most pageSize files (100 unless asked), by name; a page's token is the
            // index of its first file. Nothing here is in the trash, so "trashed = false" holds
            // for every file.
            JsonArray all = new JsonArray();
            list(mRoot, all);
            String query = exchange.getRequestURI().getQuery();
            int size = Integer.parseInt(param(query, "pageSize", "100"));
            int start = Integer.parseInt(param(query, "pageToken", "0"));
            JsonArray files = new JsonArray();
            for (int i = start; i < Math.min(start + size, all.size()); i++) {
                files.add(all.get(i));
            }
            JsonObject answer = new JsonObject();
            if (start + size < all.size()) {
                answer.addProperty("nextPageToken", String.valueOf(start + size));
            }
            answer.add("files", files);
            send(exchange, 200, answer.toString());
        } else if (method.equals("POST") && path.equals("/drive/v3/files")) {
            create(exchange);
        } else if (method.equals("POST") && path.startsWith("/upload/drive/v3/files/")) {
            // The start of a resumable upload: the content comes next, to the given location.
            exchange.getResponseHeaders().add("Location", url() + path + "?uploadType=resumable&upload_id=1");
            send(exchange, 200, "");
        } else if (method.equals("PUT") && path.startsWith("/upload/drive/v3/files/")) {
            File file = fileOf(path.substring("/upload/drive/v3/files/".length()));
            Files.write(file.toPath(), exchange.getRequestBody().readAllBytes());
            send(exchange, 200, describe(file).toString());
        } else {
            send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
        }
    }

    /** Makes the folder or empty file that the metadata names, under its first parent. */
    private void create(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        JsonObject metadata = JsonParser.parseString(new String(body.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        File parent = fileOf(metadata.has("parents") ? metadata.getAsJsonArray("parents").get(0).getAsString() : "root");
        String name = metadata.get("name").getAsString();
        File file = new File(parent, name);
        for (int n = 1; file.exists(); n++) {
            file = new File(parent, name + " (" + n + ")");
        }
        boolean folder = metadata.has("mimeType") && FOLDER_TYPE.equals(metadata.get("mimeType").getAsString());
        if (!parent.isDirectory() || !(folder ? file.mkdir() : file.createNewFile())) {
            send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Parent not found\"}}");
            return;
        }
        send(exchange, 200, describe(file).toString());
    }

    private void list(File folder, JsonArray files) {
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                files.add(describe(child));
                list(child, files);
            }
        }
    }

    private static String param(String query, String name, String fallback) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return fallback;
    }

    private JsonObject describe(File file) {
        JsonObject json = new JsonObject();
        json.addProperty("id", idOf(file));
        json.addProperty("name", file.getName());
        json.addProperty("mimeType", file.isDirectory() ? FOLDER_TYPE : "message/rfc822");
        JsonArray parents = new JsonArray();
        parents.add(idOf(file.getParentFile()));
        json.add("parents", parents);
        return json;
    }

    private String idOf(File file) {
        String path = mRoot.toPath().relativize(file.toPath()).toString();
        return path.isEmpty() ? "root" : HexFormat.of().formatHex(path.getBytes(StandardCharsets.UTF_8));
    }

    private File fileOf(String id) {
        return id.equals("root") ? mRoot : new File(mRoot, new String(HexFormat.of().parseHex(id), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
