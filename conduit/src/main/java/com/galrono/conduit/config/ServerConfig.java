package com.galrono.conduit.config;

import com.galrono.conduit.Conduit;
import com.galrono.conduit.network.PortDiscovery;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads config/conduit/conduit-server.properties, writing a commented default file first when it is missing.
 * Each setting is checked on its own, and a bad value logs a warning and falls back to its default, so load
 * always returns a config.
 */
public record ServerConfig(boolean enabled, String bindAddress, int httpPort, String publicBaseUrl) {
    private static final Logger LOGGER = LoggerFactory.getLogger("Conduit");

    public static ServerConfig load(Path configDir) {
        Path path = configDir.resolve("conduit").resolve("conduit-server.properties");
        Properties values = new Properties();
        try {
            Files.createDirectories(path.getParent());
            if (Files.notExists(path)) Files.writeString(path, """
                # Conduit server configuration
                # false serves no manifest and advertises nothing; players join as usual.
                enabled=true

                # Where the HTTP manifest endpoint (GET /manifest) listens.
                bindAddress=0.0.0.0
                httpPort=%d

                # Leave blank to let clients use http://<the address they joined>:<httpPort>.
                publicBaseUrl=
                """.formatted(Conduit.DEFAULT_HTTP_PORT));
            try (Reader reader = Files.newBufferedReader(path)) {
                values.load(reader);
            }
        } catch (IOException e) {
            LOGGER.error("Could not load {}; using defaults", path, e);
        }

        String enabled = value(values, "enabled", "true");
        if (!enabled.equalsIgnoreCase("true") && !enabled.equalsIgnoreCase("false")) enabled = fallback("enabled", enabled, "true");
        String bindAddress = value(values, "bindAddress", "0.0.0.0");
        if (new InetSocketAddress(bindAddress, 0).isUnresolved()) bindAddress = fallback("bindAddress", bindAddress, "0.0.0.0");
        String port = value(values, "httpPort", String.valueOf(Conduit.DEFAULT_HTTP_PORT));
        if (!advertisable(port, "")) port = fallback("httpPort", port, String.valueOf(Conduit.DEFAULT_HTTP_PORT));
        String publicBaseUrl = value(values, "publicBaseUrl", "").replaceAll("/+$", "");
        if (publicBaseUrl.length() > 2048 || !advertisable(port, publicBaseUrl)) publicBaseUrl = fallback("publicBaseUrl", publicBaseUrl, "");
        return new ServerConfig(Boolean.parseBoolean(enabled), bindAddress, Integer.parseInt(port), publicBaseUrl);
    }

    private static String value(Properties values, String key, String fallback) {
        return values.getProperty(key, fallback).trim();
    }

    /** Whether a client would accept this port and URL in the advertisement. */
    private static boolean advertisable(String port, String publicBaseUrl) {
        try {
            new PortDiscovery.Advertisement(Integer.parseInt(port), publicBaseUrl);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String fallback(String key, String raw, String fallback) {
        LOGGER.warn("Invalid {}='{}' in conduit-server.properties; using '{}'", key, raw, fallback);
        return fallback;
    }
}
