package net.fendaza.abilities;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class CombatManager {
    /**
     * Each Combat holds its Player, so a weak key alone never frees an entry: a new entity's first
     * get drops the entries of removed entities of the same player on the same side. Data held only
     * here is lost unless saved through the persistent-data methods.
     */
    private static final Map<Player, Combat> COMBAT_DATA = new WeakHashMap<>();

    /**
     * Returns null only for a null player. Otherwise one Combat is created per key and relinked if
     * the stored player reference differs.
     */
    public static Combat get(Player player) {
        if (player == null) return null;

        if (!COMBAT_DATA.containsKey(player)) {
            COMBAT_DATA.keySet().removeIf(p -> p.m_213877_() && p.m_20148_().equals(player.m_20148_())
                    && p.m_9236_().f_46443_ == player.m_9236_().f_46443_);
        }
        Combat data = COMBAT_DATA.computeIfAbsent(player, p -> new Combat(p));

        // If the player entity has changed, update the existing data
        if (data.getPlayer() != player) {
            data.setPlayer(player);
        }

        return data;
    }

    public static void refreshPlayer(Player newPlayer) {
        Combat data = get(newPlayer);
        data.setPlayer(newPlayer); // Re-link the player
    }

    /**
     * Writes nothing if this player has no Combat yet, leaving any previous HxHCraftCombat tag
     * untouched.
     */
    public static void savePlayerPersistentData(Player player, CompoundTag persistentData) {
        Combat data = COMBAT_DATA.get(player);
        if (data != null) {
            CompoundTag hxhData = new CompoundTag();
            data.saveNBTData(hxhData);
            persistentData.m_128365_("HxHCraftCombat", hxhData);
        }
    }

    public static void loadPlayerPersistentData(Player player, CompoundTag persistentData) {
        // With no saved tag, no Combat is created here.
        if (persistentData.m_128441_("HxHCraftCombat")) {
            CompoundTag hxhData = persistentData.m_128469_("HxHCraftCombat");
            Combat data = get(player);
            data.loadNBTData(hxhData);
        }
    }

    public static void playerTick(Player player){
        Combat combatData = get(player);
        if(combatData != null){
            combatData.tick();
        }
    }
}
