/* Stand-in for NeoForge (no registry here serves it): only the members Conduit calls and a host needs. */
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {
}
