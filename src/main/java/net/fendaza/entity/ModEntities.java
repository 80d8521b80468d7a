/*
 * Declares the mod's entity types in a Forge DeferredRegister under the "fendaza" namespace. Each
 * type is built inside a supplier, so no type exists until the register is attached to the mod
 * event bus through register and Forge fires its registry event. The aura entity is in the MISC
 * category and the Nen master in CREATURE.
 */
package net.fendaza.entity;

import net.fendaza.entity.custom.AuraEntity;
import net.fendaza.entity.custom.NenMasterEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "fendaza");

    public static final RegistryObject<EntityType<AuraEntity>> AURA_ENTITY = ENTITIES.register("aura_entity",
            () -> EntityType.Builder.<AuraEntity>m_20704_(AuraEntity::new, MobCategory.MISC)
                    .m_20699_(0.1f, 0.1f)
                    .m_20717_(1)
                    .m_20698_()
                    .m_20712_("aura_entity"));

    public static final RegistryObject<EntityType<NenMasterEntity>> NEN_MASTER = ENTITIES.register("nen_master",
            () -> EntityType.Builder.<NenMasterEntity>m_20704_(NenMasterEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.8f)
                    .m_20702_(32)
                    .m_20712_("nen_master"));

    /**
     * Must be called during mod construction; until then the RegistryObject fields give no type.
     */
    public static void register(IEventBus eventBus) {
        ENTITIES.register(eventBus);
    }
}
