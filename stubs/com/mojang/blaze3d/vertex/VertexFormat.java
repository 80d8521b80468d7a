// Stand-in for the host (Minecraft), not its code: a vertex layout, known here by name only (drawing is inert).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }

    public enum Mode { QUADS }
}
