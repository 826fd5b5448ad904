/*
 * Runs the client's setup flow against a server started through GameHost. Before all tests it
 * writes three jar files into modrinthDir under slug/version/file paths, serves that folder with
 * ModrinthStandIn, and starts a server whose manifest lists fast-mod as required and extra as
 * optional. Before each test the API base, the client config and the screen are reset, so any test
 * may change them. Each test joins its own address, expects NEEDS_SETUP, lets the connection
 * close, and then checks the screen, the mods folder or the per-server record.
 */
package com.galrono.conduit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrono.conduit.client.config.ClientConfig;
import com.galrono.conduit.client.ui.ConduitDownloadScreen;
import com.galrono.conduit.client.ui.ModSwitchScreen;
import com.galrono.conduit.network.PortDiscovery;
import com.modrinth.api.ModrinthStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadTest {
    /**
     * Static temp directories live for the whole class, so all tests share one game folder and one
     * running server.
     */
    @TempDir static Path gameDir;
    @TempDir static Path serverDir;
    @TempDir static Path modrinthDir;
    private static GameHost host;
    private static ModrinthStandIn modrinth;

    @BeforeAll
    static void startGame() throws Exception {
        // fast-mod gets two versions so the tests can check that only the newer one, 1.1, is
        // installed.
        for (String jar : new String[]{"fast-mod/1.0/fast-mod-1.0.jar", "fast-mod/1.1/fast-mod-1.1.jar", "extra/2.0/extra-2.0.jar"}) {
            Files.createDirectories(modrinthDir.resolve(jar).getParent());
            Files.writeString(modrinthDir.resolve(jar), "jar " + jar);
        }
        modrinth = new ModrinthStandIn(modrinthDir);
        host = new GameHost(Dist.CLIENT, gameDir);
        host.startServer(serverDir, "", """
            {"serverName": "Test Server", "mods": [{"slug": "fast-mod", "modId": "fastmod"}, {"slug": "extra", "required": false}]}""");
    }

    @BeforeEach
    void defaultSettings() throws Exception {
        // Reset before each test because the hash test points this property at its own HTTP
        // server.
        System.setProperty("conduit.modrinthApi", modrinth.apiBase());
        // Deleting the file before load gives each test the settings that load produces with no
        // file, whatever an earlier test saved.
        Files.deleteIfExists(ClientConfig.configPath());
        ClientConfig.load();
        // disconnectAndTick stops at the first non-null screen, so the screen is cleared here to
        // make that screen the one this join opens.
        Minecraft.getInstance().setScreen(null);
    }

    /** A first join is sent to setup; the download screen opens once the login has ended. */
    private static void joinToSetup(String ip) throws Exception {
        GameHost.Context client = new GameHost.Context();
        assertEquals(PortDiscovery.NEEDS_SETUP, host.join(ip, client));
        GameHost.disconnectAndTick(client);
        assertInstanceOf(ConduitDownloadScreen.class, Minecraft.getInstance().screen);
    }

    /**
     * Lines are joined with newlines, so a check such as "extra (optional)\nwaiting" matches two
     * adjacent lines.
     */
    private static String screenText() {
        GuiGraphics graphics = new GuiGraphics();
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0);
        return String.join("\n", graphics.text());
    }

    @Test
    void setupInstallsTheNewestJarsThenOffersTheRestartAndTheNextJoinIsReady() throws Exception {
        // Each test joins a different port, so its record under config/conduit/servers cannot
        // collide with another test's.
        joinToSetup("127.0.0.1:1");
        // Before Download is pressed, the optional mod is listed in a waiting state.
        assertTrue(screenText().contains("extra (optional)\nwaiting"), screenText());
        GameHost.click("Download");
        GameHost.tickUntil(screen -> screen instanceof ModSwitchScreen);
        Path mods = gameDir.resolve("mods");
        assertTrue(Files.exists(mods.resolve("fast-mod-1.1.jar")) && Files.exists(mods.resolve("extra-2.0.jar")));
        assertFalse(Files.exists(mods.resolve("fast-mod-1.0.jar")));
        assertEquals(PortDiscovery.READY, host.join("127.0.0.1:1", new GameHost.Context()));
    }

    @Test
    void withOptionalModsOffTheyAreNeitherListedNorFetched() throws Exception {
        ClientConfig config = ClientConfig.get();
        config.setShowOptionalMods(false);
        // With auto start on, the download begins without a click, so this test never presses
        // Download.
        config.setAutoStartDownloads(true);
        config.save();
        joinToSetup("127.0.0.1:2");
        assertFalse(screenText().contains("extra"));
        GameHost.tickUntil(screen -> screen instanceof ModSwitchScreen);
        // The record's file name is the address with its dots and colon turned into underscores.
        String record = Files.readString(gameDir.resolve("config/conduit/servers/127_0_0_1_2.json"));
        assertTrue(record.contains("fast-mod-1.1.jar") && !record.contains("extra"), record);
    }

    @Test
    void aJarWhoseHashDoesNotMatchFailsAndWritesNoRecord() throws Exception {
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + api.getAddress().getPort();
        api.createContext("/", exchange -> {
            // Paths ending in /version get a one-entry version list whose primary file points back
            // to this server's /f.jar with a declared sha512; every other path, the jar included,
            // gets the body "jar".
            byte[] body = (exchange.getRequestURI().getPath().endsWith("/version") ? "[{\"version_number\": \"1.0\", \"files\": [{\"url\": \""
                + base + "/f.jar\", \"filename\": \"f.jar\", \"primary\": true, \"hashes\": {\"sha512\": \"00\"}}]}]" : "jar")
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        System.setProperty("conduit.modrinthApi", base);
        try {
            joinToSetup("127.0.0.1:3");
            GameHost.click("Download");
            // The predicate ignores its screen argument and polls the rendered text, because the
            // failure shows on the current screen rather than on a new one.
            GameHost.tickUntil(screen -> screenText().contains("Setup failed"));
            assertTrue(screenText().contains("failed: sha512 of f.jar does not match"), screenText());
            assertFalse(Files.exists(gameDir.resolve("config/conduit/servers/127_0_0_1_3.json")));
            assertFalse(Files.exists(gameDir.resolve("mods/f.jar")));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            api.stop(0);
        }
    }
}
