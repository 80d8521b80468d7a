package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.Map;

import net.fendaza.addon.BystanderEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders a disguised entity as the entity it's wearing, by drawing
 * that other entity's model in its place.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class DisguiseHandler {
    private DisguiseHandler() {
    }

    /** displayed entity id → entity id being worn (presence = disguised). */
    private static final Map<Integer, Integer> MAP = new HashMap<>();
    private static boolean rendering = false;
    private static LivingEntity renderingFor = null;

    /**
     * Cached substitute entity for one shown id, kept so animation state carries across frames
     * instead of starting fresh each draw.
     */
    private static final class Stand {
        final LivingEntity entity;
        final int asId;
        final ClientLevel level;
        /**
         * Tick count at which walk animation last advanced; starts at MIN_VALUE so the first copy
         * always advances it.
         */
        int lastTick = Integer.MIN_VALUE;

        Stand(LivingEntity entity, int asId, ClientLevel level) {
            this.entity = entity;
            this.asId = asId;
            this.level = level;
        }
    }

    /** shown entity id → cached stand-in. Rebuilt when the worn id or level changes. */
    private static final Map<Integer, Stand> STANDS = new HashMap<>();

    public static void set(int displayed, int as, boolean on) {
        STANDS.remove(displayed); // force a rebuild if the worn form changed
        if (on) {
            MAP.put(displayed, as);
        } else {
            MAP.remove(displayed);
        }
    }

    public static void clear() {
        MAP.clear();
        STANDS.clear();
    }

    /**
     * The live, animated player stand-in for {@code entityId} when it's wearing a
     * player's form, else null.
     */
    static AbstractClientPlayer standInFor(int entityId) {
        Stand st = STANDS.get(entityId);
        return (st != null && st.entity instanceof AbstractClientPlayer p) ? p : null;
    }

    private static LivingEntity build(ClientLevel level, LivingEntity as) {
        if (as instanceof AbstractClientPlayer ap) {
            // Skinned dummy so a mimicked player's face/skin renders, not Steve/Alex.
            return new NeedleDisguise.SkinDummy(level, ap.m_36316_(),
                    ap.m_108560_(), ap.m_108564_());
        }
        // For any other form, a fresh entity of the same type; a type that does not yield a
        // LivingEntity gives null and no disguise is drawn.
        Entity e = as.m_6095_().m_20615_(level);
        return (e instanceof LivingEntity le) ? le : null;
    }

    private static Stand standFor(int shownId, int asId, LivingEntity as, ClientLevel level) {
        Stand s = STANDS.get(shownId);
        if (s != null && s.asId == asId && s.level == level) return s;
        LivingEntity built;
        try {
            built = build(level, as);
        } catch (Throwable t) {
            built = null;
        }
        if (built == null) {
            STANDS.remove(shownId);
            return null;
        }
        s = new Stand(built, asId, level);
        STANDS.put(shownId, s);
        return s;
    }

    /** Sync the stand-in's pose, animation state, and equipment from the disguised entity. */
    private static void copyState(Stand st, LivingEntity from, LivingEntity as) {
        LivingEntity to = st.entity;
        to.m_6034_(from.m_20185_(), from.m_20186_(), from.m_20189_());
        to.f_19854_ = from.f_19854_;
        to.f_19855_ = from.f_19855_;
        to.f_19856_ = from.f_19856_;
        to.f_20883_ = from.f_20883_;
        to.f_20884_ = from.f_20884_;
        to.f_20885_ = from.f_20885_;
        to.f_20886_ = from.f_20886_;
        to.m_146926_(from.m_146909_());
        to.f_19860_ = from.f_19860_;
        to.m_146922_(from.m_146908_());
        to.f_19859_ = from.f_19859_;
        to.f_19797_ = from.f_19797_;
        to.m_20124_(from.m_20089_());
        to.m_20260_(from.m_6144_());
        to.m_6858_(from.m_20142_());
        to.m_6853_(from.m_20096_());
        to.f_20911_ = from.f_20911_;
        to.f_20913_ = from.f_20913_;
        to.f_20912_ = from.f_20912_;
        to.f_20921_ = from.f_20921_;
        to.f_20920_ = from.f_20920_;
        to.f_20916_ = from.f_20916_;
        to.f_20919_ = from.f_20919_;

        // Feed walk animation once per tick (not once per render pass), keyed off
        // the disguised entity's own tick count so we don't double-advance.
        if (from.f_19797_ != st.lastTick) {
            st.lastTick = from.f_19797_;
            float moved = (float) Mth.m_184648_(
                    from.m_20185_() - from.f_19854_, 0.0, from.m_20189_() - from.f_19856_);
            // Horizontal distance moved this tick, scaled by 4 and capped at 1; e.g. 0.1 blocks
            // gives 0.4, 0.3 blocks gives 1.0.
            to.f_267362_.m_267566_(Math.min(moved * 4.0F, 1.0F), 0.4F);
        }

        // Worn armour/held gear from the model entity.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack want = as.m_6844_(slot);
            if (!ItemStack.m_41728_(to.m_6844_(slot), want)) {
                to.m_8061_(slot, want.m_41777_());
            }
        }

        // Mirror a mimicked bystander's skin onto the stand-in every frame.
        if (as instanceof BystanderEntity b && to instanceof BystanderEntity tb) {
            tb.setSkin(b.skin());
        }
    }

    @SubscribeEvent
    public static void onPre(RenderLivingEvent.Pre<?, ?> e) {
        if (rendering || MAP.isEmpty()) return;
        LivingEntity shown = e.getEntity();
        Integer asId = MAP.get(shown.m_19879_());
        if (asId == null) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        Entity as = level.m_6815_(asId);
        // An entity disguised as itself is drawn normally.
        if (!(as instanceof LivingEntity repl) || repl == shown) return;

        Stand st = standFor(shown.m_19879_(), asId, repl, level);
        if (st == null) return;
        copyState(st, shown, repl);

        EntityRenderer renderer = mc.m_91290_().m_114382_(st.entity);

        e.setCanceled(true);
        rendering = true;
        renderingFor = shown;
        try {
            renderer.m_7392_(st.entity,
                    Mth.m_14179_(e.getPartialTick(), shown.f_19859_, shown.m_146908_()),
                    e.getPartialTick(), e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight());
        } catch (Throwable t) {
            // The mimic failed to render. Drop the disguise rather than crash.
            MAP.remove(shown.m_19879_());
            STANDS.remove(shown.m_19879_());
        } finally {
            // Reset in finally so a failed render cannot leave later entities treated as nested.
            rendering = false;
            renderingFor = null;
        }
    }

    /**
     * Hides name tags drawn while the stand-in for the current camera entity
     * is being rendered by {@link #onPre}.
     */
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent e) {
        if (rendering && renderingFor != null
                && renderingFor == Minecraft.m_91087_().m_91288_()) {
            e.setResult(Event.Result.DENY);
        }
    }
}
