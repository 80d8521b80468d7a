/*
 * Watches players whose charge animation is playing and, at the end of each client tick, sends
 * stop_anim when the watch times out. note starts a count at 0 for a charge animation and drops
 * the watch for any other. onTick adds one to each count, drops entries whose entity is missing or
 * dead, and releases the local player after the grace period once the ability key is up, or
 * another player past the limit.
 */
package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fendaza.abilities.AnimationHandler;
import net.fendaza.event.ModKeyBindings;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 蓄力动画（charge_stance / slash_charge）的客户端看门狗：
 * 本地玩家松开技能键且超过宽限、或他人超过上限时，代发 stop_anim 复位。
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StanceWatchdog
{
    private StanceWatchdog() {}

    /**
     * Entity id to ticks counted since its charge animation was noted.
     */
    private static final Map<Integer, Integer> HELD = new HashMap<>();
    private static final int LOCAL_GRACE = 10;   // 本地玩家：撒手后宽限 0.5s
    private static final int REMOTE_MAX = 600;   // 他人：最长 30s

    /** 随动画指令调用：蓄力进入即记录，其它动画即撤销监视。 */
    public static void note(Player p, String anim)
    {
        // Noting a charge again resets its count to 0.
        if ("charge_stance".equals(anim) || "slash_charge".equals(anim)) HELD.put(p.m_19879_(), 0);
        else HELD.remove(p.m_19879_());
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e)
    {
        // Runs only in the END phase so each count rises once per tick.
        if (e.phase != TickEvent.Phase.END || HELD.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level the stored ids have nothing to refer to, so every watch is dropped.
        if (mc.f_91073_ == null) { HELD.clear(); return; }
        // Removals and stop calls wait until after the loop so HELD is not changed in structure
        // while its entries are being iterated.
        List<Player> release = new ArrayList<>();
        List<Integer> gone = new ArrayList<>();
        for (Map.Entry<Integer, Integer> en : HELD.entrySet())
        {
            if (!(mc.f_91073_.m_6815_(en.getKey()) instanceof Player p) || !p.m_6084_())
            {
                gone.add(en.getKey());
                continue;
            }
            int t = en.getValue() + 1;
            en.setValue(t);
            boolean local = (p == mc.f_91074_);
            // Example: the local player is released once t is 11 and the key is up, while a remote
            // player is released at t 601 whatever their input.
            if (local ? (t > LOCAL_GRACE && !ModKeyBindings.USE_ABILITY_KEY.m_90857_()) : t > REMOTE_MAX)
                release.add(p);
        }
        for (Integer id : gone) HELD.remove(id);
        for (Player p : release)
            AnimationHandler.playAnimation(p, "stop_anim", false);
    }
}
