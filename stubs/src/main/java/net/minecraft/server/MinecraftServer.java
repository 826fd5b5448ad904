/* Stand-in for Minecraft (no registry here serves it): only the members Conduit calls and a host needs. */
package net.minecraft.server;

import java.nio.file.Path;

/** The running game server, as far as Conduit reads it. */
public class MinecraftServer {
    private final Path serverDirectory;
    private final String serverVersion;

    public MinecraftServer(Path serverDirectory, String serverVersion) {
        this.serverDirectory = serverDirectory;
        this.serverVersion = serverVersion;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public String getServerVersion() {
        return serverVersion;
    }
}
