/* Stand-in for Velocity's API (no registry here serves it): only the members Conduit calls and a host needs. */
package com.velocitypowered.api.proxy;

/** A logged-in player, implemented by the proxy host. */
public interface Player {
    String getUsername();
}
