package com.galrono.conduit.client.ui;

import com.galrono.conduit.client.config.ClientConfig;
import com.galrono.conduit.client.download.ModDownloader;
import com.galrono.conduit.network.ManifestPayload;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists the mods a server needs and downloads them; when all are in, the mod switch screen offers the restart.
 */
public class ConduitDownloadScreen extends Screen {
    private static final int COL_WHITE = 0xFFFFFFFF;
    private static final int COL_MUTED = 0xFFB7C1CC;
    private static final int COL_GREEN = 0xFF65D887;
    private static final int COL_RED = 0xFFFF6B6B;
    private static final int COL_YELLOW = 0xFFFFD166;

    private final ClientConfig config = ClientConfig.get();
    private final ClientConfig.Theme theme = config.theme();
    private final Screen parent;
    private final String serverName;
    private final ModDownloader downloader;
    private CompletableFuture<Boolean> download;

    public ConduitDownloadScreen(Screen parent, String host, int gamePort, ManifestPayload manifest) {
        super(Component.literal("Conduit - Mod Setup"));
        this.parent = parent;
        this.serverName = manifest.serverName().isBlank() ? host : manifest.serverName();
        this.downloader = new ModDownloader(host, gamePort, manifest, config.showOptionalMods());
    }

    @Override
    protected void init() {
        // Also called after Download is pressed, so the old widgets go first.
        clearWidgets();
        if (download == null && config.autoStartDownloads()) download = downloader.start();
        int panelWidth = Math.min(width - 28, 500);
        int left = width / 2 - panelWidth / 2;
        int by = height / 2 + 86;
        int buttonWidth = Math.min(150, (panelWidth - 58) / 2);
        if (download == null) {
            addRenderableWidget(Button.builder(Component.literal("Download"), btn -> {
                download = downloader.start();
                init();
            }).bounds(left + 24, by, buttonWidth, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal("Cancel"), btn -> onClose())
            .bounds(left + panelWidth - 24 - buttonWidth, by, buttonWidth, 20).build());
    }

    /** Once every mod is in, the restart is offered. */
    @Override
    public void tick() {
        if (download != null && download.getNow(false)) {
            minecraft.setScreen(new ModSwitchScreen(serverName, parent));
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, config.dimBackground() ? 0xB0000000 : theme.background());
        int panelWidth = Math.min(width - 28, 500);
        int left = width / 2 - panelWidth / 2;
        int top = height / 2 - 120;
        int right = left + panelWidth;
        int bottom = top + 240;
        ConduitSettingsScreen.drawPanel(g, left, top, right, bottom, theme);

        int cx = width / 2;
        drawCentered(g, "CONDUIT MOD SETUP", cx, top + 16, theme.accentSoft());
        drawCentered(g, serverName + " needs " + downloader.rows().size() + " mod(s)", cx, top + 34, COL_WHITE);
        int y = top + 56;
        int rowHeight = config.compactDownloadUi() ? 11 : 24;
        for (ModDownloader.Row row : downloader.rows()) {
            String name = row.entry().modId() + (row.entry().required() ? "" : " (optional)");
            String details = config.showDownloadDetails() && !row.file().isEmpty() ? row.version() + "  " + row.file() : "";
            g.drawString(font, name, left + 24, y, COL_WHITE, true);
            String state = switch (row.state()) {
                case WAITING -> "waiting";
                case DOWNLOADING -> "downloading";
                case DONE -> "done";
                case FAILED -> "failed: " + row.reason();
            };
            int color = switch (row.state()) {
                case DONE -> COL_GREEN;
                case FAILED -> COL_RED;
                case DOWNLOADING -> COL_YELLOW;
                default -> COL_MUTED;
            };
            g.drawString(font, state, right - 24 - font.width(state), y, color, true);
            if (!details.isEmpty()) {
                // Compact rows put the details beside the name instead of on a line of their own.
                g.drawString(font, details, config.compactDownloadUi() ? left + 34 + font.width(name) : left + 34,
                    config.compactDownloadUi() ? y : y + 11, COL_MUTED, true);
            }
            y += rowHeight;
        }
        if (download == null) {
            drawCentered(g, "Press Download to fetch the mods from Modrinth.", cx, bottom - 52, COL_MUTED);
        } else if (download.isDone() && !download.getNow(false)) {
            drawCentered(g, "Setup failed; no mods were recorded for " + serverName + ".", cx, bottom - 52, COL_RED);
        }

        super.render(g, mx, my, delta);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    private void drawCentered(GuiGraphics g, String text, int cx, int y, int color) {
        g.drawString(font, text, cx - font.width(text) / 2, y, color, true);
    }
}
