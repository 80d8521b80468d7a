// Stand-in for the host (Minecraft), not its code: the vanilla damage type keys the mod names, plus the few
// the host's own hurt paths use; each type is registered in the damage type registry when this class
// initialises. Which types skip armor or knockback is kept here (the host keeps it in data tags).
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    /** LIGHTNING_BOLT */
    public static final ResourceKey<DamageType> f_268450_ = register("lightning_bolt", "lightningBolt", 0.1F);
    /** ON_FIRE */
    public static final ResourceKey<DamageType> f_268468_ = register("on_fire", "onFire", 0);
    /** MAGIC */
    public static final ResourceKey<DamageType> f_268515_ = register("magic", "magic", 0);
    /** WITHER */
    public static final ResourceKey<DamageType> f_268530_ = register("wither", "wither", 0);
    /** INDIRECT_MAGIC */
    public static final ResourceKey<DamageType> f_268493_ = register("indirect_magic", "indirectMagic", 0);
    /** PLAYER_ATTACK */
    public static final ResourceKey<DamageType> f_268566_ = register("player_attack", "player", 0.1F);
    /** FALL */
    public static final ResourceKey<DamageType> f_268671_ = register("fall", "fall", 0);
    public static final ResourceKey<DamageType> STANDIN_GENERIC_KILL = register("generic_kill", "genericKill", 0);
    public static final ResourceKey<DamageType> STANDIN_MOB_ATTACK = register("mob_attack", "mob", 0.1F);
    public static final ResourceKey<DamageType> STANDIN_EXPLOSION = register("explosion", "explosion", 0.1F);
    public static final ResourceKey<DamageType> STANDIN_OUT_OF_WORLD = register("out_of_world", "outOfWorld", 0);
    public static final ResourceKey<DamageType> STANDIN_STARVE = register("starve", "starve", 0);
    public static final ResourceKey<DamageType> STANDIN_ARROW = register("arrow", "arrow", 0.1F);

    private static final Set<ResourceKey<DamageType>> BYPASSES_ARMOR =
            Set.of(f_268515_, f_268530_, f_268493_, f_268671_, STANDIN_GENERIC_KILL, STANDIN_OUT_OF_WORLD, STANDIN_STARVE);
    private static final Set<ResourceKey<DamageType>> NO_KNOCKBACK = Set.of(STANDIN_EXPLOSION);
    private static final Set<ResourceKey<DamageType>> BYPASSES_RESISTANCE = Set.of(STANDIN_GENERIC_KILL, STANDIN_OUT_OF_WORLD);

    private DamageTypes() {}

    private static ResourceKey<DamageType> register(String id, String msgId, float exhaustion) {
        Registry.standinRegister(Registries.f_268580_, id, new DamageType(msgId, exhaustion));
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", id));
    }

    /**
     * Types are matched by key against fixed sets, so a datapack adding a type to the host's
     * matching tags changes nothing here.
     */
    static boolean standinBypassesArmor(DamageSource s) { return BYPASSES_ARMOR.stream().anyMatch(s::m_276093_); }
    static boolean standinNoKnockback(DamageSource s) { return NO_KNOCKBACK.stream().anyMatch(s::m_276093_); }
    static boolean standinBypassesResistance(DamageSource s) { return BYPASSES_RESISTANCE.stream().anyMatch(s::m_276093_); }
}
