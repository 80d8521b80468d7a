// Stand-in for the host (PlayerAnimator), not its code: each client player's animation data (the layers the
// registered factories made for it).
package dev.kosmx.playerAnim.minecraftApi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import dev.kosmx.playerAnim.api.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> DATA = new WeakHashMap<>();

    private PlayerAnimationAccess() {}

    /** The player's data, made (with the factories' layers) the first time it is asked for. */
    public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        return DATA.computeIfAbsent(player, PlayerAssociatedAnimationData::new);
    }

    /** One client tick for every player's layers. */
    public static void standinTick() {
        DATA.values().forEach(d -> d.layers.values().forEach(IAnimation::tick));
    }

    public static final class PlayerAssociatedAnimationData {
        private final Map<ResourceLocation, IAnimation> layers = new LinkedHashMap<>();

        PlayerAssociatedAnimationData(AbstractClientPlayer player) {
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.standinCreate(player, layers);
        }

        /** The layer a factory made under this id, or null. */
        public IAnimation get(ResourceLocation id) {
            return layers.get(id);
        }
    }
}
