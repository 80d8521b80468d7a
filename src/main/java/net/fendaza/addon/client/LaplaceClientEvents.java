/*
 * Uses LaplaceFx state to change what the client shows and does. Before a living entity renders,
 * it cancels drawing of double entities that are not to be shown and of real entities marked
 * hidden. At the end of each client tick it clears sprinting on hidden users, and it clears the
 * state on logout. The render and tick handlers return at once when LaplaceFx is empty.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.LaplaceDoubleEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * クライアント側：分身と本体の描画の切り替え、隠れている本体の疾走解除、ログアウト時の後始末。
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class LaplaceClientEvents {
    private LaplaceClientEvents() {}

    @SubscribeEvent
    public static void onRender(RenderLivingEvent.Pre<?, ?> e) {
        if (LaplaceFx.isEmpty()) return;
        Entity en = e.getEntity();
        if (en instanceof LaplaceDoubleEntity) {
            // Doubles are drawn only when LaplaceFx allows their entity id.
            if (!LaplaceFx.showDouble(en.m_19879_())) e.setCanceled(true); // 表示しない分身
        } else if (LaplaceFx.hideReal(en.m_19879_())) {
            e.setCanceled(true);          // 隠れている本体
        }
    }

    /** 隠れている他のエンティティの疾走状態を毎 tick 解除する。 */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Running only in the END phase makes this run once per tick.
        if (e.phase != TickEvent.Phase.END || LaplaceFx.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        for (int id : LaplaceFx.hiddenUsers()) {
            Entity en = mc.f_91073_.m_6815_(id);
            // Ids that no longer resolve are skipped, as is mc.f_91074_; only sprinting entities
            // have the flag cleared.
            if (en != null && en != mc.f_91074_ && en.m_20142_()) en.m_6858_(false);
        }
    }

    /** ログアウト時に状態を消す。 */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clearing here keeps hidden and double ids from carrying into the next world joined.
        LaplaceFx.clear();
    }
}
