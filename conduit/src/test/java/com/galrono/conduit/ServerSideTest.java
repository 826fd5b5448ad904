/*
 * Tests the server half on Dist.DEDICATED_SERVER with one GameHost for the whole class. Each test
 * starts a server in serverDir with its own properties, and the stop after each test ends its HTTP
 * listener and task before the next start. The tests read the manifest over HTTP, capture the
 * Advertisement the configuration task sends, load configs from missing or bad files, and deliver
 * each client status to the server's Response handler.
 */
package com.galrono.conduit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrono.conduit.config.ServerConfig;
import com.galrono.conduit.manifest.ServerManifestProvider;
import com.galrono.conduit.network.PortDiscovery;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSideTest {
    private static final String MANIFEST = """
        {"serverName": "Test Server", "mods": [{"slug": "fast-mod", "modId": "fastmod"}, {"slug": "extra", "required": false}]}""";
    @TempDir static Path serverDir;
    private static GameHost host;

    @BeforeAll
    static void createMod() {
        host = new GameHost(Dist.DEDICATED_SERVER, serverDir);
    }

    @AfterEach
    void stopServer() {
        // Posted after every test, even one that already stopped, so the next startServer can bind
        // the same httpPort.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    private String getManifest() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.httpPort + "/manifest")).build();
        // A refused connection makes send throw IOException, which the tests use to show that
        // nothing is listening.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private PortDiscovery.Advertisement advertisement() {
        List<CustomPacketPayload> sent = new ArrayList<>();
        ((ICustomConfigurationTask) host.tasks(true).get(0)).run(sent::add);
        return (PortDiscovery.Advertisement) sent.get(0);
    }

    @Test
    void startServesTheManifestAndStopEndsIt() throws Exception {
        // The advertisement is expected to drop the trailing slash of publicBaseUrl.
        host.startServer(serverDir, "publicBaseUrl=https://mods.example.com/conduit/\n", MANIFEST);
        String manifest = getManifest();
        assertTrue(manifest.contains("\"serverName\":\"Test Server\"") && manifest.contains("\"minecraftVersion\":\"1.21.1\""));
        assertTrue(manifest.contains("{\"modId\":\"fastmod\",\"requiredVersion\":\"\",\"modrinthProjectId\":\"fast-mod\""));
        // extra has no modId in the manifest, so the served entry uses its slug, empty strings
        // fill the unset fields, and required is false.
        assertTrue(manifest.contains("{\"modId\":\"extra\",\"requiredVersion\":\"\",\"modrinthProjectId\":\"extra\",\"hashAlgorithm\":\"\",\"expectedHash\":\"\",\"required\":false}"));
        assertEquals(new PortDiscovery.Advertisement(host.httpPort, "https://mods.example.com/conduit"), advertisement());

        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        // After the stop the listener is gone and new joins get no task.
        assertThrows(IOException.class, this::getManifest);
        assertTrue(host.tasks(true).isEmpty());
    }

    @Test
    void disabledConfigServesAndAdvertisesNothing() throws Exception {
        // With enabled=false the server has neither a listener nor a task.
        host.startServer(serverDir, "enabled=false\n", MANIFEST);
        assertThrows(IOException.class, this::getManifest);
        assertTrue(host.tasks(true).isEmpty());
    }

    @Test
    void missingFilesAreWrittenWithDefaultsAndBadValuesFallBack() throws Exception {
        // A fresh folder with no files in it, so load has to create them.
        Path configDir = serverDir.resolve("fresh/config");
        ServerManifestProvider manifest = new ServerManifestProvider(configDir, "1.21.1");
        manifest.load();
        assertTrue(Files.exists(configDir.resolve("conduit/server-manifest.json")));
        assertTrue(manifest.getPayload().mods().isEmpty());
        // Defaults: enabled, all interfaces, DEFAULT_HTTP_PORT and no public URL.
        assertEquals(new ServerConfig(true, "0.0.0.0", Conduit.DEFAULT_HTTP_PORT, ""), ServerConfig.load(configDir));

        Files.writeString(configDir.resolve("conduit/conduit-server.properties"),
            "enabled=no\nbindAddress=[not-an-address]\nhttpPort=0\npublicBaseUrl=ftp://mods.example.com\n");
        assertEquals(new ServerConfig(true, "0.0.0.0", Conduit.DEFAULT_HTTP_PORT, ""), ServerConfig.load(configDir));
    }

    @Test
    void handshakeDisconnectsOnNeedsSetupAndFinishesOtherwise() throws Exception {
        host.startServer(serverDir, "", MANIFEST);
        assertTrue(host.tasks(false).isEmpty(), "a vanilla client gets no task");
        for (byte status : new byte[]{PortDiscovery.READY, PortDiscovery.NEEDS_SETUP, PortDiscovery.ENDPOINT_UNREACHABLE}) {
            // A new context per status keeps disconnected and finished from carrying over between
            // cases.
            GameHost.Context server = new GameHost.Context();
            host.deliver(new PortDiscovery.Response(status), server);
            // Only NEEDS_SETUP disconnects; READY and ENDPOINT_UNREACHABLE both finish the task,
            // so the login goes on.
            if (status == PortDiscovery.NEEDS_SETUP) {
                assertEquals("Conduit is preparing the required mods. Reconnect after setup finishes.", server.disconnected);
                assertNull(server.finished);
            } else {
                assertEquals(PortDiscovery.TASK_TYPE, server.finished);
                assertNull(server.disconnected);
            }
        }
    }
}
