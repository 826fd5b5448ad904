/* Stand-in for NeoForge (no registry here serves it): only the members Conduit calls and a host needs. */
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The server's side of a player's connection, implemented by the host. */
public interface ICommonPacketListener {
    /** Whether the other side announced this payload's channel. */
    boolean hasChannel(CustomPacketPayload.Type<?> type);
}
