/* Stand-in for Minecraft (no registry here serves it): only the members Conduit calls and a host needs. */
package net.minecraft.client.gui;

/** Measures text; every character is taken as 6 pixels wide. */
public class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}
