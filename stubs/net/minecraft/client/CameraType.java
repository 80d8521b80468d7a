// Stand-in for the host (Minecraft), not its code: the camera perspective.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    /** cycle: first person, third person back, third person front, and round again. */
    public CameraType m_90614_() {
        return values()[(ordinal() + 1) % values().length];
    }

    public boolean m_90612_() {
        return this == FIRST_PERSON;
    }
}
