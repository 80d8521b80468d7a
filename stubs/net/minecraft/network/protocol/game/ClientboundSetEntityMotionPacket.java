// Stand-in for the host (Minecraft), not its code: tells the client an entity's motion (taken when made).
package net.minecraft.network.protocol.game;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final Vec3 motion;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this.id = entity.m_19879_();
        // Kept exact here. Minecraft clamps each axis to ±3.9.
        this.motion = entity.m_20184_();
    }

    @Override public void standinHandle() {
        Minecraft mc = Minecraft.m_91087_();
        Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
        if (e != null) e.m_20334_(motion.f_82479_, motion.f_82480_, motion.f_82481_);
    }
}
