/*
 * Gathers the addon's abilities in three ways: registerAll fills a caller's id-to-handler map,
 * extend builds the ordered hotbar id list for a Combat state, and displayName maps an id to its
 * formatted label. extend starts with chainExtend and then passes the array through each module's
 * extend in a fixed order, so each module appends after the ones before it. Skill Hunter comes
 * last and only under a kit condition. displayName asks the modules in turn, falls back to a
 * built-in switch, and returns null for ids it does not know.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the addon abilities, extends the hotbar ability list and supplies
 * their display names.
 */
public final class ChainAbilities {
    private ChainAbilities() {
    }

    /** Chain ability ids. */
    public static final String SWEEP = "chain_sweep";
    public static final String HOLY = "holy_chain";
    public static final String JAIL = "chain_jail";
    public static final String EMPEROR = "emperor_time";

    /** Register every addon-owned ability into the given id-to-handler map. */
    public static void registerAll(final Map<String, Consumer<ServerPlayer>> abilities) {
        // Map.put overwrites, so if two modules register the same id, the later registration in
        // this order wins.
        abilities.put(SWEEP, ChainManager::sweep);
        abilities.put(HOLY, ChainManager::holyChain);
        abilities.put(JAIL, ChainManager::chainJail);
        abilities.put(EMPEROR, ChainManager::emperorTime);
        abilities.put("doctor_blythe", DoctorBlythe::toggle);
        abilities.put("puppeteer", Puppeteer::toggle);
        abilities.put("jajanken_rock", Jajanken::rock);
        abilities.put("jajanken_scissors", Jajanken::scissors);
        abilities.put("jajanken_paper", Jajanken::paper);
        abilities.put("jajanken_vow", GonVow::toggle);
        abilities.put("explosive_orbs", ExplosiveOrbs::toggle);
        abilities.put("aura_blast", AuraBlast::fire);
        abilities.put("dragon_head", DragonHead::begin);
        abilities.put("dragon_dive", DragonHead::dive);
        abilities.put("bungee_gum", BungeeGum::use);
        abilities.put("gum_pull", BungeeGum::pull);
        // Modules with several abilities add their own entries through their registerAll.
        BungeeBarrier.registerAll(abilities);
        BungeeBind.registerAll(abilities);
        abilities.put("lightning_palm", LightningAura::palm);
        abilities.put("thunderbolt", LightningAura::thunderbolt);
        HideAndSeek.registerAll(abilities);
        IllumiNeedles.registerAll(abilities);
        PaperManipulation.registerAll(abilities);
        Hakoware.registerAll(abilities);
        SkillHunter.registerAll(abilities);
        Guanyin.registerAll(abilities);
        PainPacker.registerAll(abilities);
        MagicalEsthetician.registerAll(abilities);
        RipperCyclotron.registerAll(abilities);
        NenStitches.registerAll(abilities);
        Blinky.registerAll(abilities);
        SmokeManipulation.registerAll(abilities);
        CrazySlots.registerAll(abilities);
        BlackVoice.registerAll(abilities);
    }

    /**
     * Append each addon module's abilities to the base list, and the Skill
     * Hunter book abilities for kit 9 or a host kit.
     */
    public static String[] extend(final String[] base, final Combat c) {
        // The innermost call runs first: chainExtend adds chain ids to base, then DoctorBlythe,
        // Terpsichora, Puppeteer and so on outward to Guanyin each append to the previous result.
        String[] withChains = Guanyin.extend(LightningAura.extend(
            IllumiNeedles.extend(Jajanken.extend(BungeeGum.extend(DragonHead.extend(
                AuraBlast.extend(ExplosiveOrbs.extend(Puppeteer.extend(Terpsichora.extend(DoctorBlythe.extend(
                    chainExtend(base, c), c), c), c), c), c), c), c), c), c), c), c);
        // The remaining modules append in sequence, so the final array order follows this call
        // order.
        withChains = PaperManipulation.extend(withChains, c);
        withChains = Hakoware.extend(withChains, c);
        withChains = HideAndSeek.extend(withChains, c);
        withChains = MagicalEsthetician.extend(withChains, c);
        withChains = PainPacker.extend(withChains, c);
        withChains = RipperCyclotron.extend(withChains, c);
        withChains = NenStitches.extend(withChains, c);
        withChains = Blinky.extend(withChains, c);
        withChains = SmokeManipulation.extend(withChains, c);
        withChains = CrazySlots.extend(withChains, c);
        withChains = BlackVoice.extend(withChains, c);
        // A null c skips the Skill Hunter extension even when hostKit is set; otherwise it runs
        // for SkillHunter.KIT or a host kit and receives the book fields from ClientAddonState.
        if (c != null && (c.getCurrentKit() == SkillHunter.KIT || ClientAddonState.hostKit)) {
            return SkillHunter.extend(withChains, c, ClientAddonState.bookState,
                ClientAddonState.bookmark, ClientAddonState.stolenMask, ClientAddonState.bookHeld);
        }
        return withChains;
    }

