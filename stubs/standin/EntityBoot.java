// Stand-in for the host (Minecraft + Forge), not its code: posts EntityAttributeCreationEvent on the mod bus
// and keeps the attribute sets of the mod's entity types; a new LivingEntity takes its attributes from
// here (or, for a type without one, from its class's vanilla defaults).
package standin;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class EntityBoot {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private EntityBoot() {}

    public static void fire(IEventBus modBus) {
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> fresh = new HashMap<>();
        modBus.post(new EntityAttributeCreationEvent(fresh));
        SUPPLIERS.putAll(fresh);
    }

    /** The attribute set of the type, or null when none was registered. */
    public static AttributeSupplier supplier(EntityType<?> type) { return SUPPLIERS.get(type); }
}
