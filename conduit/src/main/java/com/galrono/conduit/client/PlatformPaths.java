package com.galrono.conduit.client;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/** The loader's game and config folders, read at each call. */
public final class PlatformPaths {
    private PlatformPaths() {}

    public static Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
