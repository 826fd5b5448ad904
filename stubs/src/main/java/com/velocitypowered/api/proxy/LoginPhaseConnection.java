/* Stand-in for Velocity's API (no registry here serves it): only the members Conduit calls and a host needs. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

/** A connection still in the login phase, implemented by the proxy host. */
public interface LoginPhaseConnection extends InboundConnection {
    /** Sends a login plugin message; the consumer gets the client's reply, or null if it sent none. */
    void sendLoginPluginMessage(MinecraftChannelIdentifier identifier, byte[] contents, MessageConsumer consumer);

    interface MessageConsumer {
        void onMessageResponse(byte[] responseBody);
    }
}
