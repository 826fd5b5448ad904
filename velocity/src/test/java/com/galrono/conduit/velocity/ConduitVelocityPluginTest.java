/*
 * Drives the Velocity plugin through the proxy events in the order a real connection fires them,
 * and checks its results. start() builds the plugin over a temporary data directory with a Logger
 * proxy that records warnings, and preLogin() supplies a fake login connection that records each
 * advertisement sent on conduit:http_port and answers it at once with a chosen status byte.
 * login() then runs the login event, whose allow or deny decision depends on the status stored at
 * pre-login. JUnit makes a new test instance per test, so the warnings list, the advertisements
 * list and the data directory start empty in each test.
 */
package com.galrono.conduit.velocity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.ServerLoginPluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.LoginPhaseConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

class ConduitVelocityPluginTest {
    /**
     * Empty for each test, so the first start() writes the defaults file; a later start() in the
     * same test reads whatever the test wrote there.
     */
    @TempDir Path dataDirectory;
    private final List<String> warnings = new ArrayList<>();
    /**
     * The bytes of every advertisement, in the order the pre-logins sent them, so index 0 is the
     * first login's.
     */
    private final List<byte[]> advertisements = new ArrayList<>();

    private ConduitVelocityPlugin start() {
        // Every Logger method goes through this handler, which records only warn calls and returns
        // null from every call.
        Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
            (proxy, method, args) -> {
                if (method.getName().equals("warn")) warnings.add(Arrays.toString(args));
                return null;
            });
        ConduitVelocityPlugin plugin = new ConduitVelocityPlugin(logger, dataDirectory);
        plugin.onProxyInitialize(new ProxyInitializeEvent());
        return plugin;
    }

    /** Pre-login through the given host with a client that answers the status. */
    private void preLogin(ConduitVelocityPlugin plugin, String user, String host, byte status) {
        plugin.onPreLogin(new PreLoginEvent(new LoginPhaseConnection() {
            @Override public Optional<InetSocketAddress> getVirtualHost() {
                return Optional.of(InetSocketAddress.createUnresolved(host, 25565));
            }

            @Override public void sendLoginPluginMessage(MinecraftChannelIdentifier id, byte[] contents, MessageConsumer consumer) {
                assertEquals("conduit:http_port", id.toString());
                advertisements.add(contents);
                // The reply comes back synchronously inside the send, so the status is already
                // recorded when preLogin returns and onLogin can read it.
                consumer.onMessageResponse(new byte[]{status});
            }
        }, user));
    }

    /** Pre-login, then login; returns whether the login was allowed. */
    private boolean login(ConduitVelocityPlugin plugin, String user, String host, byte status) {
        preLogin(plugin, user, host, status);
        return loginAllowed(plugin, user);
    }

    private static boolean loginAllowed(ConduitVelocityPlugin plugin, String user) {
        // The lambda is the player given to the event, and it supplies only the username.
        LoginEvent event = new LoginEvent(() -> user);
        plugin.onLogin(event);
        return event.getResult().isAllowed();
    }

    @Test
    void startWritesDefaultsAndBadValuesFallBackWithAWarning() throws Exception {
        start();
        String written = Files.readString(dataDirectory.resolve("conduit-velocity.properties"));
        assertTrue(written.contains("enabled=true") && written.contains("httpPort=25566"));
        assertTrue(warnings.isEmpty());

        // Both values are invalid: 70000 is above the largest port, and ftp is not an accepted
        // scheme. Each one yields one warning and falls back, giving the default port and an empty
        // URL below.
        Files.writeString(dataDirectory.resolve("conduit-velocity.properties"),
            "httpPort=70000\npublicBaseUrl=ftp://mods.example.com\n");
        login(start(), "steve", "play.example.com", ConduitProtocol.READY);
        assertEquals(2, warnings.size());
        // 25566 as a VarInt, then an empty URL.
        assertArrayEquals(new byte[]{(byte) 0xDE, (byte) 0xC7, 0x01, 0}, advertisements.get(0));
    }

    @Test
    void needsSetupDeniesOneLoginOnly() {
        // Two ideas are checked here. A denial uses up only the NEEDS_SETUP entry it came from,
        // and matching "Steve" with "steve" shows that names are compared without regard to case.
        // Over the three logins exactly one warning is logged.
        ConduitVelocityPlugin plugin = start();
        assertFalse(login(plugin, "Steve", "play.example.com", ConduitProtocol.NEEDS_SETUP));
        assertTrue(login(plugin, "steve", "play.example.com", ConduitProtocol.READY));
        assertTrue(login(plugin, "steve", "play.example.com", ConduitProtocol.ENDPOINT_UNREACHABLE));
        assertEquals(1, warnings.size());
    }

    @Test
    void hostOverrideIsAdvertisedForThatHost() throws Exception {
        // The host key has mixed case and a trailing dot, yet it matches LOBBY.example.com. The
        // default URL loses its trailing slash when advertised, while the override keeps its port
        // and path.
        Files.writeString(dataDirectory.resolve("conduit-velocity.properties"),
            "httpPort=300\npublicBaseUrl=https://mods.example.com/\nhost.Lobby.Example.com.=http://lobby.example.com:8080/conduit\n");
        ConduitVelocityPlugin plugin = start();
        login(plugin, "steve", "LOBBY.example.com", ConduitProtocol.READY);
        login(plugin, "steve", "play.example.com", ConduitProtocol.READY);
        assertEquals("http://lobby.example.com:8080/conduit", url(advertisements.get(0)));
        assertEquals("https://mods.example.com", url(advertisements.get(1)));
    }

    /** Skips the port (300 is a two-byte VarInt: AC 02) and the one-byte length. */
    private static String url(byte[] advertisement) {
        assertArrayEquals(new byte[]{(byte) 0xAC, 0x02}, Arrays.copyOf(advertisement, 2));
        // The third byte is the URL length and must equal the bytes that remain, which holds only
        // while the URL is under 128 bytes.
        assertEquals(advertisement.length - 3, advertisement[2]);
        return new String(advertisement, 3, advertisement.length - 3, StandardCharsets.UTF_8);
    }

    @Test
    void backendQueryIsAnsweredReadyOnlyOnTheConduitChannel() {
        ConduitVelocityPlugin plugin = start();
        var conduit = new ServerLoginPluginMessageEvent(MinecraftChannelIdentifier.from("conduit:http_port"));
        var other = new ServerLoginPluginMessageEvent(MinecraftChannelIdentifier.from("other:channel"));
        plugin.onBackendLoginQuery(conduit);
        plugin.onBackendLoginQuery(other);
        assertArrayEquals(new byte[]{ConduitProtocol.READY}, conduit.getResult().response());
        // A query on any channel other than conduit:http_port is left with no response set.
        assertNull(other.getResult().response());
    }

    @Test
    void disconnectDropsAnUnconsumedEntry() {
        ConduitVelocityPlugin plugin = start();
        preLogin(plugin, "alex", "play.example.com", ConduitProtocol.NEEDS_SETUP);
        // The disconnect uses "Alex" with a different case, yet it still removes the pending
        // NEEDS_SETUP entry for "alex", so that user's next login is allowed.
        plugin.onDisconnect(new DisconnectEvent(() -> "Alex"));
        assertTrue(loginAllowed(plugin, "alex"));
    }
}
