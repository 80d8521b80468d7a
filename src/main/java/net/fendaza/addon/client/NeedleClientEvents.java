package net.fendaza.addon.client;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.ChainAbilities;
import net.fendaza.addon.IllumiNeedles;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketNeedleSave;
import net.fendaza.event.ClientAbilityHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client: while Body Alteration is selected, interacting with a living entity asks the server to
 * save that entity, instead of the normal interaction.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class NeedleClientEvents {

    private NeedleClientEvents() {}

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        // Runs only on the client side and only for the main hand, so one click sends a single
        // request.
        if (!e.getLevel().m_5776_() || e.getHand() != InteractionHand.MAIN_HAND) return;
        Minecraft mc = Minecraft.m_91087_();
        // Handles only the local player's own interactions.
        if (mc.f_91074_ == null || e.getEntity() != mc.f_91074_) return;
        if (!(e.getTarget() instanceof LivingEntity)) return;
        Combat c = Combat.get(mc.f_91074_);
        // Kit 15 must be active before the selected ability is checked at all.
        if (c == null || c.getCurrentKit() != IllumiNeedles.KIT) return;
        // Only when the ability is actually selected.
        if (!bodyAlterationSelected()) return;
        AddonNetwork.sendToServer(new PacketNeedleSave(e.getTarget().m_19879_()));
        // Cancel the vanilla interaction.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** The selected ability may be reported by id or by display name. */
    private static boolean bodyAlterationSelected() {
        String sel = ClientAbilityHandler.getSelectedAbilityName();
        // Both forms are accepted because the handler may report either the id or the display
        // name.
        return IllumiNeedles.BODY_ID.equals(sel)
                || ChainAbilities.displayName(IllumiNeedles.BODY_ID).equals(sel);
    }
}
