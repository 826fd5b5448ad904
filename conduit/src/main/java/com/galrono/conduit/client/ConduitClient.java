/*
 * Client-side startup and the client half of port discovery. Initialization loads the client
 * config, deletes install records whose owned jars can no longer be found, and attaches the join
 * interceptor to the pre-tick event. When a server advertises its endpoint, validation runs
 * asynchronously and the resulting status byte is sent back as the configuration reply.
 */
package com.galrono.conduit.client;

import com.galrono.conduit.client.config.ClientConfig;
import com.galrono.conduit.client.download.ModStashManager;
import com.galrono.conduit.client.download.ServerInstallRecord;
import com.galrono.conduit.client.network.ConduitJoinInterceptor;
import com.galrono.conduit.network.PortDiscovery;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConduitClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("Conduit/Client");

    private ConduitClient() {}

    public static void initialize() {
        ClientConfig.load();
        verifyInstallRecords();
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> ConduitJoinInterceptor.onClientTick());
        LOGGER.info("Conduit NeoForge client ready");
    }

    /** Validates the advertised endpoint asynchronously and replies with the resulting status. */
    public static void handleAdvertisement(PortDiscovery.Advertisement msg, IPayloadContext ctx) {
        // whenComplete runs on whichever thread completes validation; any failure is mapped to
        // ENDPOINT_UNREACHABLE so the server still lets the client log in.
        ConduitJoinInterceptor.validateAdvertisement(msg.endpoint()).whenComplete((status, error) -> {
            byte response = error == null ? status.byteValue() : PortDiscovery.ENDPOINT_UNREACHABLE;
            ctx.reply(new PortDiscovery.Response(response));
            // The server disconnects on NEEDS_SETUP, so the interceptor is notified once that
            // disconnect actually closes the channel.
            if (response == PortDiscovery.NEEDS_SETUP) {
                ctx.connection().channel().closeFuture().addListener(ignored -> ConduitJoinInterceptor.onLoginDisconnect());
            }
        });
    }

    /**
     * A record is stale when any owned jar is missing from both the mods directory and the stash
     * subfolder named by the record key's stem. For example, with a.jar in mods and b.jar in
     * neither place, the record is deleted. A record that owns no jars is never stale.
     */
    private static void verifyInstallRecords() {
        Path gameDir = PlatformPaths.gameDir();
        Path modsDir = gameDir.resolve(ModStashManager.MODS_DIR);
        Path stashDir = gameDir.resolve(ModStashManager.STASH_DIR);
        for (ServerInstallRecord rec : ServerInstallRecord.allRecords()) {
            boolean stale = rec.ownedJarFilenames().stream().anyMatch(fn ->
                    !Files.exists(modsDir.resolve(fn))
                            && !Files.exists(stashDir.resolve(rec.key().stem()).resolve(fn)));
            if (stale) rec.delete();
        }
    }
}
