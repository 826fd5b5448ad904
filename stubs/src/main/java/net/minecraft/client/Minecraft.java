/* Stand-in for Minecraft (no registry here serves it): only the members Conduit calls and a host needs. */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The game client: its current screen, the server being joined, and whether it runs. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public volatile Screen screen;
    private volatile ServerData currentServer;
    private volatile boolean running = true;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Opens the screen at the GUI-scaled size of a 1280x720 window. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, 427, 240);
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** Set by the host as a player starts to join a server. */
    public void setCurrentServer(ServerData server) {
        this.currentServer = server;
    }

    /** One client tick: ClientTickEvent.Pre on the game bus, then the current screen's tick. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Screen current = screen;
        if (current != null) current.tick();
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
