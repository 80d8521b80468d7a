// Stand-in for the host (Minecraft and Forge), not its code: registers the vanilla entries the mod names
// (their constants classes register themselves when initialised), then fires one RegisterEvent per registry.
package standin;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class RegistryBoot {
    /** Registries in vanilla order, one RegisterEvent each. */
    private static final List<ResourceKey<? extends Registry<?>>> ORDER = List.of(
            ForgeRegistries.Keys.BLOCKS, ForgeRegistries.Keys.ITEMS, ForgeRegistries.Keys.ENTITY_TYPES,
            ForgeRegistries.Keys.SOUND_EVENTS, ForgeRegistries.Keys.PARTICLE_TYPES, ForgeRegistries.Keys.MOB_EFFECTS,
            ForgeRegistries.Keys.ATTRIBUTES);

    private RegistryBoot() {}

    public static void bootstrapVanilla() {
        for (Class<?> c : List.of(Blocks.class, Items.class, EntityType.class, SoundEvents.class, ParticleTypes.class,
                MobEffects.class, Attributes.class, DamageTypes.class)) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void fire(IEventBus modBus) {
        // Only these seven registries get a RegisterEvent here, unlike Forge, which posts one for
        // every registry.
        for (ResourceKey<? extends Registry<?>> key : ORDER) modBus.post(new RegisterEvent(key));
    }
}
