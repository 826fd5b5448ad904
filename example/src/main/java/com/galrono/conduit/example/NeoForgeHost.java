/*
 * Example host that does the part of a Minecraft client with NeoForge (dist CLIENT) that also runs its own
 * server, and no more. Arguments: <server dir> <game dir> <folder of jars that the Modrinth stand-in serves>.
 * It creates Conduit on a mod bus, posts RegisterPayloadHandlersEvent and ServerStartingEvent, then reads commands:
 *   join <host:port>   a player joins that address; prints "login finished" or "disconnected: <message>"
 *   tick               one client tick
 *   screen             the current screen's text lines and [buttons]
 *   click <label>      presses the current screen's button whose label starts with <label>
 *   settings           opens the screen that ConduitModMenuApi's factory makes over the current one
 *   stop               ServerStoppedEvent; the end of input stops too
 */
package com.galrono.conduit.example;

import com.galrono.conduit.Conduit;
import com.galrono.conduit.client.compat.ConduitModMenuApi;
import com.modrinth.api.ModrinthStandIn;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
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
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class NeoForgeHost {
    private static final IEventBus MOD_BUS = BusBuilder.builder().build();
    private static final RegisterPayloadHandlersEvent PAYLOADS = new RegisterPayloadHandlersEvent();

    private NeoForgeHost() {}

    public static void main(String[] args) throws Exception {
        try (ModrinthStandIn modrinth = new ModrinthStandIn(Path.of(args[2]))) {
            System.setProperty("conduit.modrinthApi", modrinth.apiBase());
            FMLEnvironment.dist = Dist.CLIENT;
            FMLPaths.loadAbsolutePaths(Path.of(args[1]));
            // The loader creates the @Mod class with its mod bus, then posts the registration events on it.
            new Conduit(MOD_BUS);
            MOD_BUS.post(PAYLOADS);
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(new MinecraftServer(Path.of(args[0]), "1.21.1")));

            Minecraft minecraft = Minecraft.getInstance();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; minecraft.isRunning() && (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+", 2);
                switch (words[0]) {
                    case "join" -> join(words[1]);
                    case "tick" -> minecraft.tick();
                    case "screen" -> {
                        GuiGraphics graphics = new GuiGraphics();
                        if (minecraft.screen != null) minecraft.screen.render(graphics, 0, 0, 0);
                        System.out.println(minecraft.screen == null ? "(no screen)" : String.join("\n", graphics.text()));
                    }
                    case "click" -> minecraft.screen.children().stream()
                        .filter(button -> button.getMessage().getString().startsWith(words[1])).findFirst()
                        .ifPresentOrElse(Button::onPress, () -> System.out.println("no button " + words[1]));
                    case "settings" -> minecraft.setScreen(new ConduitModMenuApi().getModConfigScreenFactory().create(minecraft.screen));
                    case "stop" -> minecraft.stop();
                    case "" -> { }
                    default -> System.out.println("commands: join <host:port>, tick, screen, click <label>, settings, stop");
                }
            }
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        }
    }

    /** A player joins: the server's configuration tasks run, each payload crossing the wire through its codec. */
    private static void join(String address) throws Exception {
        Minecraft.getInstance().setCurrentServer(new ServerData("Example Server", address));
        Connection connection = new Connection(new EmbeddedChannel());
        CompletableFuture<String> outcome = new CompletableFuture<>();
        Side[] sides = new Side[2];
        sides[0] = new Side(connection, payload -> deliver(payload, sides[1]), outcome::complete);
        sides[1] = new Side(connection, payload -> deliver(payload, sides[0]), outcome::complete);
        RegisterConfigurationTasksEvent event = MOD_BUS.post(new RegisterConfigurationTasksEvent(type -> true));
        for (ConfigurationTask task : event.tasks()) {
            ((ICustomConfigurationTask) task).run(payload -> deliver(payload, sides[1]));
        }
        if (event.tasks().isEmpty()) outcome.complete("login finished");
        System.out.println(outcome.get(60, TimeUnit.SECONDS));
        // The client hooks its cleanup to the connection just after it answers; the game's next ticks would wait so.
        Thread.sleep(200);
    }

    private static void deliver(CustomPacketPayload payload, IPayloadContext receiver) {
        PAYLOADS.registrations().get(payload.type()).deliver(payload, receiver);
    }

    /** One side of the connection: replies go to the other side; a disconnect closes the connection's channel. */
    private record Side(Connection connection, Consumer<CustomPacketPayload> replies, Consumer<String> outcome)
            implements IPayloadContext {
        @Override public void reply(CustomPacketPayload payload) { replies.accept(payload); }

        @Override public void disconnect(Component reason) {
            connection.channel().close();
            outcome.accept("disconnected: " + reason.getString());
        }

        @Override public void finishCurrentTask(ConfigurationTask.Type type) { outcome.accept("login finished"); }
    }
}
