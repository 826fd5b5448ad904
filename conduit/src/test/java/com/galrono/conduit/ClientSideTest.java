package com.galrono.conduit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrono.conduit.client.compat.ConduitModMenuApi;
import com.galrono.conduit.client.download.ServerInstallRecord;
import com.galrono.conduit.client.ui.ModSwitchScreen;
import com.galrono.conduit.manifest.ModEntry;
import com.galrono.conduit.network.ManifestPayload;
import com.galrono.conduit.network.PortDiscovery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientSideTest {
    @TempDir static Path gameDir;
    @TempDir static Path serverDir;
    private static GameHost host;

    @BeforeAll
    static void startGame() throws Exception {
        record("stale_1", "gone.jar");
        record("kept_1", "kept.jar");
        Files.createDirectories(gameDir.resolve("conduit-stash/kept_1"));
        Files.writeString(gameDir.resolve("conduit-stash/kept_1/kept.jar"), "jar");
        host = new GameHost(Dist.CLIENT, gameDir);
        host.startServer(serverDir, "", """
            {"serverName": "Test Server", "mods": [{"slug": "fast-mod", "modId": "fastmod"}, {"slug": "extra", "required": false}]}""");
    }

    @BeforeEach
    void noScreen() {
        Minecraft.getInstance().setScreen(null);
    }

    private static void record(String stem, String jar) throws Exception {
        Path servers = Files.createDirectories(gameDir.resolve("config/conduit/servers"));
        Files.writeString(servers.resolve(stem + ".json"), "{\"mods\": [{\"modId\": \"m\", \"jarFilename\": \"" + jar + "\"}]}");
    }

    @Test
    void clientStartWritesConfigAndDeletesStaleRecords() {
        assertTrue(Files.exists(gameDir.resolve("config/conduit/client.json")));
        assertFalse(Files.exists(gameDir.resolve("config/conduit/servers/stale_1.json")));
        assertTrue(Files.exists(gameDir.resolve("config/conduit/servers/kept_1.json")));
    }

    @Test
    void answersNeedsSetupUntilInstalledThenReconcilesTheModsFolder() throws Exception {
        assertEquals(PortDiscovery.NEEDS_SETUP, host.join("127.0.0.1:1", new GameHost.Context()));

        Path mods = Files.createDirectories(gameDir.resolve("mods"));
        Files.writeString(mods.resolve("fast.jar"), "jar");
        ServerInstallRecord.forServer("127.0.0.1", 1).save("Test Server",
            List.of(new ModEntry("fastmod", "1.0", "fast-mod", "sha512", "00", true)), Map.of("fastmod", "fast.jar"));
        assertEquals(PortDiscovery.READY, host.join("127.0.0.1:1", new GameHost.Context()));

        // Another server's jar is loaded and this server's jar is stashed.
        ServerInstallRecord.forServer("127.0.0.1", 2).save("Other", List.of(), Map.of("othermod", "other.jar"));
        Files.writeString(mods.resolve("other.jar"), "jar");
        Path stash = Files.createDirectories(gameDir.resolve("conduit-stash/127_0_0_1_1"));
        Files.move(mods.resolve("fast.jar"), stash.resolve("fast.jar"));
        GameHost.Context client = new GameHost.Context();
        assertEquals(PortDiscovery.NEEDS_SETUP, host.join("127.0.0.1:1", client));
        assertTrue(Files.exists(mods.resolve("fast.jar")) && Files.exists(gameDir.resolve("conduit-stash/127_0_0_1_2/other.jar")));
        Minecraft.getInstance().tick();
        assertNull(Minecraft.getInstance().screen, "nothing opens while the login lasts");
        GameHost.disconnectAndTick(client);
        assertInstanceOf(ModSwitchScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void aJarThatTwoServersListIsRestoredForEitherAfterAThirdServerStashedIt() throws Exception {
        Path mods = Files.createDirectories(gameDir.resolve("mods"));
        Files.writeString(mods.resolve("shared.jar"), "jar");
        for (int port = 5; port <= 7; port++) {
            ServerInstallRecord.forServer("127.0.0.1", port).save("Test Server", List.of(new ModEntry("fastmod", "1.0", "fast-mod",
                "sha512", "00", true)), Map.of("fastmod", port < 7 ? "shared.jar" : "seven.jar"));
        }
        for (String owner : new String[]{"127.0.0.1:5", "127.0.0.1:6"}) {
            host.join("127.0.0.1:7", new GameHost.Context());
            assertFalse(Files.exists(mods.resolve("shared.jar")));
            host.join(owner, new GameHost.Context());
            assertTrue(Files.exists(mods.resolve("shared.jar")), owner);
        }
        Files.delete(mods.resolve("shared.jar"));
    }

    @Test
    void aRequiredVersionIsNotMetByAnOlderOrUnknownRecordedVersion() {
        ServerInstallRecord record = ServerInstallRecord.forServer("127.0.0.1", 4);
        ManifestPayload manifest = new ManifestPayload("Test Server", "1.21.1",
            List.of(new ModEntry("fastmod", "1.2.3", "fast-mod", "", "", true)));
        Map.of("1.2", false, "", false, "1.2.3+mc1.21", true).forEach((recorded, satisfied) -> {
            record.save("Test Server", List.of(new ModEntry("fastmod", recorded, "fast-mod", "sha512", "00", true)), Map.of());
            assertEquals(satisfied, record.isSatisfied(manifest), recorded);
        });
    }

    @Test
    void unreachableEndpointAnswersTwoAndJoinAnywaySkipsOneCheck() throws Exception {
        PortDiscovery.Advertisement closed = new PortDiscovery.Advertisement(GameHost.freePort(), "");
        Minecraft.getInstance().setCurrentServer(new ServerData("Test", "127.0.0.1:3"));
        GameHost.Context client = new GameHost.Context();
        host.deliver(closed, client);
        assertEquals(PortDiscovery.ENDPOINT_UNREACHABLE, client.status());

        Minecraft.getInstance().setScreen(new ModSwitchScreen("Test Server", null));
        GameHost.click("Join Anyway");
        assertNull(Minecraft.getInstance().screen);
        for (byte expected : new byte[]{PortDiscovery.READY, PortDiscovery.ENDPOINT_UNREACHABLE}) {
            client = new GameHost.Context();
            host.deliver(closed, client);
            assertEquals(expected, client.status());
        }
    }

    @Test
    void settingsScreenSavesEachChangeAndDoneReturns() throws Exception {
        Screen parent = new ModSwitchScreen("parent", null);
        Minecraft.getInstance().setScreen(new ConduitModMenuApi().getModConfigScreenFactory().create(parent));
        GameHost.click("Theme: conduit");
        GameHost.click("Compact download UI: Off");
        GameHost.click("Show optional mods: On");
        String saved = Files.readString(gameDir.resolve("config/conduit/client.json"));
        assertTrue(saved.contains("\"theme\": \"emerald\"") && saved.contains("\"compactDownloadUi\": true")
            && saved.contains("\"showOptionalMods\": false"), saved);
        GameHost.click("Done");
        assertEquals(parent, Minecraft.getInstance().screen);
    }
}
