/*
 * Registers Hina's attribute map on the mod bus, which a living entity type needs before it can
 * spawn, and adds her spawn egg when the checked creative tab is built.
 */
package net.fendaza.addon;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bus wiring for {@link HinaEntity} (content registrations live in {@link HxHEntities}). */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HinaEvents {
    private HinaEvents() {}

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent e) {
        // m_22265_ turns the builder from createAttributes into the supplier the game looks up for
        // this type.
        e.put(HxHEntities.HINA.get(), HinaEntity.createAttributes().m_22265_());
    }

    @SubscribeEvent
    public static void creativeTab(BuildCreativeModeTabContentsEvent e) {
        if (e.getTabKey() == CreativeModeTabs.f_256731_) {
            e.m_246326_(HxHEntities.HINA_SPAWN_EGG.get());
        }
    }
}
