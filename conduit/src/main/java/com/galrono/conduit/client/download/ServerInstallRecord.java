package com.galrono.conduit.client.download;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galrono.conduit.client.PlatformPaths;
import com.galrono.conduit.manifest.ModEntry;
import com.galrono.conduit.network.ManifestPayload;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persisted record of what mods were installed for a specific server.
 *
 * <p>File location: {@code config/conduit/servers/<host>_<port>.json}</p>
 *
 * <p>Only mods Conduit installed are tracked. {@link #isSatisfied(ManifestPayload)}
 * checks whether every required entry in the server's manifest has a matching
 * record entry at an acceptable version.</p>
 */
public class ServerInstallRecord {

    private static final Logger LOGGER = LoggerFactory.getLogger("Conduit/Record");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String RECORDS_DIR = "config/conduit/servers";

    /** Stable identifier for one server — the sanitized record filename ({@code host_port.json}). */
    public record ServerKey(String fileName) {

        /**
         * Builds the same filename as forServer(host, port) uses. A key made here therefore equals
         * key() of the loaded record.
         */
        public static ServerKey forServer(String host, int gamePort) {
            return new ServerKey(safeFileName(host, gamePort));
        }

        /** The {@code host_port} namespace this server's files live under in the stash. */
        public String stem() {
            // Drops the last extension only when the dot is not the first character.
            // "play_example_com_25565.json" becomes "play_example_com_25565", and a name with no
            // dot is returned whole.
            int dot = fileName.lastIndexOf('.');
            return dot > 0 ? fileName.substring(0, dot) : fileName;
        }
    }

    public record RecordedMod(
            String modId,
            String version,
            String modrinthProjectId,
            String hashAlgorithm,
            String expectedHash,
            String jarFilename
    ) {}

    private final Path file;
    private List<RecordedMod> mods = new ArrayList<>();
    private final Set<String> managedJarFilenames = new HashSet<>();
    private String serverName = "";

    private ServerInstallRecord(Path file) {
        this.file = file;
    }

    public static ServerInstallRecord forServer(String host, int gamePort) {
        Path file = recordsDir().resolve(safeFileName(host, gamePort));
        ServerInstallRecord rec = new ServerInstallRecord(file);
        rec.load();
        return rec;
    }

    private void load() {
        // A missing file leaves an empty record with serverName "".
        if (!Files.exists(file)) return;
        try (Reader r = Files.newBufferedReader(file)) {
            // Any parse problem is caught and logged, for example a non-object root or a mods
            // element that is not an object. Entries read before the failure are kept.
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            serverName = root.has("serverName") ? root.get("serverName").getAsString() : "";
            mods.clear();
            managedJarFilenames.clear();

            if (root.has("managedJarFilenames") && root.get("managedJarFilenames").isJsonArray()) {
                for (JsonElement e : root.getAsJsonArray("managedJarFilenames")) {
                    // Blank entries are skipped. Numeric primitives are taken in their string
                    // form.
                    if (e.isJsonPrimitive() && !e.getAsString().isBlank()) {
                        managedJarFilenames.add(e.getAsString());
                    }
                }
            }
            if (root.has("mods") && root.get("mods").isJsonArray()) {
                for (JsonElement e : root.getAsJsonArray("mods")) {
                    JsonObject m = e.getAsJsonObject();
                    mods.add(new RecordedMod(
                        getStr(m, "modId"),
                        getStr(m, "version"),
                        getStr(m, "modrinthProjectId"),
                        getStr(m, "hashAlgorithm"),
                        getStr(m, "expectedHash"),
                        getStr(m, "jarFilename")
                    ));
                }
            }

            // The managed set is the union of the stored list and each mod's jarFilename. A file
            // without a managedJarFilenames array still yields its jar names.
            for (RecordedMod mod : mods) {
                if (mod.jarFilename() != null && !mod.jarFilename().isBlank()) {
                    managedJarFilenames.add(mod.jarFilename());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Could not read install record {}: {}", file, e.getMessage());
        }
    }

    /**
     * Persists the fact that the given mods were successfully installed for this server.
     *
     * @param serverName display name of the server
     * @param installedMods the mods that were installed
     * @param jarFilenames  map of modId → jar filename as written to mods/
     */
    public void save(String serverName, List<ModEntry> installedMods, Map<String, String> jarFilenames) {
        this.serverName = serverName != null ? serverName : "";
        // mods is replaced on every save, but managedJarFilenames only grows. A jar once managed
        // stays attributed to this server and can still be stashed after it drops out of the mod
        // list.
        this.mods = new ArrayList<>();
        for (ModEntry m : installedMods) {
            mods.add(new RecordedMod(
                m.modId(), m.requiredVersion(), m.modrinthProjectId(),
                m.hashAlgorithm(), m.expectedHash(),
                jarFilenames.getOrDefault(m.modId(), "")
            ));
        }

        for (String filename : jarFilenames.values()) {
            if (filename != null && !filename.isBlank()) {
                managedJarFilenames.add(filename);
            }
        }

        try {
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("serverName", this.serverName);
            // Written for the file only; load never reads it.
            root.addProperty("installedAt", System.currentTimeMillis());

            JsonArray managed = new JsonArray();
            // Sorted so repeated saves of the same set produce identical output.
            managedJarFilenames.stream().sorted().forEach(managed::add);
            root.add("managedJarFilenames", managed);

            JsonArray arr = new JsonArray();
            for (RecordedMod m : mods) {
                JsonObject o = new JsonObject();
                o.addProperty("modId", m.modId());
                o.addProperty("version", m.version());
                o.addProperty("modrinthProjectId", m.modrinthProjectId());
                o.addProperty("hashAlgorithm", m.hashAlgorithm());
                o.addProperty("expectedHash", m.expectedHash());
                o.addProperty("jarFilename", m.jarFilename());
                arr.add(o);
            }
            root.add("mods", arr);
            // The in-memory state is already updated before this write. If the write fails, memory
            // and file disagree until the next save.
            try (Writer w = Files.newBufferedWriter(file)) {
                w.write(GSON.toJson(root));
            }
            LOGGER.info("Wrote install record for '{}' ({} mods) → {}", this.serverName, mods.size(), file);
        } catch (IOException e) {
            LOGGER.error("Could not write install record {}: {}", file, e.getMessage());
        }
    }

    /**
     * Returns true when every required mod in {@code payload} is recorded at
     * an acceptable version — meaning the server is fully satisfied by what
     * Conduit previously installed.
     */
    public boolean isSatisfied(ManifestPayload payload) {
        for (ModEntry required : payload.mods()) {
            // Optional entries are ignored. A manifest with no required mods is always satisfied.
            if (!required.required()) continue;
            Optional<RecordedMod> match = findMatch(required);
            if (match.isEmpty()) {
                LOGGER.info("Record missing required mod '{}' — not satisfied", required.modId());
                return false;
            }
            if (!versionSatisfies(match.get().version(), required.requiredVersion())) {
                LOGGER.info("Record has '{}' v{} but server requires v{} — not satisfied",
                    required.modId(), match.get().version(), required.requiredVersion());
                return false;
            }
        }
        return true;
    }

    /**
     * A modId match anywhere in the list takes priority over a project-id match. The project-id
     * pass runs only for a non-empty id, so "" never matches a record with an empty id.
     */
    private Optional<RecordedMod> findMatch(ModEntry entry) {
        for (RecordedMod m : mods) {
            if (m.modId().equals(entry.modId())) return Optional.of(m);
        }
        if (!entry.modrinthProjectId().isEmpty()) {
            for (RecordedMod m : mods) {
                if (entry.modrinthProjectId().equals(m.modrinthProjectId())) return Optional.of(m);
            }
        }
        return Optional.empty();
    }

    /**
     * Lenient version comparison: exact match, match after
     * {@link #stripBuildMeta(String)}, or the installed string containing the required one.
     */
    private static boolean versionSatisfies(String installed, String required) {
        // Containment is checked one way only. "1.2.3+mc1.21" satisfies a requirement of "1.2.3",
        // but "1.2" or an empty version does not. "1.0+a+b" matches "1.0+a" after stripping.
        if (installed.equals(required)) return true;
        String ni = stripBuildMeta(installed);
        String nr = stripBuildMeta(required);
        if (ni.equals(nr)) return true;
        return installed.contains(required) || ni.contains(nr);
    }

    /** Cuts the version off at its second {@code '+'}, if it has one. */
    private static String stripBuildMeta(String version) {
        // "1.0+mc1.20+build5" becomes "1.0+mc1.20". A version with one '+' or none is returned
        // unchanged.
        int first = version.indexOf('+');
        if (first < 0) return version;
        int second = version.indexOf('+', first + 1);
        return second < 0 ? version : version.substring(0, second);
    }

    /** The non-empty jar filenames of the recorded mods. */
    public Set<String> ownedJarFilenames() {
        Set<String> names = new HashSet<>();
        for (RecordedMod m : mods) {
            if (m.jarFilename() != null && !m.jarFilename().isEmpty()) {
                names.add(m.jarFilename());
            }
        }
        return names;
    }

    public Set<String> managedJarFilenames() {
        // Returns an immutable copy, so callers cannot alter the record's set.
        return Set.copyOf(managedJarFilenames);
    }

    /**
     * Derived from the file name each call. For a record loaded from disk this is whatever the
     * JSON file is named.
     */
    public ServerKey key() { return new ServerKey(file.getFileName().toString()); }

    public Path file() { return file; }

    public String serverName() { return serverName; }

    /**
     * Returns every ServerInstallRecord persisted on this client.
     */
    public static List<ServerInstallRecord> allRecords() {
        List<ServerInstallRecord> out = new ArrayList<>();
        Path dir = recordsDir();
        if (!Files.isDirectory(dir)) return out;
        // Each file becomes its own record. An unreadable file is still listed, as an empty
        // record.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : stream) {
                ServerInstallRecord r = new ServerInstallRecord(p);
                r.load();
                out.add(r);
            }
        } catch (IOException e) {
            LOGGER.warn("Could not list install records in {}: {}", dir, e.getMessage());
        }
        return out;
    }

    /**
     * Forgets this server's install record (deletes the JSON file).
     */
    public void delete() {
        try {
            Files.deleteIfExists(file);
            LOGGER.info("Deleted stale install record {}", file);
        } catch (IOException e) {
            LOGGER.warn("Could not delete install record {}: {}", file, e.getMessage());
        }
    }

    private static Path recordsDir() {
        return PlatformPaths.gameDir().resolve(RECORDS_DIR);
    }

    private static String getStr(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Replaces characters that are unsafe in filenames with underscores. */
    private static String safeFileName(String host, int port) {
        // Lower-cases with the default locale, then maps every character outside a-z and 0-9 to
        // '_'. "Play.Example.com" and 25565 give "play_example_com_25565.json", and hosts such as
        // "a-b" and "a.b" map to the same file.
        String safeHost = host.toLowerCase().replaceAll("[^a-z0-9]", "_");
        return safeHost + "_" + port + ".json";
    }
}
