/*
 * Shows an editable view of the client config. Each setting button changes one config value, saves
 * at once and calls init() again, so every label is rebuilt from the new state. render fills the
 * background, draws a themed panel, headings, the config path and a footer with the last save
 * result, then lets super.render draw the widgets. Layout is recomputed from the current screen
 * size each time, and Done returns to the parent screen.
 */
package com.galrono.conduit.client.ui;

import com.galrono.conduit.client.config.ClientConfig;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConduitSettingsScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger("Conduit/Settings");
    private static final int COL_WHITE = 0xFFFFFFFF;
    private static final int COL_MUTED = 0xFFB7C1CC;
    private static final int COL_GREEN = 0xFF65D887;
    private static final int COL_RED = 0xFFFF6B6B;
    private static final int COL_BORDER = 0x55FFFFFF;

    private final Screen parent;
    /**
     * Read once in the constructor; every button edits and saves this same object.
     */
    private ClientConfig config;
    /**
     * An empty footer draws nothing; otherwise it holds the outcome of the latest save.
     */
    private String footer = "";
    private int footerColor = COL_MUTED;

    public ConduitSettingsScreen(Screen parent) {
        super(Component.literal("Conduit Settings"));
        this.parent = parent;
        this.config = ClientConfig.get();
    }

    @Override
    protected void init() {
        // init() runs again after every click, so old buttons must be cleared or they would pile
        // up under the new ones.
        clearWidgets();

        ClientConfig.Theme theme = config.theme();
        int panelWidth = Math.min(width - 28, 360);
        int left = width / 2 - panelWidth / 2;
        // Rows start below the headings drawn at top + 18 and top + 32, and step 21 px for 18 px
        // buttons, leaving a 3 px gap.
        int y = panelTop() + 44;
        int buttonWidth = panelWidth - 48;

        addRenderableWidget(Button.builder(Component.literal("Theme: " + theme.name().toLowerCase()), btn -> {
            config.cycleTheme();
            save("Theme saved.");
            // The rebuild is what updates the "Theme:" label to the cycled value.
            init();
        }).bounds(left + 24, y, buttonWidth, 18).build());
        y += 21;
        addToggle(left + 24, y, buttonWidth, "Compact download UI", config.compactDownloadUi(),
            value -> config.setCompactDownloadUi(value));
        y += 21;
        addToggle(left + 24, y, buttonWidth, "Auto-start downloads", config.autoStartDownloads(),
            value -> config.setAutoStartDownloads(value));
        y += 21;
        addToggle(left + 24, y, buttonWidth, "Show download details", config.showDownloadDetails(),
            value -> config.setShowDownloadDetails(value));
        y += 21;
        addToggle(left + 24, y, buttonWidth, "Dim backgrounds", config.dimBackground(),
            value -> config.setDimBackground(value));
        y += 21;
        addToggle(left + 24, y, buttonWidth, "Show optional mods", config.showOptionalMods(),
            value -> config.setShowOptionalMods(value));

        // Anchors Done 26 px above the panel bottom. On short screens the panel height is height -
        // 28, so Done moves down to sit below the last toggle instead of over it.
        int bottomY = Math.max(panelBottom() - 26, y + 24);
        addRenderableWidget(Button.builder(Component.literal("Done"), btn -> onClose())
            .bounds(left + 24, bottomY, buttonWidth, 18).build());
    }

    /**
     * The handler negates the value captured when the button was built, which stays correct only
     * because init() rebuilds the button after each click. For example, "Dim backgrounds: On" sets
     * false, saves and shows "Dim backgrounds off.".
     */
    private void addToggle(int x, int y, int width, String label, boolean value, ToggleSetter setter) {
        addRenderableWidget(Button.builder(Component.literal(label + ": " + onOff(value)), btn -> {
            boolean next = !value;
            setter.set(next);
            save(label + " " + onOff(next).toLowerCase() + ".");
            init();
        }).bounds(x, y, width, 18).build());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        ClientConfig.Theme theme = config.theme();
        // With dimming on, translucent black replaces the theme background.
        g.fill(0, 0, width, height, config.dimBackground() ? 0xB0000000 : theme.background());
        int left = panelLeft();
        int top = panelTop();
        int right = panelRight();
        int bottom = panelBottom();
        drawPanel(g, left, top, right, bottom, theme);

        drawCentered(g, "CONDUIT", width / 2, top + 18, theme.accentSoft());
        drawCentered(g, "Settings", width / 2, top + 32, COL_WHITE);
        drawCentered(g, "config/conduit/client.json", width / 2, bottom - 46, COL_MUTED);
        if (!footer.isEmpty()) {
            // Sits 11 px below the config path line.
            drawCentered(g, footer, width / 2, bottom - 35, footerColor);
        }

        super.render(g, mx, my, delta);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /**
     * The in-memory change is kept either way; only the footer text and colour report whether
     * writing succeeded.
     */
    private void save(String message) {
        try {
            config.save();
            footer = message;
            footerColor = COL_GREEN;
        } catch (IOException e) {
            LOGGER.warn("Failed to save Conduit client config: {}", e.getMessage());
            footer = "Could not save config.";
            footerColor = COL_RED;
        }
    }

    private static String onOff(boolean value) {
        return value ? "On" : "Off";
    }

    private int panelWidth() {
        // The panel keeps a 14 px margin per side up to 360 px: a width of 300 gives 272, and 400
        // gives 360.
        return Math.min(width - 28, 360);
    }

    private int panelHeight() {
        return Math.min(height - 28, 252);
    }

    private int panelLeft() {
        return width / 2 - panelWidth() / 2;
    }

    private int panelRight() {
        return panelLeft() + panelWidth();
    }

    private int panelTop() {
        // Centres the panel vertically: a height of 200 gives a panel height of 172 and a top of
        // 100 - 86 = 14.
        return height / 2 - panelHeight() / 2;
    }

    private int panelBottom() {
        return panelTop() + panelHeight();
    }

    /**
     * Draws a shadow offset by 4 and 5 px, then the body, a 2 px accent strip along the top, and 1
     * px borders on the bottom, left and right edges.
     */
    static void drawPanel(GuiGraphics g, int left, int top, int right, int bottom, ClientConfig.Theme theme) {
        g.fill(left + 4, top + 5, right + 4, bottom + 5, 0x66000000);
        g.fill(left, top, right, bottom, theme.panel());
        g.fill(left, top, right, top + 2, theme.accent());
        g.fill(left, bottom - 1, right, bottom, COL_BORDER);
        g.fill(left, top, left + 1, bottom, COL_BORDER);
        g.fill(right - 1, top, right, bottom, COL_BORDER);
    }

    private void drawCentered(GuiGraphics g, String text, int cx, int y, int color) {
        // Halves the text width to centre it on cx and draws it with a shadow.
        g.drawString(this.font, text, cx - this.font.width(text) / 2, y, color, true);
    }

    /**
     * Lets each toggle pass its config setter as a lambda.
     */
    private interface ToggleSetter {
        void set(boolean value);
    }
}
