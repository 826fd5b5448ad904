package com.galrono.conduit.manifest;

/**
 * One mod of a server's manifest. A blank requiredVersion accepts any installed version; hashAlgorithm
 * and expectedHash are blank until the mod is installed.
 */
public record ModEntry(
        String modId,
        String requiredVersion,
        String modrinthProjectId,
        String hashAlgorithm,
        String expectedHash,
        boolean required
) {}
