/* Stand-in for Mod Menu's API (no registry here serves it): only the members Conduit implements. */
package com.terraformersmc.modmenu.api;

/** What a mod gives the mod list; the mod list calls the factory when its config button is pressed. */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
