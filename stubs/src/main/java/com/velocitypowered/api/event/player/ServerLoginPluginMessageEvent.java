/* Stand-in for Velocity's API (no registry here serves it): only the members Conduit calls and a host needs. */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

/** A backend server's login plugin query; unanswered unless a handler sets a reply. */
public final class ServerLoginPluginMessageEvent
        implements ResultedEvent<ServerLoginPluginMessageEvent.ResponseResult> {
    private final MinecraftChannelIdentifier identifier;
    private ResponseResult result = new ResponseResult(null);

    public ServerLoginPluginMessageEvent(MinecraftChannelIdentifier identifier) {
        this.identifier = identifier;
    }

    public MinecraftChannelIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public ResponseResult getResult() {
        return result;
    }

    @Override
    public void setResult(ResponseResult result) {
        this.result = result;
    }

    /** A reply's bytes, or none when the query goes unanswered. */
    public record ResponseResult(byte[] response) {
        public static ResponseResult reply(byte[] response) {
            return new ResponseResult(response.clone());
        }

        public boolean isAllowed() {
            return response != null;
        }
    }
}
