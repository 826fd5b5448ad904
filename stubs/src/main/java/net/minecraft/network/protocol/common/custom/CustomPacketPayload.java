/* Stand-in for Minecraft (no registry here serves it): only the members Conduit calls and a host needs. */
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** A payload sent on a plugin channel. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
