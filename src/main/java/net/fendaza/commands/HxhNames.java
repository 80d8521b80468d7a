/*
 * Maps lowercase command words to the integer ids used for kits, Nen types and aura colours. It
 * also provides lookups that fall back from public tables to private alias tables, and suggestion
 * providers for command arguments. Every table is a LinkedHashMap, so suggestions and the "Try:"
 * list in KitCommand keep the insertion order shown here. Alias names are accepted by the lookups
 * but are never suggested, because only the public maps are passed to suggest.
 */
package net.fendaza.commands;

import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;

public final class HxhNames {

    private HxhNames() {}

    /**
     * Canonical kit names. Ids 3 to 7 have no entry, so the numeric fallback in kit rejects them.
     * kitName returns the first key found for an id, so the name it reports for an id comes from
     * this map and never from the aliases.
     */
    public static final Map<String, Integer> KITS = new LinkedHashMap<>();
    static {
        KITS.put("none", 0);
        KITS.put("kit1", 1);
        KITS.put("kit2", 2);
        KITS.put("chains", 8);
        KITS.put("skillhunter", 9);
        KITS.put("nerferpitou", 10);
        KITS.put("explosiveorbs", 11);
        KITS.put("dragonhead", 12);
        KITS.put("bungeegum", 13);
        KITS.put("jajanken", 14);
        KITS.put("needles", 15);
        KITS.put("lightningaura", 16);
        KITS.put("guanyin", 17);
        KITS.put("paper", 18);
        KITS.put("hakoware", 19);
        KITS.put("hideandseek", 20);
        KITS.put("painpacker", 21);
        KITS.put("rippercyclotron", 22);
        KITS.put("blackvoice", 23);
        KITS.put("laplacedevil", 24);
        KITS.put("nenstitches", 25);
        KITS.put("blinky", 26);
        KITS.put("esthetician", 27);
        KITS.put("smoke", 28);
        KITS.put("crazyslots", 29);
    }

    /**
     * Aliases are checked only after KITS misses, and every alias value is also a value in KITS.
     * For example, "machi" and "stitches" both resolve to 25, which kitName reports as
     * "nenstitches".
     */
    private static final Map<String, Integer> KIT_ALIASES = new LinkedHashMap<>();
    static {
        KIT_ALIASES.put("kite", 29);
        KIT_ALIASES.put("slots", 29);
        KIT_ALIASES.put("clown", 29);
        KIT_ALIASES.put("crazy_slots", 29);

        KIT_ALIASES.put("laplace", 24);
        KIT_ALIASES.put("tserriednich", 24);

        KIT_ALIASES.put("stitches", 25);
        KIT_ALIASES.put("machi", 25);
        KIT_ALIASES.put("nenthread", 25);

        KIT_ALIASES.put("shizuku", 26);
        KIT_ALIASES.put("biscuit", 27);
        KIT_ALIASES.put("morel", 28);

        KIT_ALIASES.put("deeppurple", 28);
        KIT_ALIASES.put("smokejail", 28);
        KIT_ALIASES.put("smokemanipulation", 28);
        KIT_ALIASES.put("magicalesthetician", 27);

        KIT_ALIASES.put("judgmentchain", 8);
        KIT_ALIASES.put("neferpitou", 10);
        KIT_ALIASES.put("doctorblythe", 10);
        KIT_ALIASES.put("blythe", 10);
        KIT_ALIASES.put("orbs", 11);
        KIT_ALIASES.put("bungee", 13);
        KIT_ALIASES.put("gum", 13);
        KIT_ALIASES.put("hisoka", 13);
        KIT_ALIASES.put("gon", 14);
        KIT_ALIASES.put("rock", 14);
        KIT_ALIASES.put("zeno", 12);
        KIT_ALIASES.put("aurablast", 12);
        KIT_ALIASES.put("lightning", 16);
        KIT_ALIASES.put("killua", 16);
        KIT_ALIASES.put("illumi", 15);
        KIT_ALIASES.put("needle", 15);
        KIT_ALIASES.put("kalluto", 18);
        KIT_ALIASES.put("netero", 17);
        KIT_ALIASES.put("bodhisattva", 17);
        KIT_ALIASES.put("guanyinbodhisattva", 17);
        KIT_ALIASES.put("knuckle", 19);
        KIT_ALIASES.put("knuckleboom", 19);
        KIT_ALIASES.put("apr", 19);
        KIT_ALIASES.put("knov", 20);
        KIT_ALIASES.put("hideseek", 20);
        KIT_ALIASES.put("hide_and_seek", 20);
        KIT_ALIASES.put("feitan", 21);
        KIT_ALIASES.put("pain", 21);
        KIT_ALIASES.put("risingsun", 21);
        KIT_ALIASES.put("rising_sun", 21);
        KIT_ALIASES.put("pain_packer", 21);
        KIT_ALIASES.put("riper", 22);
        KIT_ALIASES.put("ripper", 22);
        KIT_ALIASES.put("rippercyclotron", 22);
        KIT_ALIASES.put("ripercyclotron", 22);
        KIT_ALIASES.put("cyclotron", 22);
        KIT_ALIASES.put("phinks", 22);
        KIT_ALIASES.put("shalnark", 23);
        KIT_ALIASES.put("black_voice", 23);
        KIT_ALIASES.put("phone", 23);
        KIT_ALIASES.put("chrollo", 9);
        KIT_ALIASES.put("kurapika", 8);
        KIT_ALIASES.put("papermanipulation", 18);
    }

