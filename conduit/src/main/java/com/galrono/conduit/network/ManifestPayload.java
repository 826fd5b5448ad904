package com.galrono.conduit.network;

import com.galrono.conduit.manifest.ModEntry;

import java.util.List;

/** What GET /manifest answers: the server's name, its Minecraft version and the mods it wants. */
public record ManifestPayload(String serverName, String minecraftVersion, List<ModEntry> mods) {}
