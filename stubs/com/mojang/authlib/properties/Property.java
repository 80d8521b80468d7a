// Stand-in for the host (authlib), not its code: one profile property (e.g. "textures"), kept under its name in
// the profile's PropertyMap.
package com.mojang.authlib.properties;

public class Property {
    private final String value;

    /**
     * Drops the name, unlike authlib.
     */
    public Property(String name, String value) {
        this.value = value;
    }

    public String getValue() { return value; }
}
