/* Stand-in for Velocity's API (no registry here serves it): only the members Conduit calls and a host needs. */
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;
import java.util.Optional;

/** A connection to the proxy, implemented by the proxy host. */
public interface InboundConnection {
    /** The hostname and port the player typed to join, if the client sent it. */
    Optional<InetSocketAddress> getVirtualHost();
}
