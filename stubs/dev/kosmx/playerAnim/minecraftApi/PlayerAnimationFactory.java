// Stand-in for the host (PlayerAnimator), not its code: makes a layer for each client player; the registered
// factories fill every player's animation data.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import dev.kosmx.playerAnim.api.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    /** The layer for this player, or null for none. */
    IAnimation invoke(AbstractClientPlayer player);

    final class FactoryHolder {
        private record Entry(ResourceLocation id, int priority, PlayerAnimationFactory factory) {}

        private final List<Entry> factories = new ArrayList<>();

        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            factories.add(new Entry(id, priority, factory));
        }

        /** Runs every factory for the player, lowest priority first, keeping the layers by id. */
        void standinCreate(AbstractClientPlayer player, Map<ResourceLocation, IAnimation> layers) {
            factories.stream().sorted(Comparator.comparingInt(Entry::priority)).forEach(e -> {
                IAnimation layer = e.factory().invoke(player);
                if (layer != null) layers.put(e.id(), layer);
            });
        }
    }
}
