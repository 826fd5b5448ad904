package com.galrono.conduit.http;

import com.galrono.conduit.config.ServerConfig;
import com.galrono.conduit.manifest.ServerManifestProvider;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Serves the manifest as JSON at GET /manifest on the configured address and port. */
public final class ConduitHttpServer {
    private static final Gson GSON = new Gson();

    private final ServerManifestProvider manifestProvider;
    private final ServerConfig config;
    private HttpServer server;

    public ConduitHttpServer(ServerManifestProvider manifestProvider, ServerConfig config) {
        this.manifestProvider = manifestProvider;
        this.config = config;
    }

    /** Throws when the address cannot be bound. */
    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(config.bindAddress(), config.httpPort()), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not bind " + config.bindAddress() + ":" + config.httpPort(), e);
        }
        server.createContext("/manifest", exchange -> {
            try (exchange) {
                if (!"GET".equals(exchange.getRequestMethod()) || !"/manifest".equals(exchange.getRequestURI().getPath())) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = GSON.toJson(manifestProvider.getPayload()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
    }

    /** Does nothing when start could not bind. */
    public void stop() {
        if (server != null) server.stop(0);
    }
}
