// Stand-in for the host (Minecraft), not its code: the vanilla attributes the mod names, registered as
// minecraft:generic.* when this class initialises.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Registry;
import net.minecraftforge.registries.ForgeRegistries;

public class Attributes {
    /** MAX_HEALTH */
    public static final Attribute f_22276_ = register("generic.max_health", 20, 1, 1024);
    /** FOLLOW_RANGE */
    public static final Attribute f_22277_ = register("generic.follow_range", 32, 0, 2048);
    /** KNOCKBACK_RESISTANCE */
    public static final Attribute f_22278_ = register("generic.knockback_resistance", 0, 0, 1);
    /** MOVEMENT_SPEED */
    public static final Attribute f_22279_ = register("generic.movement_speed", 0.7, 0, 1024);
    /** ATTACK_DAMAGE */
    public static final Attribute f_22281_ = register("generic.attack_damage", 2, 0, 2048);
    /** ATTACK_KNOCKBACK */
    public static final Attribute f_22282_ = register("generic.attack_knockback", 0, 0, 5);
    /** ARMOR */
    public static final Attribute f_22284_ = register("generic.armor", 0, 0, 30);
    /** ARMOR_TOUGHNESS */
    public static final Attribute f_22285_ = register("generic.armor_toughness", 0, 0, 20);

    private static Attribute register(String id, double def, double min, double max) {
        return Registry.standinRegister(ForgeRegistries.Keys.ATTRIBUTES, id, new Attribute("attribute.name." + id, def, min, max));
    }
}
