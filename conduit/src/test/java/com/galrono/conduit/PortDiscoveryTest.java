/*
 * Checks the two PortDiscovery payloads on the wire: an Advertisement keeps its port and loses the
 * spaces around its URL, and a Response keeps its status byte. Ports and URLs are rejected in the
 * constructor, on decode, and for length on encode.
 */
package com.galrono.conduit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galrono.conduit.network.PortDiscovery;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class PortDiscoveryTest {
    @Test
    void advertisementSurvivesTheWireTrimmed() {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        PortDiscovery.Advertisement.CODEC.encode(buffer, new PortDiscovery.Advertisement(65535, " https://mods.example.com:8443/c "));
        assertEquals(new PortDiscovery.Endpoint(65535, "https://mods.example.com:8443/c"),
            PortDiscovery.Advertisement.CODEC.decode(buffer).endpoint());

        // The same buffer is reused; the advertisement was read in full, so the response starts at
        // the buffer's reader index.
        PortDiscovery.Response.CODEC.encode(buffer, new PortDiscovery.Response(PortDiscovery.ENDPOINT_UNREACHABLE));
        assertEquals(PortDiscovery.ENDPOINT_UNREACHABLE, PortDiscovery.Response.CODEC.decode(buffer).status());
    }

    @Test
    void badPortsAndUnsafeUrlsAreRejectedAlsoWhenRead() {
        // Valid ports run from 1 to 65535; 65535 passes in the test above.
        for (int port : new int[]{0, -1, 65536}) {
            assertThrows(IllegalArgumentException.class, () -> new PortDiscovery.Advertisement(port, ""));
        }
        for (String url : List.of("ftp://mods.example.com", "https://user@mods.example.com", "http://mods.example.com/?a=1",
                "http://mods.example.com/#top", "mods.example.com/conduit", "http://bad host")) {
            assertThrows(IllegalArgumentException.class, () -> new PortDiscovery.Advertisement(25566, url), url);
        }
        // Port 0 written straight onto the buffer shows that decode rejects it as well.
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer()).writeVarInt(0).writeUtf("", 2048);
        assertThrows(IllegalArgumentException.class, () -> PortDiscovery.Advertisement.CODEC.decode(wire));
        // A URL this long still builds and only fails when it is encoded.
        PortDiscovery.Advertisement tooLong = new PortDiscovery.Advertisement(1, "http://a/" + "x".repeat(2048));
        assertThrows(IllegalArgumentException.class,
            () -> PortDiscovery.Advertisement.CODEC.encode(new FriendlyByteBuf(Unpooled.buffer()), tooLong));
    }
}
