/* Stand-in for Minecraft (no registry here serves it): only the members Conduit calls and a host needs. */
package net.minecraft.network;

import io.netty.channel.Channel;

/** A player's network connection. */
public class Connection {
    private final Channel channel;

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public Channel channel() {
        return channel;
    }
}
