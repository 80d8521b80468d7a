// Stand-in for the host (Forge), not its code: builds the named channels and finds them by name.
package net.minecraftforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new HashMap<>();

    /** Client and server run the same build here, so the version checks always pass. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        return ChannelBuilder.named(name).simpleChannel();
    }

    /** The channel last built under that name, or null. */
    public static SimpleChannel standinChannel(ResourceLocation name) { return CHANNELS.get(name); }

    public static class ChannelBuilder {
        private final ResourceLocation name;

        private ChannelBuilder(ResourceLocation name) { this.name = name; }

        public static ChannelBuilder named(ResourceLocation name) { return new ChannelBuilder(name); }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) { return this; }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) { return this; }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) { return this; }

        public SimpleChannel simpleChannel() {
            SimpleChannel channel = new SimpleChannel(name);
            // A second channel of the same name replaces the first here; Forge throws an
            // IllegalArgumentException instead.
            CHANNELS.put(name, channel);
            return channel;
        }
    }
}
