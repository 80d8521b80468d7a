// Stand-in for the host (Forge), not its code: Forge's common tags the mod reads, with their members.
package net.minecraftforge.common;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public final class Tags {
    private Tags() {}

    public static final class EntityTypes {
        /**
         * Members are fixed here; in Forge, data packs decide what this tag holds.
         */
        public static final TagKey<EntityType<?>> BOSSES = TagKey.standinCreate(ForgeRegistries.Keys.ENTITY_TYPES,
                "forge:bosses", "ender_dragon", "wither");

        private EntityTypes() {}
    }
}
