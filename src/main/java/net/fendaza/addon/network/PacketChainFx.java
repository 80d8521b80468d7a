/*
 * Carries a chain effect to clients: its kind as a byte, caster and target entity ids, a duration,
 * three direction floats, a side value and a range, all passed to ChainFx.add on the client
 * thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.ChainFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketChainFx {
    private final byte kind;
    private final int caster;
    private final int target;
    private final int duration;
    private final float dx, dy, dz;
    private final float side;
    private final float range;

    public PacketChainFx(ChainFx.Kind kind, int caster, int target, int duration,
                         float dx, float dy, float dz, float side, float range) {
        // The kind is sent as its enum ordinal in one byte, and ChainFx.add receives that byte
        // rather than a Kind, so reordering the ChainFx.Kind constants changes what each received
        // number means.
        this.kind = (byte) kind.ordinal();
        this.caster = caster;
        this.target = target;
        this.duration = duration;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.side = side;
        this.range = range;
    }

    public PacketChainFx(FriendlyByteBuf buf) {
        // The kind comes first on the wire, before the entity ids, matching the order in toBytes.
        this.kind = buf.readByte();
        this.caster = buf.m_130242_();
        this.target = buf.m_130242_();
        this.duration = buf.m_130242_();
        this.dx = buf.readFloat();
        this.dy = buf.readFloat();
        this.dz = buf.readFloat();
        this.side = buf.readFloat();
        this.range = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(caster);
        buf.m_130130_(target);
        buf.m_130130_(duration);
        buf.writeFloat(dx);
        buf.writeFloat(dy);
        buf.writeFloat(dz);
        buf.writeFloat(side);
        buf.writeFloat(range);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChainFx.add(kind, caster, target, duration,
                        dx, dy, dz, side, range)));
        ctx.get().setPacketHandled(true);
    }
}
