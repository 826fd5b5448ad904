package com.galrono.conduit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.galrono.conduit.network.PortDiscovery;

import io.netty.channel.embedded.EmbeddedChannel;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Does the game's part for the tests: Conduit on a mod bus, its payload handlers, a server start and a join. */
final class GameHost {
    final IEventBus modBus = BusBuilder.builder().build();
    final RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
    final int httpPort = freePort();

    GameHost(Dist dist, Path gameDir) {
        FMLEnvironment.dist = dist;
        FMLPaths.loadAbsolutePaths(gameDir);
        new Conduit(modBus);
        modBus.post(payloads);
    }

    /** Starts the server in serverDir with this config (after the bind address and port) and manifest file. */
    void startServer(Path serverDir, String properties, String manifest) throws Exception {
        Path conduitDir = Files.createDirectories(serverDir.resolve("config/conduit"));
        Files.writeString(conduitDir.resolve("conduit-server.properties"),
            "bindAddress=127.0.0.1\nhttpPort=" + httpPort + "\n" + properties);
        Files.writeString(conduitDir.resolve("server-manifest.json"), manifest);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(new MinecraftServer(serverDir, "1.21.1")));
    }

    /** The configuration tasks Conduit registers for a player whose client has or lacks the channel. */
    List<ConfigurationTask> tasks(boolean hasChannel) {
        return modBus.post(new RegisterConfigurationTasksEvent(type -> hasChannel)).tasks();
    }

    /** Sends a payload as the other side does: through its codec to the handler registered for it. */
    void deliver(CustomPacketPayload payload, IPayloadContext context) {
        payloads.registrations().get(payload.type()).deliver(payload, context);
    }

    /** A player joins the server at ip: the task's advertisement goes to the client, whose answer is returned. */
    byte join(String ip, Context client) throws Exception {
        Minecraft.getInstance().setCurrentServer(new ServerData("Test", ip));
        List<ConfigurationTask> tasks = tasks(true);
        assertEquals(1, tasks.size(), "one Conduit task");
        ((ICustomConfigurationTask) tasks.get(0)).run(payload -> deliver(payload, client));
        return client.status();
    }

    /**
     * The connection of a login answered NEEDS_SETUP closes; the client ticks until a screen opens, as the client
     * may still be hooking its cleanup to the connection when it has answered.
     */
    static void disconnectAndTick(Context client) throws InterruptedException {
        client.connection.channel().close();
        tickUntil(screen -> screen != null);
    }

    static void tickUntil(Predicate<Screen> done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Minecraft.getInstance().tick();
            if (done.test(Minecraft.getInstance().screen)) return;
            Thread.sleep(50);
        }
        fail("the client did not reach the expected screen");
    }

    /** Presses the current screen's button whose label starts with this text. */
    static void click(String label) {
        Minecraft.getInstance().screen.children().stream()
            .filter(button -> button.getMessage().getString().startsWith(label)).findFirst().orElseThrow().onPress();
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One side's view of a connection, recording what the handler did with it. */
    static final class Context implements IPayloadContext {
        final CompletableFuture<CustomPacketPayload> replied = new CompletableFuture<>();
        final Connection connection = new Connection(new EmbeddedChannel());
        String disconnected;
        ConfigurationTask.Type finished;

        /** The status the client answered with. */
        byte status() throws Exception {
            return ((PortDiscovery.Response) replied.get(10, TimeUnit.SECONDS)).status();
        }

        @Override public void reply(CustomPacketPayload payload) { replied.complete(payload); }
        @Override public void disconnect(Component reason) { disconnected = reason.getString(); }
        @Override public void finishCurrentTask(ConfigurationTask.Type type) { finished = type; }
        @Override public Connection connection() { return connection; }
    }
}
