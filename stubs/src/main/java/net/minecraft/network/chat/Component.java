/* Stand-in for Minecraft (no registry here serves it): only the members Conduit calls and a host needs. */
package net.minecraft.network.chat;

/** Plain text shown to the player. */
public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }
}
