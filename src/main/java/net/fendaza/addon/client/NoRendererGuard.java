/*
 * Keeps entities whose type has no renderer out of the client level. Entities that are joining are
 * cancelled as they arrive, and at the end of each client tick any already present are removed.
 * Both paths share report, which logs a type's details only the first time that type is seen,
 * using a static set that is never cleared.
 */
package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Safety net: an entity with no renderer crashes the client when drawn. Such entities
 *  are dropped from the client level instead, logging each entity type once. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class NoRendererGuard {
    private static final Logger LOG = LogManager.getLogger("fendaza/NoRendererGuard");
    /**
     * Types already logged; the set is never cleared, so each type logs once per run of the
     * client.
     */
    private static final Set<EntityType<?>> REPORTED = new HashSet<>();

    private NoRendererGuard() {}

    private static void report(Entity en, String when) {
        // add returns false for a type already present, which skips the log.
        if (REPORTED.add(en.m_6095_())) {
            LOG.error("[{}] Entity type {} ({}) has no renderer on this client (id {}, at {}, {}, {}); "
                      + "dropping it so the game does not crash",
                    when, BuiltInRegistries.f_256780_.m_7981_(en.m_6095_()), en.getClass().getName(),
                    en.m_19879_(), en.m_20185_(), en.m_20186_(), en.m_20189_());
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        if (!e.getLevel().m_5776_()) return; // client level only
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return; // no level loaded yet
        Entity en = e.getEntity();
        // A null renderer from the dispatcher is the case this guard handles; cancelling keeps the
        // entity out of the client level.
        if (mc.m_91290_().m_114382_(en) == null) {
            report(en, "join");
            e.setCanceled(true);
        }
    }

    /** Also sweeps entities already in the client level; removal is client-side only. */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // The tick event fires in both phases; filtering to END runs the sweep once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        // Collected first so the level's entity collection is not changed while it is being
        // iterated.
        List<Entity> missing = new ArrayList<>();
        for (Entity en : level.m_104735_()) {
            if (dispatcher.m_114382_(en) == null) missing.add(en);
        }
        for (Entity en : missing) {
            report(en, "tick");
            level.m_171642_(en.m_19879_(), Entity.RemovalReason.DISCARDED);
        }
    }
}