    /**
     * The ids are positions in NEN_TYPE_LABELS below: 0 is "None" and 6 is "Specialization".
     * KitCommand relies on this when it indexes the labels by a player's type.
     */
    public static final Map<String, Integer> NEN_TYPES = new LinkedHashMap<>();
    static {
        NEN_TYPES.put("none", 0);
        NEN_TYPES.put("enhancer", 1);
        NEN_TYPES.put("transmuter", 2);
        NEN_TYPES.put("emitter", 3);
        NEN_TYPES.put("conjurer", 4);
        NEN_TYPES.put("manipulator", 5);
        NEN_TYPES.put("specialist", 6);
    }

    /**
     * Colour ids start at 1, so no name here resolves to 0.
     */
    public static final Map<String, Integer> AURA_COLOURS = new LinkedHashMap<>();
    static {
        AURA_COLOURS.put("gold", 1);
        AURA_COLOURS.put("lightblue", 2);
        AURA_COLOURS.put("red", 3);
        AURA_COLOURS.put("darkblue", 4);
        AURA_COLOURS.put("green", 5);
        AURA_COLOURS.put("purple", 6);
        AURA_COLOURS.put("pink", 7);
        AURA_COLOURS.put("white", 8);
        AURA_COLOURS.put("black", 9);
        AURA_COLOURS.put("yellow", 10);
        AURA_COLOURS.put("silver", 11);
        AURA_COLOURS.put("lime", 12);
        AURA_COLOURS.put("cyan", 13);
        AURA_COLOURS.put("coral", 14);
        AURA_COLOURS.put("teal", 15);
        AURA_COLOURS.put("grey", 16);
        AURA_COLOURS.put("forest", 17);
        AURA_COLOURS.put("maroon", 18);
        AURA_COLOURS.put("indigo", 19);
        AURA_COLOURS.put("midnight", 20);
    }

    private static final Map<String, Integer> AURA_ALIASES = new LinkedHashMap<>();
    static {
        AURA_ALIASES.put("gray", 16);
        AURA_ALIASES.put("crimson", 18);
        AURA_ALIASES.put("aqua", 13);
        AURA_ALIASES.put("dark_green", 17);
        AURA_ALIASES.put("darkgreen", 17);
        AURA_ALIASES.put("gold_orange", 1);
        AURA_ALIASES.put("orange", 1);
        AURA_ALIASES.put("light_blue", 2);
        AURA_ALIASES.put("dark_blue", 4);
    }

    /**
     * Lookup order is exact KITS key, then alias, then a plain number that must already be a KITS
     * value. For example, "Kite" becomes "kite" and resolves to alias 29, "12" parses to 12 which
     * KITS holds, and "5" parses but no kit uses 5, so it gives null. Locale.ROOT keeps the
     * lowercasing the same on every system locale.
     */
    public static Integer kit(String name) {
        String k = name.toLowerCase(Locale.ROOT);
        Integer id = KITS.get(k);
        if (id == null) id = KIT_ALIASES.get(k);
        if (id == null) {
            try {
                int n = Integer.parseInt(k);
                // Text that is not a number throws NumberFormatException, which is swallowed so
                // that id stays null.
                if (KITS.containsValue(n)) id = n;
            } catch (NumberFormatException ignored) {}
        }
        return id;
    }

    /**
     * e.getValue() == id unboxes the Integer, so this is a numeric comparison. An id with no entry
     * comes back as its digits, for example 5 gives "5".
     */
    public static String kitName(int id) {
        for (Map.Entry<String, Integer> e : KITS.entrySet()) {
            if (e.getValue() == id) return e.getKey();
        }
        return String.valueOf(id);
    }

    /**
     * There are no aliases or numeric fallback here: "Enhancer" gives 1, while "enhancement" or
     * "1" gives null.
     */
    public static Integer nenType(String name) {
        return NEN_TYPES.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * A canonical colour wins over an alias. For example, "Gray" misses AURA_COLOURS as "gray" and
     * then resolves through the alias to 16.
     */
    public static Integer auraColour(String name) {
        String k = name.toLowerCase(Locale.ROOT);
        Integer id = AURA_COLOURS.get(k);
        return id != null ? id : AURA_ALIASES.get(k);
    }

    public static SuggestionProvider<CommandSourceStack> suggest(Map<String, Integer> names) {
        // The keys are copied once, when the provider is built. Names added to the map afterwards
        // are not offered.
        List<String> list = List.copyOf(names.keySet());
        return (ctx, builder) -> SharedSuggestionProvider.m_82970_(list, builder);
    }

    /**
     * Indexed by Nen type id in the same order as NEN_TYPES, so any change to one must be matched
     * in the other.
     */
    public static final String[] NEN_TYPE_LABELS =
            {"None", "Enhancement", "Transmutation", "Emission", "Conjuration", "Manipulation", "Specialization"};
}
