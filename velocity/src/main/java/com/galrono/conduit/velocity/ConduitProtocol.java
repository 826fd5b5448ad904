/*
 * Encodes the login-phase advertisement sent to a client and reads back its status reply. The
 * advertisement is the port as a VarInt, the URL's UTF-8 byte length as a VarInt, then the URL
 * bytes; only the first byte of the reply is read.
 */
package com.galrono.conduit.velocity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class ConduitProtocol {
    static final byte READY = 0;
    static final byte NEEDS_SETUP = 1;
    static final byte ENDPOINT_UNREACHABLE = 2;

    private ConduitProtocol() {}

    static byte[] advertisement(int port, String publicBaseUrl) {
        byte[] url = publicBaseUrl.getBytes(StandardCharsets.UTF_8);
        // The 2048-byte limit matches the limit VelocityConfig applies to URLs, so configured
        // values never reach this exception.
        if (url.length > 2048) throw new IllegalArgumentException("publicBaseUrl exceeds 2048 UTF-8 bytes");
        // The capacity is only a starting size: two VarInts can take up to 10 bytes, and the
        // stream grows past 8 when needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(url.length + 8);
        writeVarInt(out, port);
        writeVarInt(out, url.length);
        out.writeBytes(url);
        return out.toByteArray();
    }

    // Missing or unknown responses are treated as READY.
    static byte responseStatus(byte[] response) {
        if (response == null || response.length == 0) return READY;
        byte status = response[0];
        return status == NEEDS_SETUP || status == ENDPOINT_UNREACHABLE ? status : READY;
    }

    // Unsigned LEB128-style VarInt: 7 bits per byte, high bit marks continuation.
    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        // Example: 300 gives 300 & 0x7f = 44, with the high bit set giving 0xAC, then 300 >>> 7 =
        // 2 giving 0x02, so the bytes are AC 02. The unsigned shift lets negative values end after
        // five bytes.
        do {
            int part = value & 0x7f;
            value >>>= 7;
            if (value != 0) part |= 0x80;
            out.write(part);
        } while (value != 0);
    }
}
