/*
 * Hooks the mod into NeoForge and, during the login configuration phase, tells clients where the
 * server's HTTP endpoint is. Server start and stop drive the shared runtime, whose port and public
 * base URL are read again for each connecting client. A client that has the payload channel gets a
 * configuration task that sends an Advertisement. Its Response either disconnects the client or
 * finishes that task. On the physical client the constructor also starts the client-side code.
 */
package com.galrono.conduit;

import com.galrono.conduit.client.ConduitClient;
import com.galrono.conduit.network.PortDiscovery;
import com.galrono.conduit.server.ConduitServerRuntime;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Conduit NeoForge entrypoint. */
@Mod(Conduit.MOD_ID)
public class Conduit {
    public static final String MOD_ID = "conduit";
    public static final Logger LOGGER = LoggerFactory.getLogger("Conduit");
    public static final int DEFAULT_HTTP_PORT = 25566;

    /**
     * Shared by the lifecycle handlers and the configuration task, so the advertised port reflects
     * whatever the last start call set up.
     */
    private final ConduitServerRuntime serverRuntime = new ConduitServerRuntime();

    public Conduit(IEventBus modBus) {
        modBus.addListener(this::registerPayloads);
        modBus.addListener(this::registerConfigurationTask);
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStopped);

        if (FMLEnvironment.dist == Dist.CLIENT) {
            ConduitClient.initialize();
        }
        LOGGER.info("Conduit NeoForge 1.1.0 initialized");
    }

    /**
     * Optional so vanilla clients connect without modification. A client response of 1
     * means it must wait for Conduit setup and is disconnected; any other status finishes
     * the configuration task so the client logs in.
     */
    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar reg = event.registrar("1").optional();
        // Only a physical client ever receives the advertisement, so a dedicated server registers
        // no handler (null) for it.
        reg.configurationToClient(PortDiscovery.Advertisement.TYPE, PortDiscovery.Advertisement.CODEC,
                FMLEnvironment.dist == Dist.CLIENT ? ConduitClient::handleAdvertisement : null);
        reg.configurationToServer(PortDiscovery.Response.TYPE, PortDiscovery.Response.CODEC,
                (msg, ctx) -> {
                    if (msg.status() == PortDiscovery.NEEDS_SETUP) {
                        ctx.disconnect(Component.literal("Conduit is preparing the required mods. Reconnect after setup finishes."));
                    } else {
                        // An unreachable endpoint does not block login; it is only logged before
                        // the task is finished like any other non-setup status.
                        if (msg.status() == PortDiscovery.ENDPOINT_UNREACHABLE) {
                            LOGGER.warn("Client could not reach the optional Conduit endpoint; allowing login");
                        }
                        // The task type must match the one returned by the registered task, or the
                        // pending configuration task is never completed.
                        ctx.finishCurrentTask(PortDiscovery.TASK_TYPE);
                    }
                });
    }

    private void registerConfigurationTask(RegisterConfigurationTasksEvent event) {
        ICommonPacketListener listener = event.getListener();
        // Clients without the channel, such as vanilla ones, get no task, so they are never left
        // waiting on a reply they cannot send.
        if (!listener.hasChannel(PortDiscovery.Advertisement.TYPE)) return;
        int port = serverRuntime.advertisedHttpPort();
        // A non-positive port is treated as nothing to advertise, and login continues without the
        // task.
        if (port <= 0) return;
        // The payload is built once, when the connection registers its tasks, not when the task
        // runs.
        PortDiscovery.Advertisement payload = new PortDiscovery.Advertisement(
                port,
                serverRuntime.advertisedPublicBaseUrl());
        event.register(new ICustomConfigurationTask() {
            // Sends the advertisement and returns; the task stays open until the Response handler
            // finishes it.
            @Override public void run(Consumer<CustomPacketPayload> sender) { sender.accept(payload); }
            @Override public ConfigurationTask.Type type() { return PortDiscovery.TASK_TYPE; }
        });
    }

    private void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        // The runtime receives the server directory and version at startup.
        serverRuntime.start(server.getServerDirectory(), server.getServerVersion());
    }

    private void onServerStopped(ServerStoppedEvent event) {
        serverRuntime.stop();
    }
}
