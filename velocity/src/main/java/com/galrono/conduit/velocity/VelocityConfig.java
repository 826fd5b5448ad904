/*
 * Reads conduit-velocity.properties from the plugin data directory and turns it into an immutable
 * snapshot. If the file is missing, a commented default file is written first. Each setting is
 * checked on its own, and a bad value logs a warning and falls back to its default or to blank, so
 * load always returns a config. host.* keys give per-hostname URL overrides. endpointFor
 * normalizes the joined hostname the same way as those keys before looking it up.
 */
package com.galrono.conduit.velocity;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

final class VelocityConfig {
    private static final int DEFAULT_HTTP_PORT = 25566;

    private final boolean enabled;
    private final int httpPort;
    private final String publicBaseUrl;
    /**
     * Keys are normalized hostnames and values are checked, non-empty URLs.
     */
    private final Map<String, String> hostUrls;

    private VelocityConfig(boolean enabled, int httpPort, String publicBaseUrl, Map<String, String> hostUrls) {
        this.enabled = enabled;
        this.httpPort = httpPort;
        this.publicBaseUrl = publicBaseUrl;
        // Map.copyOf makes an unmodifiable copy; it rejects null entries, but load only stores
        // non-empty strings.
        this.hostUrls = Map.copyOf(hostUrls);
    }

    static VelocityConfig load(Path dataDirectory, Logger logger) {
        Path path = dataDirectory.resolve("conduit-velocity.properties");
        Properties values = new Properties();
        try {
            Files.createDirectories(dataDirectory);
            if (Files.notExists(path)) writeDefaults(path);
            try (Reader reader = Files.newBufferedReader(path)) {
                values.load(reader);
            }
        } catch (IOException e) {
            // After an I/O failure the values come only from whatever had been read, so missing
            // keys fall back to enabled=true, the default port and no URLs.
            logger.error("Could not load {}; using safe defaults", path, e);
        }

        // Anything other than true or false in any case, such as "yes", keeps the fallback of
        // true.
        boolean enabled = booleanValue(values.getProperty("enabled"), true);
        int port = portValue(values.getProperty("httpPort"), logger);
        String baseUrl = baseUrl(values.getProperty("publicBaseUrl", ""), "publicBaseUrl", logger);
        Map<String, String> hostUrls = new HashMap<>();
        for (String key : values.stringPropertyNames()) {
            if (!key.startsWith("host.")) continue;
            // Example: "host.Lobby." becomes the host "lobby", so it matches a player who joined
            // through "LOBBY".
            String host = normalizeHost(key.substring("host.".length()));
            String url = baseUrl(values.getProperty(key), key, logger);
            // An entry with an empty host or a rejected URL is dropped, and that host falls back
            // to publicBaseUrl.
            if (!host.isEmpty() && !url.isEmpty()) hostUrls.put(host, url);
        }
        return new VelocityConfig(enabled, port, baseUrl, hostUrls);
    }

    private static void writeDefaults(Path path) throws IOException {
        try (Writer writer = Files.newBufferedWriter(path)) {
            writer.write("""
                # Conduit Velocity companion configuration
                # Clients without Conduit are always allowed to continue.

                enabled=true

                # Used when publicBaseUrl is blank.
                httpPort=%d

                # Leave blank to use http://<hostname-the-player-joined>:<httpPort>.
                # This is the client-facing address, not the backend server address.
                publicBaseUrl=

                # Optional per-host overrides. Add one line for each public Minecraft hostname.
                # host.play.example.com=https://mods.example.com/conduit
                """.formatted(DEFAULT_HTTP_PORT));
        }
    }

    boolean enabled() { return enabled; }

    /**
     * The port is always httpPort. Unknown or empty hosts get publicBaseUrl, which can be blank
     * and is then sent as an empty URL.
     */
    Endpoint endpointFor(String joinedHost) {
        String host = normalizeHost(joinedHost);
        return new Endpoint(httpPort, hostUrls.getOrDefault(host, publicBaseUrl));
    }

    private static boolean booleanValue(String raw, boolean fallback) {
        if (raw == null) return fallback;
        if ("true".equalsIgnoreCase(raw.trim())) return true;
        if ("false".equalsIgnoreCase(raw.trim())) return false;
        return fallback;
    }

    private static int portValue(String raw, Logger logger) {
        try {
            // A null value becomes "" and fails to parse. Values such as 0 or 70000 parse but are
            // out of range. Both cases reach the warning and return DEFAULT_HTTP_PORT.
            int value = Integer.parseInt(raw == null ? "" : raw.trim());
            if (value >= 1 && value <= 65535) return value;
        } catch (NumberFormatException ignored) {
        }
        logger.warn("Invalid httpPort '{}'; using {}", raw, DEFAULT_HTTP_PORT);
        return DEFAULT_HTTP_PORT;
    }

    // Accepts only plain http(s) URLs with a host; trailing slashes are stripped.
    private static String baseUrl(String raw, String key, Logger logger) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "";
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) &&
                uri.getHost() != null && uri.getUserInfo() == null && uri.getQuery() == null &&
                uri.getFragment() == null && value.getBytes(StandardCharsets.UTF_8).length <= 2048) {
                while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
                return value;
            }
        } catch (IllegalArgumentException ignored) {
        }
        logger.warn("Ignoring invalid {}='{}'; expected an HTTP(S) base URL", key, raw);
        return "";
    }

    private static String normalizeHost(String host) {
        // Removing trailing dots makes "lobby." and "lobby" the same key. A null host becomes "",
        // which never matches a stored override.
        String normalized = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        while (normalized.endsWith(".")) normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    /**
     * The values sent in one advertisement: the configured port and the chosen base URL.
     */
    record Endpoint(int port, String publicBaseUrl) {}
}
