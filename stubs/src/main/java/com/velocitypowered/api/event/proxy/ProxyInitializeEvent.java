/* Stand-in for Velocity's API (no registry here serves it): only the members Conduit calls and a host needs. */
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
