/*
 * Shows a confirmation screen that lets the player either restart the game so a server's restored
 * mod set is loaded, or join with the mods already loaded. init places two buttons under a
 * centered panel, and render draws that panel with the same width formula, so the layout math in
 * the two methods must stay in sync. Restart & Join hands off to InstanceRestarter.restart, while
 * Join Anyway calls ConduitJoinInterceptor.bypassNextCheck and then returns to the parent screen.
 * The config and its theme are fetched when the screen is constructed.
 */
package com.galrono.conduit.client.ui;

import com.galrono.conduit.client.config.ClientConfig;
import com.galrono.conduit.client.network.ConduitJoinInterceptor;
import com.galrono.conduit.client.util.InstanceRestarter;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confirmation screen shown before Conduit restarts the client to load a server's saved mod set.
 */
public class ModSwitchScreen extends Screen {

  private static final Logger LOGGER = LoggerFactory.getLogger("Conduit/Switch");

  private static final int COL_WHITE = 0xFFFFFFFF;
  private static final int COL_MUTED = 0xFFB7C1CC;
  private static final int COL_GREEN = 0xFF65D887;
  private static final int COL_YELLOW = 0xFFFFD166;
  private static final int COL_BORDER = 0x55FFFFFF;

  private final ClientConfig config = ClientConfig.get();
  private final ClientConfig.Theme theme = config.theme();
  private final String serverName;
  private final Screen parent;

  public ModSwitchScreen(String serverName, Screen parent) {
    super(Component.literal("Conduit - Server Switch"));
    // A null name falls back to a generic phrase so the messages still read as sentences.
    this.serverName = serverName != null ? serverName : "this server";
    this.parent = parent;
  }

  @Override
  protected void init() {
    // The panel is 28 px narrower than the screen and capped at 500; render uses the same formula,
    // so the buttons line up with the panel's edges.
    int panelWidth = Math.min(this.width - 28, 500);
    int left = this.width / 2 - panelWidth / 2;
    // The 220-tall panel ends 110 px below center, so 20-px buttons placed at center+76 end at
    // center+96, inside the panel.
    int by = this.height / 2 + 76;
    // The 58 is two 24-px side margins plus a 10-px gap; for a 500-px panel, (500-58)/2 = 221,
    // which is capped to 150.
    int buttonWidth = Math.min(150, (panelWidth - 58) / 2);

    addRenderableWidget(Button.builder(Component.literal("Restart & Join"), btn -> {
          LOGGER.info("Player confirmed restart for server switch to '{}'", serverName);
          InstanceRestarter.restart();
        })
        .bounds(left + 24, by, buttonWidth, 20)
        .build());

    addRenderableWidget(Button.builder(Component.literal("Join Anyway"), btn -> {
          LOGGER.info("Player chose Join Anyway for '{}' - skipping swap restart", serverName);
          // The bypass is set before leaving the screen, so the interceptor's next check is
          // skipped.
          ConduitJoinInterceptor.bypassNextCheck();
          onClose();
        })
        .bounds(left + panelWidth - 24 - buttonWidth, by, buttonWidth, 20)
        .build());
  }

  @Override
  public void render(GuiGraphics g, int mx, int my, float delta) {
    if (config.dimBackground()) {
      // Dimming uses a fixed translucent black; otherwise the theme's background color fills the
      // screen.
      g.fill(0, 0, this.width, this.height, 0xB0000000);
    } else {
      g.fill(0, 0, this.width, this.height, theme.background());
    }

    int panelWidth = Math.min(this.width - 28, 500);
    int panelHeight = 220;
    int left = this.width / 2 - panelWidth / 2;
    int top = this.height / 2 - panelHeight / 2;
    int right = left + panelWidth;
    int bottom = top + panelHeight;
    drawPanel(g, left, top, right, bottom);

    int cx = this.width / 2;
    int y = top + 22;
    drawCentered(g, "CONDUIT MOD SYNC", cx, y, theme.accentSoft());
    y += 38;
    drawCentered(g, "Switching to " + serverName, cx, y, COL_WHITE);
    y += 18;
    drawCentered(g, "Conduit restored this server's saved mod set.", cx, y, COL_MUTED);
    y += 14;
    drawCentered(g, "Restart Minecraft so NeoForge can load the new jars.", cx, y, COL_MUTED);

    y += 22;
    drawCentered(g, "After restart, reconnect to " + serverName + ".", cx, y, COL_GREEN);

    y += 16;
    drawCentered(g, "Join Anyway may disconnect if the current loaded mods differ.", cx, y, COL_YELLOW);

    // The superclass draws the widgets, so calling it last keeps the buttons above the panel.
    super.render(g, mx, my, delta);
  }

  @Override
  public void onClose() {
    // Returns to the screen that opened this one.
    minecraft.setScreen(parent);
  }

  private void drawPanel(GuiGraphics g, int left, int top, int right, int bottom) {
    // A dark shadow offset by 4,5 is drawn first, then the body, a 2-px accent strip on top, and
    // 1-px borders on the bottom, left and right.
    g.fill(left + 4, top + 5, right + 4, bottom + 5, 0x66000000);
    g.fill(left, top, right, bottom, theme.panel());
    g.fill(left, top, right, top + 2, theme.accent());
    g.fill(left, bottom - 1, right, bottom, COL_BORDER);
    g.fill(left, top, left + 1, bottom, COL_BORDER);
    g.fill(right - 1, top, right, bottom, COL_BORDER);
  }

  private void drawCentered(GuiGraphics g, String text, int cx, int y, int color) {
    // Shifts left by half the text width so the text centers on cx, and draws it with a shadow.
    g.drawString(font, text, cx - font.width(text) / 2, y, color, true);
  }
}
