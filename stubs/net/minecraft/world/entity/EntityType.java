// Stand-in for the host (Minecraft), not its code: an entity type: its factory, size and flags; the
// vanilla types the stand-in needs register themselves here.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Lightning is built with m_20698_ here, so players cannot summon it by command; Minecraft builds
 * it with noSave instead, and /summon lightning_bolt works there.
 */
public class EntityType<T extends Entity> {
    /** LIGHTNING_BOLT */
    public static final EntityType<LightningBolt> f_20465_ = standinRegister("lightning_bolt",
            Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20698_().m_20699_(0, 0));
    public static final EntityType<Player> STANDIN_PLAYER = standinRegister("player",
            Builder.<Player>standinNothing(MobCategory.MISC).m_20698_().m_20699_(0.6F, 1.8F));
    public static final EntityType<ItemEntity> STANDIN_ITEM = standinRegister("item",
            Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> STANDIN_EXPERIENCE_ORB = standinRegister("experience_orb",
            Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<ArmorStand> STANDIN_ARMOR_STAND = standinRegister("armor_stand",
            Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F));
    public static final EntityType<Zombie> STANDIN_ZOMBIE = standinRegister("zombie",
            Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Skeleton> STANDIN_SKELETON = standinRegister("skeleton",
            Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.99F));
    public static final EntityType<Arrow> STANDIN_ARROW = standinRegister("arrow",
            Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final boolean fireImmune, canSummon;
    private String descriptionId;

    private EntityType(Builder<T> b) {
        this.factory = b.factory;
        this.dimensions = b.dimensions;
        this.fireImmune = b.fireImmune;
        this.canSummon = b.summon;
    }

    /** Registers a vanilla type as minecraft:{@code id}. */
    public static <T extends Entity> EntityType<T> standinRegister(String id, Builder<T> builder) {
        return Registry.standinRegister(ForgeRegistries.Keys.ENTITY_TYPES, id, builder.m_20712_(id));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    /** create: a new entity of this type in the level (not yet added), or null when it cannot be made. */
    @Nullable
    public T m_20615_(Level level) { return factory == null ? null : factory.create(this, level); }

    /** The registry id, or null before registration. */
    @Nullable
    public ResourceLocation standinId() { return BuiltInRegistries.f_256780_.m_7981_(this); }

    public EntityDimensions standinDimensions() { return dimensions; }
    public boolean standinFireImmune() { return fireImmune; }
    /** False for types players may not summon by command. */
    public boolean standinCanSummon() { return canSummon; }

    /** is(tag) */
    public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) { return tag.standinContainsValue(this); }

    /** getDescriptionId */
    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation id = standinId();
            descriptionId = id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public Component standinDescription() { return Component.m_237110_(m_20675_()); }

    @Override public String toString() { return "EntityType[" + standinId() + "]"; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
            private EntityDimensions dimensions = EntityDimensions.m_20398_(0.6F, 1.8F);
        private boolean fireImmune, summon = true;

        /**
         * The category is dropped here, unlike Minecraft, where the type keeps it and getCategory
         * returns it.
         */
        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** createNothing: a type whose entities the host makes itself (players). */
        public static <T extends Entity> Builder<T> standinNothing(MobCategory category) { return new Builder<>(null, category); }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20398_(width, height);
            return this;
        }

        /** fireImmune */
        public Builder<T> m_20719_() { fireImmune = true; return this; }

        /** noSave (the stand-in does not save levels) */
        public Builder<T> m_20716_() { return this; }

        /** noSummon */
        public Builder<T> m_20698_() { summon = false; return this; }

        /** clientTrackingRange (the stand-in's client mirrors every entity) */
        public Builder<T> m_20702_(int chunks) { return this; }

        /** updateInterval (the stand-in mirrors every tick) */
        public Builder<T> m_20717_(int ticks) { return this; }

        /** build */
        public EntityType<T> m_20712_(String id) { return new EntityType<>(this); }
    }
}
