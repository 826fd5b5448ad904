/* Stand-in for Minecraft (no registry here serves it): only the members Conduit calls and a host needs. */
package net.minecraft.server.network;

import net.minecraft.resources.ResourceLocation;

/** A step a joining player's connection goes through before login finishes. */
public interface ConfigurationTask {
    Type type();

    record Type(ResourceLocation id) {
    }
}
