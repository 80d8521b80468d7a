/*
 * Supplies the cookie entity's attribute set when attributes are created on the mod bus: the
 * builder from CookieEntity.createAttributes is finished and mapped to the registered cookie type.
 */
package net.fendaza.addon;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the cookie's attributes. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EstheticianModEvents {
    private EstheticianModEvents() {}

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent e) {
        e.put(HxHEntities.COOKIE.get(), CookieEntity.createAttributes().m_22265_());
    }
}
