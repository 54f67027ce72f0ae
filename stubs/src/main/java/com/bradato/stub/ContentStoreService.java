/*
 * STAND-IN, part of the platform stand-in (see PlatformServer): a content store, in memory,
 * answering the plain HTTP "?cmd=" calls of the SDK's content store client.
 */
package com.bradato.stub;

import com.bradato.util.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A content store keyed by id: <code>?cmd=store&amp;id=</code> (POST of the bytes, answered
 * "ok"), <code>retrieve</code> (the bytes; HEAD gives their size and last-modified time),
 * <code>contains</code>, <code>delete</code>, <code>deleteAll</code>,
 * <code>getTotalRecords</code> and <code>getStoreName</code>.
 */
public class ContentStoreService implements HttpHandler {

    private final String storeName;
    private final Map<String, byte[]> contents = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Date> modified = new ConcurrentHashMap<String, Date>();

    public ContentStoreService(String storeName) {
        this.storeName = storeName;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String cmd = String.valueOf(params.get("cmd"));
        String id = params.get("id");
        String text;
        if (cmd.equals("store") && id != null) {
            contents.put(id, IOUtils.readAsBytes(exchange.getRequestBody()));
            modified.put(id, new Date());
            text = "ok";
        } else if (cmd.equals("retrieve") && id != null) {
            byte[] bytes = contents.get(id);
            if (bytes == null) {
                PlatformServer.reply(exchange, 404, "text/plain", IOUtils.getBytes("No content " + id));
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
                exchange.getResponseHeaders().set("Last-Modified",
                        new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(modified.get(id)));
                exchange.sendResponseHeaders(200, -1);
            } else {
                PlatformServer.reply(exchange, 200, "application/octet-stream", bytes);
            }
            return;
        } else if (cmd.equals("contains") && id != null) {
            text = Boolean.toString(contents.containsKey(id));
        } else if (cmd.equals("delete") && id != null) {
            contents.remove(id);
            modified.remove(id);
            text = "ok";
        } else if (cmd.equals("deleteAll")) {
            contents.clear();
            modified.clear();
            text = "ok";
        } else if (cmd.equals("getTotalRecords")) {
            text = Integer.toString(contents.size());
        } else if (cmd.equals("getStoreName")) {
            text = storeName;
        } else {
            PlatformServer.reply(exchange, 400, "text/plain", IOUtils.getBytes("Unknown command " + cmd));
            return;
        }
        PlatformServer.reply(exchange, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }
}
