/* Stand-in for NeoForge (no registry here serves it): only the members Conduit calls and a host needs. */
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

/** Posted on the mod bus as a player's connection starts configuration; the host runs the tasks. */
public class RegisterConfigurationTasksEvent extends Event {
    private final ICommonPacketListener listener;
    private final List<ConfigurationTask> tasks = new ArrayList<>();

    public RegisterConfigurationTasksEvent(ICommonPacketListener listener) {
        this.listener = listener;
    }

    public ICommonPacketListener getListener() {
        return listener;
    }

    public void register(ConfigurationTask task) {
        tasks.add(task);
    }

    public List<ConfigurationTask> tasks() {
        return tasks;
    }
}
