/* Stand-in for NeoForge (no registry here serves it): only the members Conduit calls and a host needs. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders, set by the host with loadAbsolutePaths; the working directory until then. */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private Path path;

    static {
        loadAbsolutePaths(Path.of(""));
    }

    public Path get() {
        return path;
    }

    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.path = gameDir.toAbsolutePath().normalize();
        CONFIGDIR.path = GAMEDIR.path.resolve("config");
    }
}
