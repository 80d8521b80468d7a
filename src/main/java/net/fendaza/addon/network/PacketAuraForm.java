/*
 * Tells clients which aura form an entity shows: the server sends the entity id and the form's
 * ordinal, and the client stores the form decoded from it in AuraForms.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.AuraForm;
import net.fendaza.addon.client.AuraForms;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketAuraForm {
    private final int entityId;
    private final int form;

    public PacketAuraForm(int entityId, AuraForm form) {
        this.entityId = entityId;
        // Kept as the ordinal and sent as a single byte, so it relies on AuraForm.byId mapping the
        // same number back to the same form.
        this.form = form.ordinal();
    }

    public PacketAuraForm(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.form = buf.readByte();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeByte(form);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AuraForms.set(entityId, AuraForm.byId(form))));
        ctx.get().setPacketHandled(true);
    }
}
