// Stand-in for the host (Forge), not its code: entity spawn packets. The client mirrors the server's
// entities itself, so there is no spawn packet to build.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        // Always null here, unlike Forge, which builds a spawn packet for the entity.
        return null;
    }
}
