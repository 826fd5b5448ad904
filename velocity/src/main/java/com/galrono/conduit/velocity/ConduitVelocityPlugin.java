/*
 * Connects players to the optional client-side setup flow during Velocity's login. On pre-login,
 * when enabled, it picks the endpoint for the hostname the player joined and sends it on the
 * conduit:http_port channel. A NEEDS_SETUP reply is parked in pendingStatuses under the lowercased
 * username, and the following LoginEvent takes that entry and denies the login with a reconnect
 * message. Every other reply lets the login continue. Backend servers querying the same channel
 * are answered READY by the proxy, and disconnects drop leftover entries. Until onProxyInitialize
 * sets config, every handler does nothing.
 */
package com.galrono.conduit.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.ServerLoginPluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.LoginPhaseConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

@Plugin(id = "conduit-velocity", name = "Conduit Velocity", version = "1.1.0",
    description = "Velocity login bridge for the optional Conduit client mod",
    authors = "example-author")
public final class ConduitVelocityPlugin {
    private static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from("conduit:http_port");

    private final Logger logger;
    private final Path dataDirectory;
    /**
     * Written from the response callback and read by the event handlers, so a concurrent map is
     * used; only NEEDS_SETUP values are ever stored.
     */
    private final Map<String, Byte> pendingStatuses = new ConcurrentHashMap<>();
    /**
     * Each handler reads this once into a local, so it works from one config for its whole run.
     */
    private volatile VelocityConfig config;

    @Inject
    public ConduitVelocityPlugin(Logger logger, @DataDirectory Path dataDirectory) {
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        config = VelocityConfig.load(dataDirectory, logger);
        logger.info("Conduit Velocity initialized; optional login discovery is {}",
            config.enabled() ? "enabled" : "disabled");
    }

    @Subscribe
    public void onPreLogin(PreLoginEvent event) {
        VelocityConfig current = config;
        if (current == null || !current.enabled()) return;

        // Without a LoginPhaseConnection no login plugin message can be sent, so the player logs
        // in with no query at all.
        if (!(event.getConnection() instanceof LoginPhaseConnection connection)) {
            logger.warn("Connection for {} does not support Velocity login plugin messages", event.getUsername());
            return;
        }

        String username = key(event.getUsername());
        // With no virtual host the empty string normalizes to no override, so the default
        // publicBaseUrl is sent.
        String joinedHost = connection.getVirtualHost().map(InetSocketAddress::getHostString).orElse("");
        VelocityConfig.Endpoint endpoint = current.endpointFor(joinedHost);
        byte[] advertisement = ConduitProtocol.advertisement(endpoint.port(), endpoint.publicBaseUrl());
        // Clears any entry left under this name by an earlier attempt before a new query starts.
        pendingStatuses.remove(username);
        // A null or empty reply becomes READY in responseStatus, so a client that gives no payload
        // is let through.
        connection.sendLoginPluginMessage(CHANNEL, advertisement, response -> {
            byte status = ConduitProtocol.responseStatus(response);
            if (status == ConduitProtocol.NEEDS_SETUP) {
                pendingStatuses.put(username, status);
                logger.info("Conduit setup requested for {} joining {}", event.getUsername(), joinedHost);
            } else {
                pendingStatuses.remove(username);
                if (status == ConduitProtocol.ENDPOINT_UNREACHABLE) {
                    logger.warn("{} could not reach the optional Conduit endpoint for {}; allowing login",
                        event.getUsername(), joinedHost);
                }
            }
        });
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        // remove consumes the entry, so one NEEDS_SETUP reply denies one login only; the next
        // connection sends a fresh query.
        Byte status = pendingStatuses.remove(key(event.getPlayer().getUsername()));
        if (status != null && status.byteValue() == ConduitProtocol.NEEDS_SETUP) {
            event.setResult(ResultedEvent.ComponentResult.denied(Component.text(
                "Conduit is preparing the recommended mods. Reconnect after setup finishes.")));
        }
    }

    @Subscribe
    public void onBackendLoginQuery(ServerLoginPluginMessageEvent event) {
        // Queries on other channels are left untouched for other handlers.
        if (!CHANNEL.equals(event.getIdentifier())) return;
        VelocityConfig current = config;
        if (current == null || !current.enabled()) return;
        // When disabled the event is not changed and the query is handled as if this plugin were
        // absent.
        event.setResult(ServerLoginPluginMessageEvent.ResponseResult.reply(new byte[]{ConduitProtocol.READY}));
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Drops an entry that a LoginEvent never consumed, for example when the connection ends
        // first.
        pendingStatuses.remove(key(event.getPlayer().getUsername()));
    }

    /**
     * Lowercasing with Locale.ROOT makes "Steve" and "steve" share one key whatever the server's
     * default locale is.
     */
    private static String key(String username) {
        return username.toLowerCase(Locale.ROOT);
    }
}
