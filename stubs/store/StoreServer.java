package com.talterio.store;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the app store's details page, which can't be had here. It serves
 * /store/apps/details?id=<package> on this machine, with the genre line StoreCategoryFetcher
 * reads, from its own data file genres.properties (package=genre); an unknown package gets 404,
 * as the store answers. Runs and tests start it and point the key_store_url setting at url().
 * It runs on the JVM beside Robolectric, so it is compiled with the tests, not into the app.
 */
public class StoreServer {
    private final HttpServer server;
    private final Properties genres = new Properties();

    public StoreServer() throws IOException {
        try (InputStream in = StoreServer.class.getResourceAsStream("/genres.properties")) {
            genres.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/store/apps/details", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Only a query that is exactly id=<package> matches, so an added parameter such as
            // hl=en becomes part of the package name and gets 404, while the store ignores it.
            String genre = query != null && query.startsWith("id=")
                    ? genres.getProperty(query.substring(3)) : null;
            byte[] body = (genre == null ? "Not found"
                    : "<html><body>\n<div class=\"details\"><a itemprop=\"genre\">"
                    + genre.replace("&", "&amp;") + "</a></div>\n</body></html>\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(genre == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The details-page address, to which the package name is appended. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/store/apps/details?id=";
    }

    public void stop() {
        server.stop(0);
    }
}
