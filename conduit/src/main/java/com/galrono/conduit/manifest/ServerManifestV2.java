/*
 * Holds a manifest's schema version, manifest version, server name and mod entries, which default
 * to required.
 */
package com.galrono.conduit.manifest;

import java.util.List;

class ServerManifestV2 {
    int schemaVersion;
    int manifestVersion;
    String serverName;
    List<SimpleEntry> mods;

    static class SimpleEntry {
        public String slug;
        public String modId;
        public boolean required = true;
    }
}
