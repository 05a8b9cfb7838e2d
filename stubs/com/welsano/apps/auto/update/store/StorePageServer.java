package com.welsano.apps.auto.update.store;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the app store's listing pages, for runs and tests (the real pages can't be reached
 * here). Serves /store/apps/details?id=PACKAGE on 127.0.0.1 with the version from
 * stubs/store-pages.properties (package=version) in the eighth ".hAyfc .htlgb" element, the place
 * UpdateActivity and AlarmService read it from; an unknown package gets 404. Use getUrl() as the
 * store url setting (system property store.url).
 */
public class StorePageServer {

    private static final String DATA_FILE = "stubs/store-pages.properties";

    private static HttpServer server;

    /** Starts the server on the port (0 = a free one) and returns the port. */
    public static int start(int port) throws IOException {
        final Properties versions = new Properties();
        try (InputStream in = new FileInputStream(DATA_FILE)) {
            versions.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/store/apps/details", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String version = null;
            if (query != null) {
                for (String param : query.split("&")) {
                    if (param.startsWith("id=")) {
                        version = versions.getProperty(param.substring(3));
                    }
                }
            }
            byte[] body = (version == null ? "Not found" : page(version)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The store url setting for the running server: the package name goes at its end. */
    public static String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort()
                + "/store/apps/details?id=";
    }

    /** Seven filler rows, then the version in the eighth. */
    private static String page(String version) {
        StringBuilder html = new StringBuilder("<html><body>");
        for (int i = 0; i < 7; i++) {
            html.append("<div class=\"hAyfc\"><span class=\"htlgb\">-</span></div>");
        }
        html.append("<div class=\"hAyfc\"><span class=\"htlgb\">").append(version).append("</span></div>");
        return html.append("</body></html>").toString();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(getUrl());
    }
}