    /** Chain extensions by level: Sweep 10, Holy Chain 15, Chain Jail 20. */
    private static String[] chainExtend(final String[] base, final Combat c) {
        // With no Combat state or no chain access, the same base array is returned, not a copy.
        if (c == null || !ChainManager.canUseChains(c)) return base;
        // List.of throws NullPointerException on null elements, so base must contain no nulls.
        List<String> list = new ArrayList<>(List.of(base));
        int lvl = c.getHatsuLevel();
        // Each level check is independent; with the documented 10/15/20 minimums, level 15 adds
        // Sweep and Holy Chain but not Chain Jail, appended in that order.
        if (lvl >= ChainManager.SWEEP_MIN_LEVEL) list.add(SWEEP);
        if (lvl >= ChainManager.HOLY_MIN_LEVEL) list.add(HOLY);
        if (lvl >= ChainManager.JAIL_MIN_LEVEL) list.add(JAIL);
        return list.toArray(new String[0]);
    }

    /** Display name for hotbar labels; null if the id isn't ours. */
    public static String displayName(final String id) {
        // The first non-null module answer wins, so a module naming an id also listed in the
        // switch overrides the switch's label.
        String sh = SkillHunter.displayName(id);
        if (sh != null) return sh;
        String hs = HideAndSeek.displayName(id);
        if (hs != null) return hs;
        String gy = Guanyin.displayName(id);
        if (gy != null) return gy;
        String me = MagicalEsthetician.displayName(id);
        if (me != null) return me;
        String pp = PainPacker.displayName(id);
        if (pp != null) return pp;
        String rc = RipperCyclotron.displayName(id);
        if (rc != null) return rc;
        String bl = Blinky.displayName(id);
        if (bl != null) return bl;
        String ns = NenStitches.displayName(id);
        if (ns != null) return ns;
        String sm = SmokeManipulation.displayName(id);
        if (sm != null) return sm;
        String cs = CrazySlots.displayName(id);
        if (cs != null) return cs;
        String bv = BlackVoice.displayName(id);
        if (bv != null) return bv;
        // A null id reaching this switch throws NullPointerException; each label begins with a §
        // colour code.
        return switch (id) {
            case SWEEP -> "§6 Dowsing Chain";
            case HOLY -> "§6 Chains: Holy Chain";
            case JAIL -> "§6 Chains: Chain Jail";
            case EMPEROR -> "§4 Emperor Time";
            case "doctor_blythe" -> "§d Doctor Blythe";
            case "puppeteer" -> "§a Puppeteer";
            case "jajanken_rock" -> "§6 Jajanken: Rock";
            case "jajanken_scissors" -> "§6 Jajanken: Scissors";
            case "jajanken_paper" -> "§6 Jajanken: Paper";
            case "jajanken_vow" -> "§c I'll use everything.";
            case "explosive_orbs" -> "§5 Explosive Orbs";
            case "aura_blast" -> "§f Aura Blast";
            case "dragon_head" -> "§6 Dragon Head";
            case "dragon_dive" -> "§6 Dragon Dive";
            case "bungee_gum" -> "§d Bungee Gum";
            case "gum_pull" -> "§d Tether Pull";
            case "gum_barrier" -> "§d Bungee Barrier";
            case "gum_bind" -> "§d Bungee Bind";
            case "lightning_palm" -> "§b Lightning Palm";
            case "thunderbolt" -> "§b Thunderbolt";
            case "body_alteration" -> "§5 Needles: Body Alteration";
            case "corpse_control" -> "§5 Needles: Corpse Control";
            case "needle_people" -> "§5 Needles: Needle People";
            case "hakoware" -> "§6 Hakoware";
            case "paper_serpent" -> "§f Paper: Dance of the Serpent's Bite";
            // Unknown ids yield null, which signals that the id belongs to no addon module.
            default -> null;
        };
    }
}
