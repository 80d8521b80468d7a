// Stand-in for the host (Minecraft), not its code: the vanilla sounds the mod names, registered when this
// class initialises. Sounds are not played here and the stand-in does not know their vanilla ids, so each is
// registered under its field name.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Each field registers one SoundEvent with the SOUND_EVENTS registry as the class initialises, in
 * declaration order. The Holder.Reference fields register the same way and then ask that registry
 * for the holder of the value just registered.
 */
public final class SoundEvents {
    public static final SoundEvent f_11668_ = register("f_11668_");
    public static final SoundEvent f_11669_ = register("f_11669_");
    public static final SoundEvent f_11677_ = register("f_11677_");
    public static final SoundEvent f_11678_ = register("f_11678_");
    public static final SoundEvent f_11685_ = register("f_11685_");
    public static final SoundEvent f_11687_ = register("f_11687_");
    public static final SoundEvent f_11699_ = register("f_11699_");
    public static final SoundEvent f_11705_ = register("f_11705_");
    public static final SoundEvent f_11713_ = register("f_11713_");
    public static final SoundEvent f_11714_ = register("f_11714_");
    public static final SoundEvent f_11736_ = register("f_11736_");
    public static final SoundEvent f_11737_ = register("f_11737_");
    public static final SoundEvent f_11738_ = register("f_11738_");
    public static final SoundEvent f_11739_ = register("f_11739_");
    public static final SoundEvent f_11744_ = register("f_11744_");
    public static final SoundEvent f_11745_ = register("f_11745_");
    public static final SoundEvent f_11756_ = register("f_11756_");
    public static final SoundEvent f_11772_ = register("f_11772_");
    public static final SoundEvent f_11773_ = register("f_11773_");
    public static final SoundEvent f_11778_ = register("f_11778_");
    public static final SoundEvent f_11784_ = register("f_11784_");
    public static final SoundEvent f_11794_ = register("f_11794_");
    public static final SoundEvent f_11839_ = register("f_11839_");
    public static final SoundEvent f_11847_ = register("f_11847_");
    public static final SoundEvent f_11852_ = register("f_11852_");
    public static final SoundEvent f_11868_ = register("f_11868_");
    public static final SoundEvent f_11871_ = register("f_11871_");
    public static final SoundEvent f_11874_ = register("f_11874_");
    public static final SoundEvent f_11887_ = register("f_11887_");
    public static final SoundEvent f_11893_ = register("f_11893_");
    public static final SoundEvent f_11894_ = register("f_11894_");
    public static final SoundEvent f_11897_ = register("f_11897_");
    public static final SoundEvent f_11911_ = register("f_11911_");
    public static final SoundEvent f_11912_ = register("f_11912_");
    public static final SoundEvent f_11913_ = register("f_11913_");
    public static final SoundEvent f_11936_ = register("f_11936_");
    public static final SoundEvent f_11937_ = register("f_11937_");
    public static final SoundEvent f_11941_ = register("f_11941_");
    public static final SoundEvent f_11986_ = register("f_11986_");
    public static final SoundEvent f_11996_ = register("f_11996_");
    public static final SoundEvent f_12019_ = register("f_12019_");
    public static final SoundEvent f_12052_ = register("f_12052_");
    public static final SoundEvent f_12057_ = register("f_12057_");
    public static final SoundEvent f_12058_ = register("f_12058_");
    public static final SoundEvent f_12087_ = register("f_12087_");
    public static final SoundEvent f_12089_ = register("f_12089_");
    public static final SoundEvent f_12090_ = register("f_12090_");
    public static final Holder.Reference<SoundEvent> f_12209_ = holder("f_12209_");
    public static final Holder.Reference<SoundEvent> f_12210_ = holder("f_12210_");
    public static final Holder.Reference<SoundEvent> f_12211_ = holder("f_12211_");
    public static final Holder.Reference<SoundEvent> f_12214_ = holder("f_12214_");
    public static final Holder.Reference<SoundEvent> f_12215_ = holder("f_12215_");
    public static final Holder.Reference<SoundEvent> f_12216_ = holder("f_12216_");
    public static final SoundEvent f_12230_ = register("f_12230_");
    public static final SoundEvent f_12232_ = register("f_12232_");
    public static final SoundEvent f_12275_ = register("f_12275_");
    public static final SoundEvent f_12288_ = register("f_12288_");
    public static final SoundEvent f_12311_ = register("f_12311_");
    public static final SoundEvent f_12312_ = register("f_12312_");
    public static final SoundEvent f_12313_ = register("f_12313_");
    public static final SoundEvent f_12314_ = register("f_12314_");
    public static final SoundEvent f_12316_ = register("f_12316_");
    public static final SoundEvent f_12317_ = register("f_12317_");
    public static final SoundEvent f_12323_ = register("f_12323_");
    public static final SoundEvent f_12389_ = register("f_12389_");
    public static final SoundEvent f_12390_ = register("f_12390_");
    public static final SoundEvent f_12391_ = register("f_12391_");
    public static final SoundEvent f_12392_ = register("f_12392_");
    public static final SoundEvent f_12393_ = register("f_12393_");
    public static final SoundEvent f_12404_ = register("f_12404_");
    public static final SoundEvent f_12513_ = register("f_12513_");
    public static final SoundEvent f_12519_ = register("f_12519_");
    public static final SoundEvent f_12521_ = register("f_12521_");
    public static final SoundEvent f_12522_ = register("f_12522_");
    public static final SoundEvent f_12523_ = register("f_12523_");
    public static final SoundEvent f_12524_ = register("f_12524_");
    public static final SoundEvent f_12540_ = register("f_12540_");
    public static final SoundEvent f_12554_ = register("f_12554_");
    public static final SoundEvent f_12555_ = register("f_12555_");
    public static final SoundEvent f_12556_ = register("f_12556_");
    public static final SoundEvent f_12563_ = register("f_12563_");
    public static final SoundEvent f_12641_ = register("f_12641_");
    public static final SoundEvent f_12642_ = register("f_12642_");
    public static final SoundEvent f_144074_ = register("f_144074_");
    public static final SoundEvent f_144203_ = register("f_144203_");
    public static final SoundEvent f_144243_ = register("f_144243_");
    public static final SoundEvent f_215762_ = register("f_215762_");
    public static final SoundEvent f_215771_ = register("f_215771_");
    public static final SoundEvent f_215772_ = register("f_215772_");
    public static final SoundEvent f_276532_ = register("f_276532_");

    private SoundEvents() {}

    /**
     * The id is "minecraft:" plus the field-name string as passed. A look-up by a vanilla sound id
     * such as a dotted block or entity path therefore finds nothing in this stub, whereas the game
     * registers each sound under its own path.
     */
    private static SoundEvent register(String id) {
        return Registry.standinRegister(ForgeRegistries.Keys.SOUND_EVENTS, id,
                SoundEvent.m_262824_(new ResourceLocation("minecraft", id)));
    }

    private static Holder.Reference<SoundEvent> holder(String id) {
        return Registry.standinOf(ForgeRegistries.Keys.SOUND_EVENTS).standinHolder(register(id));
    }
}
