/*
 * Example host that does Velocity's part for the Conduit plugin, and no more: it creates the plugin
 * through Guice, posts ProxyInitializeEvent, then reads commands from standard input:
 *   login <user> <host> <status>   a player joins through <host>; its client answers <status>
 *   backend                        a backend's login query on conduit:http_port and on another channel
 *   disconnect <user>              the player's connection ends
 */
package com.galrono.conduit.example;

import com.galrono.conduit.velocity.ConduitVelocityPlugin;
import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.ServerLoginPluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.LoginPhaseConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import net.kyori.adventure.text.TextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VelocityHost {
    private VelocityHost() {}

    public static void main(String[] args) throws Exception {
        // With no argument the plugin's data goes to velocity-data under the working directory.
        Path dataDirectory = Path.of(args.length > 0 ? args[0] : "velocity-data");
        // Guice builds the plugin with the two bindings given here, a Logger and the
        // @DataDirectory path.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger("conduit-velocity"));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(ConduitVelocityPlugin.class);
        // Initialization is posted once, before any command is read.
        post(plugin, new ProxyInitializeEvent());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // The split has no limit, so extra words are ignored, and a command missing a word
            // throws and ends the host.
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                // The status must fit a signed byte, from -128 to 127.
                case "login" -> login(plugin, words[1], words[2], Byte.parseByte(words[3]));
                case "backend" -> {
                    for (String channel : new String[]{"conduit:http_port", "other:channel"}) {
                        var event = new ServerLoginPluginMessageEvent(MinecraftChannelIdentifier.from(channel));
                        post(plugin, event);
                        // A null response means the plugin left that query unanswered.
                        byte[] reply = event.getResult().response();
                        System.out.println(channel + ": " + (reply == null ? "not answered" : "reply " + Arrays.toString(reply)));
                    }
                }
                case "disconnect" -> {
                    post(plugin, new DisconnectEvent(() -> words[1]));
                    System.out.println(words[1] + " disconnected");
                }
                case "" -> { }
                default -> System.out.println("commands: login <user> <host> <status>, backend, disconnect <user>");
            }
        }
    }

    private static void login(Object plugin, String user, String host, byte status) throws Exception {
        LoginPhaseConnection connection = new LoginPhaseConnection() {
            @Override public Optional<InetSocketAddress> getVirtualHost() {
                // The address is created unresolved, so any host name passes without a DNS lookup;
                // the port is fixed at 25565.
                return Optional.of(InetSocketAddress.createUnresolved(host, 25565));
            }

            @Override public void sendLoginPluginMessage(MinecraftChannelIdentifier id, byte[] contents, MessageConsumer consumer) {
                ByteBuffer buffer = ByteBuffer.wrap(contents);
                // The payload opens with the port as a VarInt, followed by the URL as a
                // length-prefixed UTF-8 string.
                int port = readVarInt(buffer);
                String url = StandardCharsets.UTF_8.decode(buffer.limit(buffer.position() + readVarInt(buffer))).toString();
                System.out.println("client got " + id + ": port " + port + ", url '" + url + "'; answers " + status);
                // The answer is the single status byte from the command line.
                consumer.onMessageResponse(new byte[]{status});
            }
        };
        post(plugin, new PreLoginEvent(connection, user));
        LoginEvent login = new LoginEvent(() -> user);
        post(plugin, login);
        // A reason on the result means the login was denied; that reason is read as a
        // TextComponent.
        System.out.println(login.getResult().getReasonComponent()
            .map(reason -> "denied: " + ((TextComponent) reason).content()).orElse("allowed"));
    }

    /**
     * Each byte carries 7 bits, lowest group first, and a set high bit means another byte follows;
     * for example 0xDD 0xC7 0x01 gives 93 + 71 x 128 + 1 x 16384 = 25565.
     */
    private static int readVarInt(ByteBuffer buffer) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte part = buffer.get();
            value |= (part & 0x7f) << shift;
            if ((part & 0x80) == 0) return value;
        }
    }

    /** Calls each of the plugin's @Subscribe methods that takes this event, as the proxy's event manager does. */
    static void post(Object plugin, Object event) throws Exception {
        // getMethods lists only public methods, so a non-public @Subscribe method is never called
        // here.
        for (Method method : plugin.getClass().getMethods()) {
            // isInstance lets a handler declared for a supertype of the event receive it; each
            // annotated method is taken to have at least one parameter.
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(plugin, event);
            }
        }
    }
}
