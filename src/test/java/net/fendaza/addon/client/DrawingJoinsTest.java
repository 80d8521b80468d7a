package net.fendaza.addon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.AnimationHandler;
import net.fendaza.addon.HxHParticles;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.RenderBoot;

/**
 * Drawing (job 66) is joined up to the host: a renderer for every entity type of the mod, the player layers, the
 * lightning particle provider, the player animation layer, and an FX packet's pose applied by the frame's player
 * render, through the mixin after PlayerModel.setupAnim.
 */
class DrawingJoinsTest {
    @Test
    void renderersLayersParticlesAnimationsAndPoseHooksAreJoinedUp() {
        // The game must be booted first, because the client instance and the registries are read
        // below.
        Game.boot();
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        java.util.Set<String> types = new java.util.HashSet<>();
        for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            // Only types in the fendaza namespace belong to the mod, and each of them must have a
            // renderer.
            if (!id.m_135827_().equals("fendaza")) continue;
            types.add(id.m_135815_());
            assertNotNull(dispatcher.standinRenderers().get(ForgeRegistries.ENTITY_TYPES.getValue(id)), "renderer for " + id);
        }
        // 19 is the exact number of the mod's entity types, so adding or removing one means
        // changing this count.
        assertTrue(types.contains("aura_entity") && types.contains("nen_master") && types.size() == 19, "" + types);
        // Both player skins, wide and slim arms, have their own renderer, so the layer is checked
        // on each.
        for (String skin : new String[] {"default", "slim"}) {
            assertTrue(dispatcher.standinSkins().get(skin).standinLayers().stream().anyMatch(l -> l instanceof PainArmorLayer),
                    "PainArmorLayer on the " + skin + " player");
        }
        assertInstanceOf(LightningAuraParticle.Provider.class,
                RenderBoot.particleEngine().standinProvider(HxHParticles.KILLUA_LIGHTNING.get()));

        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // canPlay stands in for the fendaza:animation_factory layer being present on the local
        // player.
        assertTrue(AnimationHandler.canPlay(me), "the fendaza:animation_factory layer is there");

        // Cookie's spa seats her customer: PacketEstheticianFx feeds the client pose, and the frame, seen from
        // behind (F5), draws the player through its renderer, whose setupAnim (m_6973_) runs the hook that bends the legs.
        Game.run("/hxh forceawaken", "/hxh set nentype transmuter", "/hxh set kit esthetician", "/hxh set nenlevel all 30",
                "look 0 0", "key Q", "scroll -1", "scroll -1", "scroll -1", "key Z", "tick 2", "use", "click 1", "key F5");
        // The hook's pose stays on the renderer's model after the frame, so its parts can be read
        // directly.
        PlayerModel<AbstractClientPlayer> model = ((PlayerRenderer) dispatcher.m_114382_(me)).m_7200_();
        // -1.4137167 rad is -0.45 pi, about -81 degrees: the leg is raised almost level, as for
        // sitting.
        assertEquals(-1.4137167F, model.f_102813_.f_104203_, "seated: the right leg forward");
        assertEquals(-0.7F, model.f_102811_.f_104203_, "and the right arm resting forward");
        // F5 was pressed once above, so two more presses complete the three-view cycle and return
        // to first person.
        Game.run("key F5", "key F5");

        // Ren plays "aura_up" on the player's animation layer.
        Game.run("key F", "tick 2");
        // The cast holds only if the layer registered under this id is a ModifierLayer.
        var layer = (dev.kosmx.playerAnim.api.layered.ModifierLayer<?>) dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess
                .getPlayerAssociatedData(me).get(ResourceLocation.fromNamespaceAndPath("fendaza", "animation_factory"));
        assertNotNull(layer.getAnimation(), "an animation is on the layer");
    }
}
