/*
 * Client settings kept in one shared instance and stored as pretty-printed JSON at
 * config/conduit/client.json. load reads the file field by field, falling back to defaults for
 * missing or non-primitive values, and normalizes the theme. It writes a defaults file when none
 * exists and falls back to in-memory defaults on any error. get loads lazily on first use, and the
 * public save writes the file and makes that object the shared instance. The nested Theme enum
 * holds the selectable themes and their values.
 */
package com.galrono.conduit.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galrono.conduit.client.PlatformPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("Conduit/Config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static volatile ClientConfig instance;

    private String theme = "conduit";
    private boolean compactDownloadUi = false;
    private boolean autoStartDownloads = false;
    private boolean showDownloadDetails = false;
    private boolean dimBackground = true;
    private boolean showOptionalMods = true;

    public static ClientConfig get() {
        // Read into a local so the null check and the return see the same reference.
        ClientConfig current = instance;
        if (current == null) {
            current = load();
            instance = current;
        }
        return current;
    }

    /**
     * Every path, including failure, replaces the shared instance, so calling load again discards
     * unsaved changes on the previous object.
     */
    public static ClientConfig load() {
        Path path = configPath();
        try {
            // The parent directory is created first so that writing the defaults file cannot fail
            // for a missing folder.
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) {
                ClientConfig defaults = new ClientConfig();
                defaults.save(path);
                instance = defaults;
                LOGGER.info("Wrote default Conduit client config to {}", path);
                return defaults;
            }
            try (var reader = Files.newBufferedReader(path)) {
                // A file whose root is not a JSON object throws here and ends in the catch below,
                // which keeps the bad file on disk and does not overwrite it.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                ClientConfig config = new ClientConfig();
                config.theme = string(root, "theme", config.theme);
                config.compactDownloadUi = bool(root, "compactDownloadUi", config.compactDownloadUi);
                config.autoStartDownloads = bool(root, "autoStartDownloads", config.autoStartDownloads);
                config.showDownloadDetails = bool(root, "showDownloadDetails", config.showDownloadDetails);
                config.dimBackground = bool(root, "dimBackground", config.dimBackground);
                config.showOptionalMods = bool(root, "showOptionalMods", config.showOptionalMods);
                config.normalize();
                instance = config;
                return config;
            }
        } catch (Exception e) {
            // Any exception, whether from I/O or from parsing, yields defaults without rewriting
            // the file.
            LOGGER.warn("Failed to load Conduit client config, using defaults: {}", e.getMessage());
            ClientConfig defaults = new ClientConfig();
            instance = defaults;
            return defaults;
        }
    }

    public static Path configPath() {
        return PlatformPaths.configDir().resolve("conduit").resolve("client.json");
    }

    public void save() throws IOException {
        save(configPath());
        instance = this;
    }

    /**
     * Steps through the enum in declaration order and wraps around: MONOCHROME (ordinal 4) gives
     * (4 + 1) % 5 = 0, which is CONDUIT. Only the id is stored, so save must be called to persist
     * it.
     */
    public void cycleTheme() {
        Theme[] themes = Theme.values();
        Theme current = theme();
        int next = (current.ordinal() + 1) % themes.length;
        theme = themes[next].id;
    }

    public Theme theme() {
        return Theme.byName(theme);
    }

    public boolean compactDownloadUi() {
        return compactDownloadUi;
    }

    public void setCompactDownloadUi(boolean compactDownloadUi) {
        this.compactDownloadUi = compactDownloadUi;
    }

    public boolean autoStartDownloads() {
        return autoStartDownloads;
    }

    public void setAutoStartDownloads(boolean autoStartDownloads) {
        this.autoStartDownloads = autoStartDownloads;
    }

    public boolean showDownloadDetails() {
        return showDownloadDetails;
    }

    public void setShowDownloadDetails(boolean showDownloadDetails) {
        this.showDownloadDetails = showDownloadDetails;
    }

    public boolean dimBackground() {
        return dimBackground;
    }

    public void setDimBackground(boolean dimBackground) {
        this.dimBackground = dimBackground;
    }

    public boolean showOptionalMods() {
        return showOptionalMods;
    }

    public void setShowOptionalMods(boolean showOptionalMods) {
        this.showOptionalMods = showOptionalMods;
    }

    private void save(Path path) throws IOException {
        JsonObject root = new JsonObject();
        // The _comment key is ignored on load, because only the named keys are read.
        root.addProperty("_comment", "theme: conduit, emerald, amethyst, amber, monochrome");
        root.addProperty("theme", theme);
        root.addProperty("compactDownloadUi", compactDownloadUi);
        root.addProperty("autoStartDownloads", autoStartDownloads);
        root.addProperty("showDownloadDetails", showDownloadDetails);
        root.addProperty("dimBackground", dimBackground);
        root.addProperty("showOptionalMods", showOptionalMods);
        // The writer truncates any existing file, so the JSON is replaced rather than appended.
        try (var writer = Files.newBufferedWriter(path)) {
            writer.write(GSON.toJson(root));
        }
    }

    private void normalize() {
        // Lowercases and trims, so " Emerald " becomes "emerald".
        theme = theme == null ? "conduit" : theme.toLowerCase(Locale.ROOT).trim();
        // byName returns CONDUIT both for "conduit" and for unknown names, so the string check
        // tells them apart: "ruby" logs a warning and is reset.
        if (Theme.byName(theme) == Theme.CONDUIT && !"conduit".equals(theme)) {
            LOGGER.warn("Unknown Conduit theme '{}', using conduit.", theme);
            theme = "conduit";
        }
    }

    private static String string(JsonObject root, String key, String fallback) {
        // A numeric primitive becomes its text, for example 5 becomes "5", which normalize then
        // resets to conduit. Objects, arrays and JSON null fall back.
        return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsString() : fallback;
    }

    private static boolean bool(JsonObject root, String key, boolean fallback) {
        // A string primitive goes through Gson's boolean parsing, so "true" in any case gives true
        // and values such as "yes" give false instead of the fallback.
        return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsBoolean() : fallback;
    }

    /**
     * Each constant pairs the id stored in the config file with four int values read through the
     * accessors. Declaration order sets the cycleTheme sequence.
     */
    public enum Theme {
        CONDUIT("conduit", 0xFF41C7F2, 0xFF75E4B3, 0xFF101722, 0xEE17202D),
        EMERALD("emerald", 0xFF38D97B, 0xFFA5F3C7, 0xFF0F1D17, 0xEE13251D),
        AMETHYST("amethyst", 0xFFC084FC, 0xFFF0ABFC, 0xFF1A1428, 0xEE211834),
        AMBER("amber", 0xFFFFC857, 0xFFFFE29A, 0xFF211A0E, 0xEE2B2111),
        MONOCHROME("monochrome", 0xFFE6E6E6, 0xFFFFFFFF, 0xFF121212, 0xEE1D1D1D);

        private final String id;
        private final int accent;
        private final int accentSoft;
        private final int background;
        private final int panel;

        Theme(String id, int accent, int accentSoft, int background, int panel) {
            this.id = id;
            this.accent = accent;
            this.accentSoft = accentSoft;
            this.background = background;
            this.panel = panel;
        }

        public int accent() { return accent; }
        public int accentSoft() { return accentSoft; }
        public int background() { return background; }
        public int panel() { return panel; }

        private static Theme byName(String raw) {
            // Matching uses the same lowercase-and-trim rule as normalize. Null or an unmatched
            // name yields CONDUIT.
            String wanted = raw == null ? "conduit" : raw.toLowerCase(Locale.ROOT).trim();
            for (Theme theme : values()) {
                if (theme.id.equals(wanted)) return theme;
            }
            return CONDUIT;
        }
    }
}
