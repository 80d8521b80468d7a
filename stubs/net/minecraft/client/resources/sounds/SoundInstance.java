// Stand-in for the host (Minecraft), not its code: a sound to play (sound is inert here).
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
