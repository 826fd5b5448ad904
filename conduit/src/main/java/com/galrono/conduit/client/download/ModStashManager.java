package com.galrono.conduit.client.download;

import com.galrono.conduit.client.PlatformPaths;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reconciles the physical {@code mods/} directory against the server the
 * client is currently connecting to.
 *
 * <h3>The layout this manager maintains</h3>
 *
 * <pre>
 *   &lt;game&gt;/
 *     mods/                          &lt;- what the game loads
 *     conduit-stash/
 *       &lt;ServerKey A stem&gt;/        &lt;- Conduit-managed jars for server A, stashed while on another server
 *         someclient.jar
 *       &lt;ServerKey B stem&gt;/        &lt;- Conduit-managed jars for server B, stashed while on another server
 *         serversidehud.jar
 * </pre>
 *
 * <p>Only jars listed in some {@link ServerInstallRecord} are ever moved; any
 * other jar in {@code mods/} is left untouched.</p>
 */
public class ModStashManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("Conduit/Stash");

    public static final String STASH_DIR = "conduit-stash";
    public static final String MODS_DIR  = "mods";

    private final Path gameDir;

    /**
     * Uses the platform game directory. The other constructor lets a different root be used for
     * the same layout.
     */
    public ModStashManager() {
        this(PlatformPaths.gameDir());
    }

    public ModStashManager(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * Outcome of a reconcile for the given target key.
     *
     * <p>{@code movedOut} counts jars stashed out of {@code mods/},
     * {@code movedIn} counts jars restored from the target's stash, and
     * {@code changed} is {@code true} when either is non-zero.</p>
     */
    public record ReconcileResult(int movedOut, int movedIn, boolean changed) {}

    /**
     * Brings {@code mods/} into alignment with the target server.
     *
     * @param targetKey identifies the server the client is now connecting to
     * @param targetFilenames every jar filename allowed to stay in (or be
     *                        restored into) {@code mods/} for the target.
     */
    public ReconcileResult reconcile(ServerInstallRecord.ServerKey targetKey, Set<String> targetFilenames) {
        int movedOut = 0;
        int movedIn = 0;

        // ── Pass 1: stash every Conduit-managed jar that is NOT in the target set ──
        //
        // Each managed filename is attributed to every record that lists it.
        // A jar that no record knows about is the player's own content and is
        // never touched.
        Map<String, List<String>> ownersByFilename = new HashMap<>();
        for (ServerInstallRecord rec : ServerInstallRecord.allRecords()) {
            String owner = rec.key().stem();
            for (String fn : rec.managedJarFilenames()) {
                ownersByFilename.computeIfAbsent(fn, k -> new ArrayList<>()).add(owner);
            }
        }

        // The stash root is fixed under the game directory, never under mods/, so the "*.jar" scan
        // of mods/ never sees stashed jars.
        Path modsDir = gameDir.resolve(MODS_DIR);
        // With no mods/ directory the method returns before pass 2, so nothing is restored from
        // the stash either.
        if (!Files.isDirectory(modsDir)) {
            return new ReconcileResult(0, 0, false);
        }

        // Only "*.jar" entries are considered. Every other file in mods/ is ignored.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path jar : stream) {
                String fn = jar.getFileName().toString();
                List<String> owners = ownersByFilename.get(fn);
                if (owners == null) continue; // not Conduit-owned
                String owner = owners.get(0);
                // Jars the target needs stay in place.
                if (targetFilenames.contains(fn)) continue;

                // Slot layout is conduit-stash/<owner stem>/<filename>. For example, owner
                // "play_example_com_25565" gives conduit-stash/play_example_com_25565/x.jar.
                Path stashSlot = gameDir.resolve(STASH_DIR).resolve(owner).resolve(fn);
                try {
                    // A jar that several records list is copied into each other owner's slot
                    // too, so pass 2 finds it whichever of those servers is joined next.
                    for (String other : owners.subList(1, owners.size())) {
                        Path copySlot = gameDir.resolve(STASH_DIR).resolve(other).resolve(fn);
                        Files.createDirectories(copySlot.getParent());
                        Files.copy(jar, copySlot, StandardCopyOption.REPLACE_EXISTING);
                    }
                    Files.createDirectories(stashSlot.getParent());
                    // REPLACE_EXISTING overwrites an earlier stashed copy of the same name. A
                    // failed move is logged and not counted, and the loop goes on with the next
                    // jar.
                    Files.move(jar, stashSlot, StandardCopyOption.REPLACE_EXISTING);
                    movedOut++;
                    LOGGER.info("Stashed '{}' (owned by '{}') out of mods/", fn, owner);
                } catch (IOException e) {
                    LOGGER.error("Could not stash '{}' out of mods/: {}", fn, e.getMessage());
                }
            }
        } catch (IOException e) {
            // A failed scan ends pass 1 only; pass 2 still runs.
            LOGGER.error("Could not scan mods/ for stashing: {}", e.getMessage());
        }

        // ── Pass 2: restore any target jars parked in the stash back into mods/ ──
        //
        // This is the return half: when the player reconnects to a server
        // whose mods were stashed on a previous swap, they come back here.
        Path targetStash = gameDir.resolve(STASH_DIR).resolve(targetKey.stem());
        // Only the target's own stem is searched; pass 1 stashed a copy of each of its jars there.
        if (Files.isDirectory(targetStash)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(targetStash, "*.jar")) {
                for (Path stashed : stream) {
                    String fn = stashed.getFileName().toString();
                    // A stashed jar that is no longer in the target set stays in the stash.
                    if (!targetFilenames.contains(fn)) {
                        LOGGER.info("Leaving stashed '{}' — not in current target set", fn);
                        continue;
                    }
                    Path dest = modsDir.resolve(fn);
                    // The copy already in mods/ wins. If deleting the stashed copy fails, the
                    // error is ignored and that copy stays in the stash.
                    if (Files.exists(dest)) {
                        // Already back in mods/; the stashed copy is redundant — drop it.
                        try { Files.delete(stashed); } catch (IOException ignored) {}
                        continue;
                    }
                    try {
                        // The existence check just above means REPLACE_EXISTING only matters if a
                        // file appears in mods/ between the check and the move.
                        Files.move(stashed, dest, StandardCopyOption.REPLACE_EXISTING);
                        movedIn++;
                        LOGGER.info("Restored '{}' from stash into mods/", fn);
                    } catch (IOException e) {
                        LOGGER.error("Could not restore '{}' from stash: {}", fn, e.getMessage());
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Could not scan stash for '{}': {}", targetKey.stem(), e.getMessage());
            }
        }

        // Any move means the jars on disk no longer match what the running game loaded.
        boolean changed = (movedOut > 0 || movedIn > 0);
        if (changed) {
            LOGGER.info("Reconcile for '{}': {} moved out, {} moved in — restart required to load new set",
                    targetKey.stem(), movedOut, movedIn);
        } else {
            LOGGER.info("Reconcile for '{}': no changes — mods/ already correct", targetKey.stem());
        }
        return new ReconcileResult(movedOut, movedIn, changed);
    }

    /**
     * Lists the Conduit-owned jars that are currently sitting in {@code mods/},
     * read directly from the directory.
     */
    public Set<String> ownedJarsInModsDir() {
        Set<String> present = new HashSet<>();
        Path modsDir = gameDir.resolve(MODS_DIR);
        // A missing mods/ or a failed scan yields an empty set, never null.
        if (!Files.isDirectory(modsDir)) return present;

        Set<String> allOwned = new HashSet<>();
        for (ServerInstallRecord rec : ServerInstallRecord.allRecords()) {
            // This uses ownedJarFilenames, built from recorded mods, not managedJarFilenames. A
            // name present only in the managed list is not reported here.
            allOwned.addAll(rec.ownedJarFilenames());
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path jar : stream) {
                String fn = jar.getFileName().toString();
                if (allOwned.contains(fn)) present.add(fn);
            }
        } catch (IOException e) {
            LOGGER.warn("Could not scan mods/ for owned jars: {}", e.getMessage());
        }
        return present;
    }

    /**
     * Every call re-reads all record files from disk. A record whose file could not be parsed
     * still contributes its key.
     */
    public static List<ServerInstallRecord.ServerKey> allServerKeys() {
        return ServerInstallRecord.allRecords().stream()
                .map(ServerInstallRecord::key)
                .toList();
    }
}
