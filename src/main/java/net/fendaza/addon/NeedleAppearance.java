/*
 * Holds a copied shape: entity type id, an optional player profile UUID, a name and a skin texture
 * value. of builds one from a living entity, save and load move it through a CompoundTag, write
 * and read move it through a network buffer, and sameAs compares all four fields. A non-null uuid
 * is what marks a player shape, and of passes null for every other entity.
 */
package net.fendaza.addon;

import com.mojang.authlib.properties.Property;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** The appearance a controlled entity wears: an entity type, and for players
 *  also the profile id, name and skin texture. */
public final class NeedleAppearance {

    /**
     * Used for players and also as the fallback when an entity's type has no registry key.
     */
    private static final ResourceLocation PLAYER =
            ResourceLocation.fromNamespaceAndPath("minecraft", "player");

    /** What the shape is: an entity type id, or minecraft:player. */
    public final ResourceLocation type;
    /** The player profile id. Null when the shape is not a player. */
    public final UUID uuid;
    /** The name of the copied entity. */
    public final String name;
    /** The copied skin texture value. Empty for non-players. */
    public final String skin;

    public NeedleAppearance(ResourceLocation type, @Nullable UUID uuid,
                            String name, String skin) {
        this.type = type;
        this.uuid = uuid;
        // A null name or skin becomes empty, so save, write and sameAs never meet null there.
        this.name = name == null ? "" : name;
        this.skin = skin == null ? "" : skin;
    }

    public boolean isPlayer() {
        // Decided by uuid alone: an entity whose type key was missing gets the player type but no
        // uuid, so this still returns false.
        return uuid != null;
    }

    /** Read the shape off any living thing. */
    public static NeedleAppearance of(LivingEntity e) {
        if (e instanceof Player p) {
            String skin = "";
            // Takes only the first textures property; a profile without one keeps an empty skin.
            for (Property prop : p.m_36316_().getProperties().get("textures")) {
                skin = prop.getValue();
                break;
            }
            return new NeedleAppearance(PLAYER, p.m_36316_().getId(),
                    p.m_36316_().getName(), skin);
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return new NeedleAppearance(key == null ? PLAYER : key, null,
                e.m_7755_().getString(), "");
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("type", type.toString());
        // The uuid key is left out instead of being stored as null; load gives null when the key
        // is absent.
        if (uuid != null) {
            t.m_128362_("uuid", uuid);
        }
        t.m_128359_("name", name);
        t.m_128359_("skin", skin);
        return t;
    }

    @Nullable
    public static NeedleAppearance load(CompoundTag t) {
        ResourceLocation type = ResourceLocation.m_135820_(t.m_128461_("type"));
        // When the stored type text does not parse, load returns null rather than an appearance.
        if (type == null) {
            return null;
        }
        return new NeedleAppearance(type,
                t.m_128403_("uuid") ? t.m_128342_("uuid") : null,
                t.m_128461_("name"), t.m_128461_("skin"));
    }

    public void write(FriendlyByteBuf b) {
        b.m_130085_(type);
        // The flag tells read whether a UUID follows. read must consume the fields in exactly this
        // order: type, flag, optional UUID, name, skin.
        b.writeBoolean(uuid != null);
        if (uuid != null) {
            b.m_130077_(uuid);
        }
        // The limits 128 and 32767 must match the ones read passes.
        b.m_130072_(name, 128);
        b.m_130072_(skin, 32767);
    }

    public static NeedleAppearance read(FriendlyByteBuf b) {
        ResourceLocation type = b.m_130281_();
        UUID uuid = b.readBoolean() ? b.m_130259_() : null;
        String name = b.m_130136_(128);
        String skin = b.m_130136_(32767);
        return new NeedleAppearance(type, uuid, name, skin);
    }

    public boolean sameAs(@Nullable NeedleAppearance o) {
        // Objects.equals lets two non-player shapes, both with a null uuid, compare equal.
        return o != null && type.equals(o.type) && Objects.equals(uuid, o.uuid)
                && name.equals(o.name) && skin.equals(o.skin);
    }
}
