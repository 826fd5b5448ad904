/* Stand-in for NeoForge (no registry here serves it): only the members Conduit calls and a host needs. */
package net.neoforged.neoforge.network.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on the mod bus once; the host delivers payloads through what was registered. */
public class RegisterPayloadHandlersEvent extends Event {
    private final Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> registrations = new HashMap<>();

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(registrations);
    }

    public Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> registrations() {
        return registrations;
    }
}
