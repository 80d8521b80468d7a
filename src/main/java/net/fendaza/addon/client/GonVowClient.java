/*
 * Mirrors the vow on the client and turns it into a gradual size change. set records the vow and
 * seeds a scale entry, onTick steps each entry toward the vow height multiplier or back to 1, and
 * scale blends the last two tick values for drawing. Player rendering is scaled between onPre and
 * onPost, and the FOV modifier is capped while the vow is active.
 */
package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.fendaza.addon.GonVow;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client mirror of the vow + draw-time scale interpolation + FOV cap while the vow is active.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GonVowClient {
    private GonVowClient() {}


    /** entityId -> {previous tick scale, current scale}. 1.0 = normal size. */
    private static final Map<Integer, float[]> SCALE = new HashMap<>();
    /**
     * Ids whose pose stack got an extra entry in onPre, so onPost pops only for those and the
     * stack stays balanced.
     */
    private static final Set<Integer> PUSHED = new HashSet<>();
    /** Scale change per tick. */
    private static final float GROW_PER_TICK = 0.05f;

    /** Apply the vow immediately for an entity. Client-side only. */
    public static void set(int owner, boolean on) {
        GonVow.setClient(owner, on);
        // An existing entry keeps its mid-transition values; a new one starts at normal size and
        // onTick moves it toward the target.
        SCALE.computeIfAbsent(owner, k -> new float[]{1f, 1f});
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Entity e = mc.f_91073_.m_6815_(owner);
        if (e instanceof Player p) p.m_6210_();
    }

    /** Interpolated visual scale for drawing (1.0 unless mid-transform). */
    public static float scale(Entity e, float partialTick) {
        if (e == null) return 1f;
        float[] s = SCALE.get(e.m_19879_());
        // Example: a pair {1.0, 1.05} at partial tick 0.5 gives 1.025.
        return s == null ? 1f : Mth.m_14179_(partialTick, s[0], s[1]);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || SCALE.isEmpty()) return;
        Iterator<Map.Entry<Integer, float[]>> it = SCALE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, float[]> en = it.next();
            float target = GonVow.clientHas(en.getKey()) ? GonVow.HEIGHT_MULT : 1f;
            float[] s = en.getValue();
            // Shifting current into previous before stepping keeps scale() blending across exactly
            // one tick.
            s[0] = s[1];
            // Moves at most 0.05 per tick and clamps at the target, so from 1.0 toward a larger
            // multiplier the value never overshoots.
            s[1] = s[1] < target ? Math.min(target, s[1] + GROW_PER_TICK)
                                 : Math.max(target, s[1] - GROW_PER_TICK);
            // Only entries fully settled at normal size with the vow off are dropped; active or
            // shrinking entries stay tracked.
            if (s[0] == 1f && s[1] == 1f && target == 1f) it.remove();
        }
    }

    @SubscribeEvent
    public static void onPre(RenderPlayerEvent.Pre e) {
        float s = scale(e.getEntity(), e.getPartialTick());
        // No push at normal scale, so unaffected players render without an extra pose entry.
        if (s == 1f) return;
        e.getPoseStack().m_85836_();
        e.getPoseStack().m_85841_(s, s, s);
        PUSHED.add(e.getEntity().m_19879_());
    }

    @SubscribeEvent
    public static void onPost(RenderPlayerEvent.Post e) {
        if (PUSHED.remove(e.getEntity().m_19879_())) e.getPoseStack().m_85849_();
    }

    /** Cap the FOV modifier while the vow is active. */
    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent e) {
        if (GonVow.isActive(e.getPlayer())) {
            // Taking the minimum leaves smaller modifiers alone and only lowers values above 1.25.
            e.setNewFovModifier(Math.min(e.getNewFovModifier(), 1.25f));
        }
    }

    /** Refresh the dimensions of the cloned player. */
    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone e) {
        e.getNewPlayer().m_6210_();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clears all mirrored vow, scale and push state so nothing carries over to the next
        // session.
        GonVow.clearClient();
        SCALE.clear();
        PUSHED.clear();
    }
}
