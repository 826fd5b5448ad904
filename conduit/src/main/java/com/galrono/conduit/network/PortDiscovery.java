/*
 * Builds the two payloads exchanged during configuration and the task type that names the check.
 * Advertisement's constructor calls validate, so creating one locally or decoding one from the
 * wire throws IllegalArgumentException on a bad port or URL. endpoint() returns the accepted
 * values with the URL trimmed. Response carries a status byte without checking it.
 */
package com.galrono.conduit.network;

import java.net.URI;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ConfigurationTask;

/**
 * Defines the plugin-channel handshake used during configuration.
 *
 * <p>The server advertises the Conduit HTTP port and optional public base URL; the client
 * answers with a status byte.
 */
public final class PortDiscovery {
    /**
     * These are the status bytes a client sends back in Response; the codec passes any byte
     * through unchanged.
     */
    public static final byte READY = 0;
    public static final byte NEEDS_SETUP = 1;
    public static final byte ENDPOINT_UNREACHABLE = 2;
    public static final ConfigurationTask.Type TASK_TYPE =
            new ConfigurationTask.Type(ResourceLocation.fromNamespaceAndPath("conduit", "manifest_check"));

    private PortDiscovery() {
    }

    public record Advertisement(int port, String publicBaseUrl) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Advertisement> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("conduit", "http_port"));
        /**
         * The port is written as a VarInt and the URL as a UTF string with a 2048 limit on both
         * write and read, so the two sides must agree on that cap.
         */
        public static final StreamCodec<FriendlyByteBuf, Advertisement> CODEC = StreamCodec.of(
                (buffer, advertisement) -> {
                    buffer.writeVarInt(advertisement.port);
                    buffer.writeUtf(advertisement.publicBaseUrl, 2048);
                },
                buffer -> new Advertisement(buffer.readVarInt(), buffer.readUtf(2048)));

        public Advertisement {
            validate(port, publicBaseUrl);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public Endpoint endpoint() {
            // The URL is trimmed here because validate only checks the trimmed form, while the
            // record itself keeps any surrounding whitespace.
            return new Endpoint(port, publicBaseUrl.trim());
        }
    }

    public record Response(byte status) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Response> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("conduit", "http_port_response"));
        public static final StreamCodec<FriendlyByteBuf, Response> CODEC = StreamCodec.of(
                (buffer, response) -> buffer.writeByte(response.status),
                buffer -> new Response(buffer.readByte()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static void validate(int port, String publicBaseUrl) {
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("HTTP port is out of range: " + port);
        }
        String trimmed = publicBaseUrl.trim();
        // A blank or whitespace-only URL is accepted after the port check, with no URI checks at
        // all.
        if (trimmed.isEmpty()) {
            return;
        }
        // URI.create throws IllegalArgumentException for malformed syntax, which is the same
        // exception type the checks below use.
        URI uri = URI.create(trimmed);
        String scheme = uri.getScheme();
        // Only absolute http or https URIs that have a host and no user info, query or fragment
        // pass; for example, a URL ending in ?x=1 fails the query check.
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                || !uri.isAbsolute() || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("publicBaseUrl is not a safe HTTP(S) base URL");
        }
    }

    public record Endpoint(int port, String publicBaseUrl) {
    }
}
