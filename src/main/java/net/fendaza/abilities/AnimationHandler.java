package net.fendaza.abilities;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.SpeedModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.fendaza.addon.client.DisguiseStands;
import net.fendaza.addon.client.StanceWatchdog;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class AnimationHandler {

    // We check if the layer exists by name,
    // but we don't care if it's "Active" (Active = playing something)
    public static boolean canPlay(Player player) {
        if (player instanceof AbstractClientPlayer clientPlayer) {
            PlayerAnimationAccess.PlayerAssociatedAnimationData data =
                PlayerAnimationAccess.getPlayerAssociatedData(clientPlayer);
            
            // This looks for the Factory. If the Factory is there, the Layer is there.
            return data != null && data.get(ResourceLocation.fromNamespaceAndPath("fendaza", "animation_factory")) instanceof ModifierLayer;
        }
        return false;
    }

    public static void playAnimation(Player player, String animationName, boolean isBarrage) {
        // Disguise: mirror the stance onto any stand-ins for this player.
        if (player instanceof AbstractClientPlayer) {
            StanceWatchdog.note(player, animationName);
            for (AbstractClientPlayer stand : DisguiseStands.standInsFor(player.m_19879_())) {
                playAnimation(stand, animationName, isBarrage);
            }
        }
        if (!(player instanceof AbstractClientPlayer clientPlayer)) return;

        // 1. Get the data linked to this specific player
        PlayerAnimationAccess.PlayerAssociatedAnimationData animationData = 
            PlayerAnimationAccess.getPlayerAssociatedData(clientPlayer);
        if (animationData == null) return;

        // 2. Get the specific layer using the ResourceLocation key the factory provided
        var layer = animationData.get(ResourceLocation.fromNamespaceAndPath("fendaza", "animation_factory"));

        if (layer instanceof ModifierLayer<?> modLayer) {
            // Handle the stop command
            if (animationName.equals("stop_anim")) {
                ((ModifierLayer<IAnimation>) modLayer).replaceAnimationWithFade(
                    AbstractFadeModifier.standardFadeIn(4, Ease.INOUTSINE), null);
                return;
            }

            // 3. Retrieve the animation from the API registry
            KeyframeAnimation anim = PlayerAnimationRegistry.getAnimation(
                        ResourceLocation.fromNamespaceAndPath("fendaza", animationName));

            if (anim != null) {
                KeyframeAnimationPlayer animationPlayer = new KeyframeAnimationPlayer(anim);
                ModifierLayer<IAnimation> castedLayer = (ModifierLayer<IAnimation>) modLayer;

                // 4. Clean up modifiers (Safe Loop)
                // Remove up to 8 existing modifiers so speed modifiers don't stack
                for (int i = 0; i < 8; i++) {
                    try {
                        castedLayer.removeModifier(0);
                    } catch (Exception ignored) {
                        break;
                    }
                }

                float speed = getSpeed(animationName);
                // Speed 1.0 needs no modifier, so none is added.
                if (speed != 1.0f) {
                    castedLayer.addModifier(new SpeedModifier(speed), 0);
                }

                // 5. Play the animation
                // Only smooth-fade when SOMETHING is already playing: cutting
                // in over a still-idle layer makes the fade-in run the first
                // keyframes at ~no weight, which plays as a crouch dip before
                // the pose. From idle there's nothing to blend, so start raw.
                if (!isBarrage && castedLayer.isActive()) {

                    // --- CRITICAL TRANSITION LOGIC ---
                    // This tells the layer to mix the new animation with the old one rather than cutting
                    int fadeTicks;
                    // Fade lengths are in ticks; "kick" prefixes also get 1.3x speed from
                    // getSpeed.
                    if (animationName.startsWith("kick")) {
                        fadeTicks = 2; // 2-tick transition for instant, punchy impact.
                    } else if (animationName.equals("charge_stance")) {
                        fadeTicks = 5; // Slightly slower entry
                    } else {
                        fadeTicks = 1; // Near-instant cut for standard attacks
                    }

                    castedLayer.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(fadeTicks, Ease.INOUTSINE), 
                        animationPlayer
                    );
                } else {
                    // Raw switch (barrages, or nothing playing yet)
                    castedLayer.setAnimation(animationPlayer);
                }
            }
        }
    }

    /**
     * Determines the playback speed multiplier.
     * @param animationName The name of the animation (e.g., "kick1")
     * @return 1.3 for kicks (30% faster), 1.0 for everything else.
     */
    private static float getSpeed(String animationName) {
        if (animationName.startsWith("kick")) {
            return 1.3f; 
        }
        return 1.0f;
    }
}
