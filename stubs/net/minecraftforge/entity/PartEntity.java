// Stand-in for the host (Forge), not its code: a part of a multi-part entity (here only its type is used: the mod
// tests entities against it, and no entity here has parts).
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

public abstract class PartEntity<T extends Entity> extends Entity {
    protected PartEntity(T parent) {
        super(parent.m_6095_(), parent.m_9236_());
    }
}
