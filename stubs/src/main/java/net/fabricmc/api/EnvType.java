/* Stand-in for Fabric's loader API (no registry here serves it): only the members Conduit uses. */
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
