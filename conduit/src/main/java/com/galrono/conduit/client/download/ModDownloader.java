package com.galrono.conduit.client.download;

import com.galrono.conduit.client.PlatformPaths;
import com.galrono.conduit.manifest.ModEntry;
import com.galrono.conduit.network.ManifestPayload;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches a server's mods from Modrinth into mods/: for each listed mod, the newest version for the manifest's
 * Minecraft version and the neoforge loader, whose primary file must match its sha512. When every mod is in,
 * the server's install record is saved and mods/ is reconciled for that server; a failure saves no record.
 */
public final class ModDownloader {
    private static final Logger LOGGER = LoggerFactory.getLogger("Conduit/Download");
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();

    public enum State { WAITING, DOWNLOADING, DONE, FAILED }

    /** One mod's progress, written by the download thread and read by the screen. */
    public static final class Row {
        private final ModEntry entry;
        private volatile State state = State.WAITING;
        private volatile String version = "";
        private volatile String file = "";
        private volatile String reason = "";

        private Row(ModEntry entry) {
            this.entry = entry;
        }

        public ModEntry entry() { return entry; }
        public State state() { return state; }
        public String version() { return version; }
        public String file() { return file; }
        public String reason() { return reason; }
    }

    private final String host;
    private final int gamePort;
    private final ManifestPayload manifest;
    private final List<Row> rows;

    /** Optional mods are listed and fetched only when includeOptional is set. */
    public ModDownloader(String host, int gamePort, ManifestPayload manifest, boolean includeOptional) {
        this.host = host;
        this.gamePort = gamePort;
        this.manifest = manifest;
        this.rows = manifest.mods().stream().filter(m -> m.required() || includeOptional).map(Row::new).toList();
    }

    public List<Row> rows() {
        return rows;
    }

    /** Downloads on another thread; completes with whether every mod was installed. */
    public CompletableFuture<Boolean> start() {
        return CompletableFuture.supplyAsync(this::run);
    }

    private boolean run() {
        String api = System.getProperty("conduit.modrinthApi", "https://api.modrinth.com/v2");
        Path modsDir = PlatformPaths.gameDir().resolve(ModStashManager.MODS_DIR);
        List<ModEntry> installed = new ArrayList<>();
        Map<String, String> jarFilenames = new HashMap<>();
        for (Row row : rows) {
            row.state = State.DOWNLOADING;
            ModEntry entry = row.entry;
            try {
                String query = "?loaders=" + encode("[\"neoforge\"]") + "&game_versions=" + encode("[\"" + manifest.minecraftVersion() + "\"]");
                JsonArray versions = JsonParser.parseString(get(api + "/project/" + encode(entry.modrinthProjectId()) + "/version" + query,
                        HttpResponse.BodyHandlers.ofString())).getAsJsonArray();
                if (versions.isEmpty()) throw new IOException("no version for Minecraft " + manifest.minecraftVersion());
                JsonObject version = versions.get(0).getAsJsonObject();
                JsonObject file = version.getAsJsonArray("files").get(0).getAsJsonObject();
                for (JsonElement candidate : version.getAsJsonArray("files")) {
                    if (candidate.getAsJsonObject().get("primary").getAsBoolean()) file = candidate.getAsJsonObject();
                }
                String sha512 = file.getAsJsonObject("hashes").get("sha512").getAsString();
                // Only the name's last part is used, so a listed name cannot point outside mods/.
                String filename = Path.of(file.get("filename").getAsString()).getFileName().toString();
                byte[] jar = get(file.get("url").getAsString(), HttpResponse.BodyHandlers.ofByteArray());
                if (!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(jar)).equalsIgnoreCase(sha512)) {
                    throw new IOException("sha512 of " + filename + " does not match");
                }
                Files.createDirectories(modsDir);
                Files.write(modsDir.resolve(filename), jar);
                row.version = version.get("version_number").getAsString();
                row.file = filename;
                installed.add(new ModEntry(entry.modId(), row.version, entry.modrinthProjectId(), "sha512", sha512, entry.required()));
                jarFilenames.put(entry.modId(), filename);
                row.state = State.DONE;
            } catch (Exception e) {
                LOGGER.error("Could not install '{}': {}", entry.modId(), e.toString());
                row.reason = e.getMessage() != null ? e.getMessage() : e.toString();
                row.state = State.FAILED;
            }
        }
        if (installed.size() < rows.size()) return false;
        ServerInstallRecord record = ServerInstallRecord.forServer(host, gamePort);
        record.save(manifest.serverName(), installed, jarFilenames);
        new ModStashManager().reconcile(record.key(), record.ownedJarFilenames());
        return true;
    }

    private static <T> T get(String url, HttpResponse.BodyHandler<T> body) throws IOException, InterruptedException {
        HttpResponse<T> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2)).build(), body);
        if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode() + " from " + url);
        return response.body();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
