/* Stand-in for NeoForge (no registry here serves it): only the members Conduit calls and a host needs. */
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
