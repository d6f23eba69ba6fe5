/*
 * Stand-in for the Google Drive v3 server, here because Google Drive can't be had. A small HTTP
 * server on this machine's loopback that keeps files in memory and answers the calls the Drive
 * client makes: list by name and space, resumable create and update, and download. The app reaches
 * it through the DRIVE_SERVICE_URL setting (network.Utils).
 */
package com.google.api.services.drive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer {
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOADS = "/upload/drive/v3/files";

    private final HttpServer server;
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final AtomicLong clock = new AtomicLong();
    private final Gson gson = new Gson();

    private static class StoredFile {
        String id;
        String name;
        String mimeType;
        List<String> parents = new ArrayList<>();
        byte[] content = new byte[0];
        long modifiedTime;
    }

    private static class Upload {
        String fileId;
        JsonObject metadata;
    }

    private LocalDriveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /**
     * Starts a server on the given port of the loopback address (0 picks a free one).
     */
    public static LocalDriveServer start(int port) throws IOException {
        LocalDriveServer localDriveServer = new LocalDriveServer(port);
        localDriveServer.server.start();
        return localDriveServer;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The root URL to give the Drive client.
     */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /**
     * The content of the file with the given name in the given space, or null.
     */
    public synchronized byte[] getContent(String space, String name) {
        for (StoredFile file : files.values()) {
            if (file.name.equals(name) && file.parents.contains(space)) {
                return file.content;
            }
        }
        return null;
    }

    /**
     * Requests are served without reading the Authorization header, so any token or none is
     * accepted, where Drive requires a valid OAuth token.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());

        // Only listing, metadata get, download and resumable uploads are answered; any other call,
        // such as DELETE or a PATCH of metadata alone, gets 404 here, where Drive serves it.
        if (path.equals(FILES) && method.equals("GET")) {
            list(exchange, query);
        } else if (path.startsWith(FILES + "/") && method.equals("GET")) {
            StoredFile file = files.get(path.substring(FILES.length() + 1));
            if (file == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else if ("media".equals(query.get("alt"))) {
                send(exchange, 200, file.mimeType, file.content);
            } else {
                sendJson(exchange, toJson(file));
            }
        } else if (path.startsWith(UPLOADS) && query.containsKey("upload_id")) {
            finishUpload(exchange, query.get("upload_id"), body);
        } else if (path.startsWith(UPLOADS) && "resumable".equals(query.get("uploadType"))) {
            Upload upload = new Upload();
            upload.fileId = path.length() > UPLOADS.length() ? path.substring(UPLOADS.length() + 1) : null;
            if (upload.fileId != null && !files.containsKey(upload.fileId)) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            upload.metadata = body.length == 0 ? new JsonObject()
                    : gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            String uploadId = Long.toString(ids.incrementAndGet());
            uploads.put(uploadId, upload);
            exchange.getResponseHeaders().set("Location", getUrl() + path.substring(1)
                    + "?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, "application/json", new byte[0]);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        // spaces is matched against the parents as one exact string, so a comma-separated list of
        // spaces, which Drive accepts, matches nothing here.
        String space = query.get("spaces");
        String name = null;
        String q = query.get("q");
        // Only a query of the exact form name = '...' is read, with no unescaping; any other q is
        // ignored and everything is listed, where Drive applies the query or rejects it.
        if (q != null && q.startsWith("name = '") && q.endsWith("'")) {
            name = q.substring("name = '".length(), q.length() - 1);
        }
        List<StoredFile> found = new ArrayList<>();
        for (StoredFile file : files.values()) {
            if ((space == null || file.parents.contains(space)) && (name == null || file.name.equals(name))) {
                found.add(file);
            }
        }
        // Newest first, as the app asks with "modifiedTime desc".
        found.sort((a, b) -> Long.compare(b.modifiedTime, a.modifiedTime));
        JsonArray array = new JsonArray();
        for (StoredFile file : found) {
            array.add(toJson(file));
        }
        // The whole list goes in one response with no nextPageToken, and pageSize is not read,
        // unlike Drive's paged listing.
        JsonObject result = new JsonObject();
        result.add("files", array);
        sendJson(exchange, result);
    }

    private void finishUpload(HttpExchange exchange, String uploadId, byte[] body) throws IOException {
        Upload upload = uploads.remove(uploadId);
        if (upload == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        StoredFile file;
        if (upload.fileId == null) {
            file = new StoredFile();
            file.id = "file" + ids.incrementAndGet();
            file.name = upload.metadata.has("name") ? upload.metadata.get("name").getAsString() : "Untitled";
            file.mimeType = upload.metadata.has("mimeType") ? upload.metadata.get("mimeType").getAsString()
                    : "application/octet-stream";
            if (upload.metadata.has("parents")) {
                for (int i = 0; i < upload.metadata.getAsJsonArray("parents").size(); i++) {
                    file.parents.add(upload.metadata.getAsJsonArray("parents").get(i).getAsString());
                }
            }
            files.put(file.id, file);
        } else {
            // An update keeps the stored name, type and parents; metadata sent with it is ignored
            // here, where Drive applies it to the file.
            file = files.get(upload.fileId);
        }
        file.content = body;
        file.modifiedTime = Math.max(System.currentTimeMillis(), clock.get() + 1);
        clock.set(file.modifiedTime);
        sendJson(exchange, toJson(file));
    }

    /**
     * Every field is returned whatever the fields parameter asks for, whereas Drive returns only
     * the fields requested.
     */
    private JsonObject toJson(StoredFile file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        json.addProperty("mimeType", file.mimeType);
        json.addProperty("modifiedTime", format.format(new Date(file.modifiedTime)));
        json.addProperty("size", Long.toString(file.content.length));
        JsonArray parents = new JsonArray();
        for (String parent : file.parents) {
            parents.add(parent);
        }
        json.add("parents", parents);
        return json;
    }

    private void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }
}
