package com.milavia.ragnarok;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** A loopback HTTP server on the port of the app's server URL setting, answering paths from {@link #bodies}. */
public final class LoopbackServer implements Closeable {
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /** Every request's path and query, in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public LoopbackServer() throws IOException {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void put(String path, String body) {
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Publishes /asset-manifest.json: each entry is {path, size, m}. */
    public void manifest(Object[]... entries) {
        StringBuilder sb = new StringBuilder("{\"files\":[");
        for (Object[] e : entries) {
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append("{\"path\":\"").append(e[0]).append("\",\"size\":").append(e[1])
                    .append(",\"m\":").append(e[2]).append('}');
        }
        put("/asset-manifest.json", sb.append("]}").toString());
    }

    /** The request paths that start with prefix, in arrival order. */
    public List<String> requested(String prefix) {
        List<String> out = new ArrayList<>();
        synchronized (requests) {
            for (String r : requests) if (r.startsWith(prefix)) out.add(r);
        }
        return out;
    }

    private void answer(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestURI().toString());
        byte[] body = bodies.get(ex.getRequestURI().getPath());
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }

    @Override public void close() {
        server.stop(1);
    }
}
