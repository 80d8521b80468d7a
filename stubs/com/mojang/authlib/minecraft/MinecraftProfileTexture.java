// Stand-in for the host (authlib), not its code: a skin or cape texture named by a profile (URL plus metadata).
package com.mojang.authlib.minecraft;

import java.util.Map;

/**
 * getHash keeps the extension, which authlib's drops.
 */
public class MinecraftProfileTexture {
    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata == null ? Map.of() : metadata;
    }

    /** The metadata value (e.g. "model" -> "slim"), or null. */
    public String getMetadata(String key) { return metadata.get(key); }

    /** The file name at the end of the URL, which names the texture. */
    public String getHash() { return url.substring(url.lastIndexOf('/') + 1); }

    public enum Type { SKIN, CAPE, ELYTRA }
}
