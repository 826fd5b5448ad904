/* Stand-in for Mod Menu's API (no registry here serves it): only the members Conduit implements. */
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
