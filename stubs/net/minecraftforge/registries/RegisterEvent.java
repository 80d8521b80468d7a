// Stand-in for the host (Forge), not its code: posted on the mod bus once per registry; entries given to
// register(...) for that registry go into its store.
package net.minecraftforge.registries;

import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> key;

    public RegisterEvent(ResourceKey<? extends Registry<?>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return key; }

    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<RegisterHelper<T>> consumer) {
        // The keys are compared by identity here; Forge compares them with equals.
        if (registryKey == key) consumer.accept((name, value) -> Registry.standinOf(registryKey).standinRegister(name, value));
    }

    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);
    }
}
