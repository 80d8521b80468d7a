package net.fendaza.addon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Sound events for the "fendaza" namespace; SOUNDS must be registered on the mod event bus.
 */
public final class HxHSounds {
    private HxHSounds() {}

    /**
     * Each name must match the ResourceLocation path it builds and an entry in the sound
     * definitions.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "fendaza");

    /** The vow-orb sound. */
    public static final RegistryObject<SoundEvent> GON_VOW_ORB = SOUNDS.register("gon_vow_orb",
            () -> SoundEvent.m_262824_(
                    ResourceLocation.fromNamespaceAndPath("fendaza", "gon_vow_orb")));

    /** Ren shriek sounds: {@code ren} and the bigger {@code ren_big}. */
    public static final RegistryObject<SoundEvent> REN = SOUNDS.register("ren",
            () -> SoundEvent.m_262824_(
                    ResourceLocation.fromNamespaceAndPath("fendaza", "ren")));
    /**
     * Registered separately from REN so the two can be played apart.
     */
    public static final RegistryObject<SoundEvent> REN_BIG = SOUNDS.register("ren_big",
            () -> SoundEvent.m_262824_(
                    ResourceLocation.fromNamespaceAndPath("fendaza", "ren_big")));
}
