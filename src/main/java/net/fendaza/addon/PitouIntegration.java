package net.fendaza.addon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Spawn and state helpers linking Neferpitou's skills to their entities.
 */
public final class PitouIntegration {

    private PitouIntegration() {}

    /** "Use everything" is up on this entity (Gon vow or a Gon entity). */
    public static boolean isUsingUseEverything(LivingEntity e) {
        if (GonVow.isActive(e)) return true;
        return e instanceof GonEntity g && g.isUsingEverything();
    }

    /** Summon a Terpsichora doll behind Pitou, optionally aimed at a target. */
    public static void summonTerpsichora(NeferpitouEntity pitou, @Nullable LivingEntity target, int life) {
        // Spawning is server-only; on a client level this does nothing.
        if (!(pitou.m_9236_() instanceof ServerLevel level)) return;
        TerpsichoraEntity doll = HxHEntities.TERPSICHORA.get().m_20615_(level);
        // The entity type may fail to create, so nothing is spawned or registered then.
        if (doll == null) return;
        // Look vector flattened to horizontal and normalised, then 2.5 blocks the other way, so
        // the doll stands behind Pitou regardless of pitch.
        Vec3 back = pitou.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(-2.5);
        doll.m_7678_(pitou.m_20185_() + back.f_82479_, pitou.m_20186_(), pitou.m_20189_() + back.f_82481_,
                pitou.m_146908_(), 0f);
        doll.setOwner(pitou);
        doll.setLife(life);
        if (target != null) doll.m_6710_(target);
        level.m_7967_(doll);
        // Registered only after being added to the level.
        pitou.registerTerpsichora(doll, 0);
    }

    /** Remove every Terpsichora doll Pitou owns within 64 blocks. */
    public static void dismissTerpsichora(NeferpitouEntity pitou) {
        if (!(pitou.m_9236_() instanceof ServerLevel level)) return;
        // Only dolls inside the 64-block box around Pitou are found; ones farther away are left.
        for (TerpsichoraEntity d : level.m_6443_(TerpsichoraEntity.class,
                pitou.m_20191_().m_82400_(64), e -> e.owner() == pitou)) {
            d.m_146870_();
        }
    }

    /** Start Doctor Blythe healing the patient. */
    public static void summonDoctorBlythe(NeferpitouEntity pitou, LivingEntity patient) {
        pitou.startBlytheHeal(patient);
    }
}
