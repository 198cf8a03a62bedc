// Stand-in for the app's update host, app-host.example: serves the files under a folder (by
// default stubs/app-host) over HTTP on a loopback port, 404 for what is not there, and routes the
// JVM's https://app-host.example/... requests to itself.
package com.norvalio.customer;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class AppHost {
    public static volatile Path root = Paths.get("stubs/app-host").toAbsolutePath();
    private static HttpServer server;

    private AppHost() {}

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"app-host.example".equals(url.getHost())) {
                    throw new UnknownHostException(url.getHost());
                }
                // The request goes over plain HTTP to loopback, not the HTTPS that the URL names.
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }
}
