/*
 * Registers five boolean gamerules, each defaulting to false, under a gamerule category that is
 * built once when the class loads. The category is made by allocating a new instance of the game's
 * category enum and writing its fields directly. Each key registration then reads that static
 * field. If building the category fails for any reason, the rules are filed under the player
 * category instead.
 */
package net.fendaza.addon;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.world.level.GameRules;
import net.minecraftforge.fml.common.Mod;

import sun.misc.Unsafe;

/** Gamerules driving the server-controlled Nen mechanics. */
@Mod.EventBusSubscriber(modid = "fendaza")
public final class NenGameRules {
    private NenGameRules() {}

    // GameRules.Category is an enum, so the extra category is allocated with
    // Unsafe and its name, ordinal and String fields are set directly to
    // "gamerule.category.hxh". Falls back to PLAYER if that fails.
    public static final GameRules.Category CATEGORY = makeCategory();

    /**
     * The new instance is not added to values(): only fields on the object itself are written.
     */
    private static GameRules.Category makeCategory() {
        try {
            Field uf = Unsafe.class.getDeclaredField("theUnsafe");
            uf.setAccessible(true);
            Unsafe u = (Unsafe) uf.get(null);
            GameRules.Category cat = (GameRules.Category)
                    u.allocateInstance(GameRules.Category.class);
            // Name "HXH", with an ordinal equal to the current constant count. That is one past
            // the last existing ordinal; with four constants it would be 4.
            u.putObject(cat, u.objectFieldOffset(Enum.class.getDeclaredField("name")), "HXH");
            u.putInt(cat, u.objectFieldOffset(Enum.class.getDeclaredField("ordinal")),
                    GameRules.Category.values().length);
            for (Field f : GameRules.Category.class.getDeclaredFields()) {
                // Every non-static String field of the category gets the same translation key.
                if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
                    u.putObject(cat, u.objectFieldOffset(f), "gamerule.category.hxh");
                }
            }
            return cat;
        } catch (Throwable t) {
            return GameRules.Category.PLAYER;
        }
    }

    /**
     * Declared after CATEGORY, because static fields start in textual order; a key placed above
     * CATEGORY would register with null.
     */
    public static final GameRules.Key<GameRules.BooleanValue> EQUAL_TYPE_CHANCE =
            GameRules.m_46189_("hxhNenTypeChanceEqual", CATEGORY,
                    GameRules.BooleanValue.m_46250_(false));

    public static final GameRules.Key<GameRules.BooleanValue> RARE_COLOURS =
            GameRules.m_46189_("hxhrarenencolours", CATEGORY,
                    GameRules.BooleanValue.m_46250_(false));

    public static final GameRules.Key<GameRules.BooleanValue> TALENTED =
            GameRules.m_46189_("hxhtalented", CATEGORY,
                    GameRules.BooleanValue.m_46250_(false));

    public static final GameRules.Key<GameRules.BooleanValue> NEN_TYPE_SELECT =
            GameRules.m_46189_("hxhnentypeselect", CATEGORY,
                    GameRules.BooleanValue.m_46250_(false));

    public static final GameRules.Key<GameRules.BooleanValue> GRATEFUL =
            GameRules.m_46189_("hxhgrateful", CATEGORY,
                    GameRules.BooleanValue.m_46250_(false));
}
