/* Stand-in for Minecraft (no registry here serves it): only the members Conduit calls and a host needs. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Draws nothing: keeps the text it is given, in order, so a host can print a screen. */
public class GuiGraphics {
    private final List<String> text = new ArrayList<>();

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        this.text.add(text);
        return x + font.width(text);
    }

    public List<String> text() {
        return text;
    }
}
