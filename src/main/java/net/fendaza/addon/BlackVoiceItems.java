/*
 * Registers the Black Voice phone item under the "fendaza" namespace when the mod bus fires the
 * item registry event, keeping the instance in a static field for other code.
 */
package net.fendaza.addon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BlackVoiceItems {
    private BlackVoiceItems() {}

    /**
     * Null until the item registry event has run, so read it only after registration.
     */
    public static Item PHONE;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ITEMS, helper -> {
            PHONE = new BlackVoicePhoneItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza",
                    "shalnark_phone"), PHONE);
        });
    }
}
