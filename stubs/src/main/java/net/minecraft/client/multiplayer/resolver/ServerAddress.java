/* Stand-in for Minecraft (no registry here serves it): only the members Conduit calls and a host needs. */
package net.minecraft.client.multiplayer.resolver;

/** A "host[:port]" address; the port is 25565 when none is given. */
public record ServerAddress(String getHost, int getPort) {
    public static ServerAddress parseString(String address) {
        int colon = address.lastIndexOf(':');
        if (colon < 0) return new ServerAddress(address, 25565);
        return new ServerAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }
}
