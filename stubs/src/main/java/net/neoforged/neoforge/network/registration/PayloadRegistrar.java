/* Stand-in for NeoForge (no registry here serves it): only the members Conduit calls and a host needs. */
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers a payload's codec and the receiving side's handler (none when that side has no handler). */
public class PayloadRegistrar {
    private final Map<CustomPacketPayload.Type<?>, Registration<?>> registrations;

    public PayloadRegistrar(Map<CustomPacketPayload.Type<?>, Registration<?>> registrations) {
        this.registrations = registrations;
    }

    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        registrations.put(type, new Registration<>(codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return configurationToClient(type, codec, handler);
    }

    public record Registration<T extends CustomPacketPayload>(
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        /** Encodes the payload, decodes it again as the other side does, and hands it to the handler. */
        @SuppressWarnings("unchecked")
        public void deliver(CustomPacketPayload payload, IPayloadContext context) {
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            codec.encode(buffer, (T) payload);
            handler.handle(codec.decode(buffer), context);
        }
    }
}
