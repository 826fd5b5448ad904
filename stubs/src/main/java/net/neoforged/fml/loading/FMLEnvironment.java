/* Stand-in for NeoForge (no registry here serves it): only the members Conduit calls and a host needs. */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The physical side; set by the host before mods are created. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
