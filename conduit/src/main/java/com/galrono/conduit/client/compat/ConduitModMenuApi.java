package com.galrono.conduit.client.compat;

import com.galrono.conduit.client.ui.ConduitSettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Mod Menu integration — opens the Conduit settings screen from the in-game mod list.
 */
@Environment(EnvType.CLIENT)
public final class ConduitModMenuApi implements ModMenuApi {

    /**
     * Mod Menu calls this each time the config button is pressed, so every click builds a fresh
     * screen.
     */
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference works as the factory because ConduitSettingsScreen takes the
        // parent screen, so closing settings returns to the mod list.
        return ConduitSettingsScreen::new;
    }
}
