// Stand-in for the host (Minecraft), not its code: the sound manager; sound is inert here.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** play */
    public void m_120367_(SoundInstance sound) {
    }

    /** stop */
    public void m_120399_(SoundInstance sound) {
    }
}
