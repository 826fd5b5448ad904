/*
 * Starts and stops the Conduit HTTP manifest server and records the port and public base URL to
 * advertise. start always calls stop first, then loads the manifest and config. When the config is
 * disabled, it returns with the advertised values cleared; otherwise it starts the server and
 * publishes the values afterwards.
 */
package com.galrono.conduit.server;

import com.galrono.conduit.config.ServerConfig;
import com.galrono.conduit.http.ConduitHttpServer;
import com.galrono.conduit.manifest.ServerManifestProvider;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConduitServerRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger("Conduit");

    private ConduitHttpServer httpServer;
    /**
     * Volatile so readers on other threads see the latest values; -1 and an empty string mean
     * nothing is advertised.
     */
    private volatile int advertisedHttpPort = -1;
    private volatile String advertisedPublicBaseUrl = "";

    public void start(Path serverDirectory, String minecraftVersion) {
        stop();
        Path configDir = serverDirectory.resolve("config");
        ServerManifestProvider manifestProvider = new ServerManifestProvider(configDir, minecraftVersion);
        manifestProvider.load();
        ServerConfig config = ServerConfig.load(configDir);
        if (!config.enabled()) {
            advertisedHttpPort = -1;
            advertisedPublicBaseUrl = "";
            LOGGER.info("Conduit HTTP manifest endpoint is disabled by config/conduit/conduit-server.properties.");
            return;
        }

        LOGGER.info("Serving {} Conduit mod(s) on {}:{}",
                manifestProvider.getPayload().mods().size(), config.bindAddress(), config.httpPort());
        // The advertised values are set only after start() returns, so if it throws they keep the
        // -1 and empty values left by stop().
        httpServer = new ConduitHttpServer(manifestProvider, config);
        httpServer.start();
        advertisedHttpPort = config.httpPort();
        advertisedPublicBaseUrl = config.publicBaseUrl();
    }

    public void stop() {
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
        advertisedHttpPort = -1;
        advertisedPublicBaseUrl = "";
    }

    public int advertisedHttpPort() {
        return advertisedHttpPort;
    }

    public String advertisedPublicBaseUrl() {
        return advertisedPublicBaseUrl;
    }
}
