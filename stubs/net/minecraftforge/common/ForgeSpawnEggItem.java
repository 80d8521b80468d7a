// Stand-in for the host (Forge), not its code: a spawn egg: used on a block, it spawns its entity type there.
package net.minecraftforge.common;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class ForgeSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> type;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties props) {
        super(props);
        this.type = type;
    }

    /** The entity appears in the space before the clicked face (or the clicked one if it is free), finalised as from a spawn egg. */
    @Override
    public InteractionResult standinUseOn(UseOnContext use) {
        Level level = use.standinLevel();
        if (!(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;
        // Vanilla spawn eggs set a clicked spawner's type instead; this stub always spawns.
        BlockPos clicked = use.standinClickedPos();
        BlockPos at = level.m_8055_(clicked).m_60812_(level, clicked).m_83281_() ? clicked : clicked.m_121945_(use.standinHit().m_82434_());
        Entity e = type.get().m_20615_(sl);
        if (e == null) return InteractionResult.FAIL;
        e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, sl.f_46441_.m_188501_() * 360.0F, 0.0F);
        if (e instanceof Mob mob) mob.m_6518_(sl, new DifficultyInstance(), MobSpawnType.SPAWN_EGG, null, null);
        if (!sl.m_7967_(e)) return InteractionResult.FAIL;
        if (!use.standinPlayer().m_7500_()) use.standinStack().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
