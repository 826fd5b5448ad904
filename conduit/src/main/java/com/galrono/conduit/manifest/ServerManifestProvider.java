package com.galrono.conduit.manifest;

import com.galrono.conduit.network.ManifestPayload;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the server's manifest from {@code config/conduit/server-manifest.json} (the {@link ServerManifestV2}
 * form), writing an empty one first when the file is missing.
 */
public final class ServerManifestProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger("Conduit");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final String minecraftVersion;
    private volatile ManifestPayload payload;

    public ServerManifestProvider(Path configDir, String minecraftVersion) {
        this.file = configDir.resolve("conduit").resolve("server-manifest.json");
        this.minecraftVersion = minecraftVersion;
        this.payload = new ManifestPayload("", minecraftVersion, List.of());
    }

    /** A file that cannot be read leaves an empty manifest and logs the reason. */
    public void load() {
        try {
            if (Files.notExists(file)) {
                Files.createDirectories(file.getParent());
                ServerManifestV2 empty = new ServerManifestV2();
                empty.schemaVersion = 2;
                empty.manifestVersion = 1;
                empty.serverName = "Minecraft Server";
                empty.mods = List.of();
                Files.writeString(file, GSON.toJson(empty));
                LOGGER.info("Wrote empty Conduit manifest to {}", file);
            }
            ServerManifestV2 manifest;
            try (Reader reader = Files.newBufferedReader(file)) {
                manifest = GSON.fromJson(reader, ServerManifestV2.class);
            }
            List<ModEntry> mods = new ArrayList<>();
            for (ServerManifestV2.SimpleEntry entry : manifest.mods == null ? List.<ServerManifestV2.SimpleEntry>of() : manifest.mods) {
                // The slug is the Modrinth project the client downloads; it also names a mod that has no modId.
                mods.add(new ModEntry(Objects.requireNonNullElse(entry.modId, entry.slug), "", entry.slug, "", "",
                        entry.required));
            }
            payload = new ManifestPayload(Objects.requireNonNullElse(manifest.serverName, ""), minecraftVersion,
                    List.copyOf(mods));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read Conduit manifest {}: {}", file, e.getMessage());
        }
    }

    public ManifestPayload getPayload() {
        return payload;
    }
}
