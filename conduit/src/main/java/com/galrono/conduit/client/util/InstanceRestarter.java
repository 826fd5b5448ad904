package com.galrono.conduit.client.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Starts this game again with its own command line, then stops the running one. */
public final class InstanceRestarter {
    private static final Logger LOGGER = LoggerFactory.getLogger("Conduit/Restart");

    private InstanceRestarter() {}

    /** When the new process cannot be started the game keeps running and the reason is logged. */
    public static void restart() {
        ProcessHandle.Info info = ProcessHandle.current().info();
        List<String> command = new ArrayList<>();
        info.command().ifPresent(command::add);
        info.arguments().ifPresent(arguments -> command.addAll(List.of(arguments)));
        try {
            if (command.isEmpty()) throw new IOException("this process's command line is unknown");
            new ProcessBuilder(command).inheritIO().start();
            LOGGER.info("Started a new game process; stopping this one");
            Minecraft.getInstance().stop();
        } catch (IOException e) {
            LOGGER.error("Could not restart Minecraft: {}", e.getMessage());
        }
    }
}
