/*
 * Builds the Hatsu selection menu from fixed Option records. forType assembles a fresh list for a
 * major type numbered 1 to 6, find searches one such list by kit id, and textFor scans all six
 * types to map a kit id back to its passive text. No state is kept between calls, and each lookup
 * rebuilds the lists it searches. clearAll is separate from the menu: it calls the stop-and-clear
 * hook of every Hatsu class, plus several helper classes, so a player's previous ability is wound
 * down before another is granted.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.List;

import net.fendaza.abilities.Combat;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Hatsu menu. Pure static data and dispatch: which hatsus exist per major type,
 * each with an in-game name and the passive text that stands for it. Everything else
 * about a Hatsu (state, cooldowns, actions) lives in its own class.
 */
public final class HatsuCatalog {
    /**
     * Private constructor; the class only holds static data and static methods.
     */
    private HatsuCatalog() {}

    /** One menu entry: internal kit id, display name, the classic owner, a short
     *  description and the passive text it stands for. */
    public record Option(int kit, String name, String owner, String blurb, String text) {}

    // Hatsus unlock at this level and can only be changed every so many levels.
    public static final int MIN_LEVEL = 10;
    /**
     * No method in this class reads this value or MIN_LEVEL; both are exposed only as public
     * constants.
     */
    public static final int CHANGE_EVERY_LEVELS = 5;

    // ---- The options ----

    private static final Option JAJANKEN = new Option(Jajanken.KIT, "Jajanken", "Gon Freecss",
            "Rock, Scissors and Paper: charge all your aura into a fist.",
            "Enhancement Hatsu: Jajanken");
    private static final Option GUANYIN = new Option(Guanyin.KIT, "100-Type Guanyin Bodhisattva", "Isaac Netero",
            "Pray, then summon a giant golden statue: Aspect of Guanyin, First, Third, "
                    + "Ninety-ninth and Zero Hand.",
            "Enhancement Hatsu: 100-Type Guanyin Bodhisattva");
    /**
     * The concatenated blurb is made of compile-time constants, so Java folds it into one string;
     * no work is done per lookup.
     */
    private static final Option RIPPER = new Option(RipperCyclotron.KIT, "Ripper Cyclotron", "Phinks Magcub",
            "Hold Z to spin your arm: the aura in your fist grows with every rotation. "
                    + "Let go to throw a fully charged Jajanken Rock punch, +5% damage per rotation.",
            "Enhancement Hatsu: Ripper Cyclotron");
    /**
     * The kit id comes from ExtrasHooks.GUM_KIT rather than a KIT constant on a Bungee Gum class,
     * so find and textFor match this option by that id.
     */
    private static final Option GUM = new Option(ExtrasHooks.GUM_KIT, "Bungee Gum", "Hisoka Morow",
            "Elastic, sticky aura. H: Bungee Gum state. Reel enemies in, pull yourself "
                    + "to them, Bungee Barrier, Bungee Bind, and throw Playing Cards (1 paper each).",
            "Transmutation Hatsu: Bungee Gum");
    private static final Option LIGHTNING = new Option(LightningAura.KIT, "Lightning Aura", "Killua Zoldyck",
            "Lightning Palm, Thunderbolt, and Godspeed with Whirlwind.",
            "Transmutation Hatsu: Lightning Aura");
    private static final Option PAINPACKER = new Option(PainPacker.KIT, "Pain Packer", "Feitan Portor",
            "Turn pain into heat: after taking damage, conjure armor that forces Ren, "
                    + "then call Rising Sun, a miniature sun that burns everything around it.",
            "Transmutation Hatsu: Pain Packer");
    private static final Option ESTHETICIAN = new Option(MagicalEsthetician.KIT, "Magical Esthetician", "Biscuit Krueger",
            "Summon Cookie, a masseuse: a spa service (hair grooming) for Spa Afterglow, "
                    + "or a piano massage for faster aura regeneration. Hold H to grow with "
                    + "Body Transformation.",
            "Transmutation Hatsu: Magical Esthetician");
    private static final Option ORBS = new Option(ExplosiveOrbs.KIT, "Explosive Orbs", "Silva Zoldyck",
            "Levitate and hurl two orbs of aura that explode on impact.",
            "Emission Hatsu: Explosive Orbs");
    private static final Option BLAST = new Option(AuraBlast.KIT, "Dragon's Head", "Zeno Zoldyck",
            "A cone of raw aura from the palm, and the Dragon Head and Dragon Dive.",
            "Emission Hatsu: Dragon's Head");
    /**
     * The kit id comes from ExtrasHooks.CHAINS_KIT, and the passive text is plain "Chains" without
     * the "type Hatsu:" prefix the other options carry. This single instance is added to both the
     * Conjurer and the Specialist lists.
     */
    private static final Option CHAINS = new Option(ExtrasHooks.CHAINS_KIT, "Chains", "Kurapika",
            "Dowsing Chain, Holy Chain and Chain Jail.",
            "Chains");
    private static final Option NEEDLES = new Option(IllumiNeedles.KIT, "Illumi's Needles", "Illumi Zoldyck",
            "Body Alteration, Corpse Control and Needle People.",
            "Manipulation Hatsu: Illumi's Needles");
    private static final Option PAPER = new Option(PaperManipulation.KIT, "Paper Manipulation", "Kalluto Zoldyck",
            "Drop a cloud of paper, then wave Kalluto's Fan to send it out as a serpent "
                    + "that marks and swarms enemies.",
            "Manipulation Hatsu: Paper Manipulation");
    private static final Option BLACKVOICE = new Option(BlackVoice.KIT, "Black Voice", "Shalnark",
            "Hold the phone: right-click someone to plant an antenna and make them an ally, "
                    + "then Shift+Z to move your mind into their body. Z brings you back. "
                    + "You have no Nen in a borrowed body.",
            "Manipulation Hatsu: Black Voice");
    private static final Option HAKOWARE = new Option(Hakoware.KIT, "Hakoware", "Knuckle Bine",
            "Lend aura with every blow: A.P.R. collects interest, repays your hits, "
                    + "and turns into I.R.S. when the debt is too big.",
            "Conjuration Hatsu: Hakoware");
    private static final Option HIDESEEK = new Option(HideAndSeek.KIT, "Hide and Seek", "Knov",
            "Draw a circle of symbols on a block that leads to your own rooms in an "
                    + "artificial Nen dimension, and Scream: a loop of aura that sends a "
                    + "creature, or just a part of it, there.",
            "Emission Hatsu: Hide and Seek");
    private static final Option HUNTER = new Option(SkillHunter.KIT, "Skill Hunter", "Chrollo Lucilfer",
            "A book that steals and uses other people's abilities.",
            "Specialization Hatsu: Skill Hunter");
    private static final Option BLYTHE = new Option(DoctorBlythe.KIT, "Doctor Blythe", "Neferpitou",
            "A giant doll that heals through its fingers, and Terpsichora (H key: she "
                    + "appears for a second, her buffs last a minute).",
            "Specialization Hatsu: Doctor Blythe");
    private static final Option BLINKY = new Option(Blinky.KIT, "Blinky", "Shizuku Murasaki",
            "Conjure a vacuum cleaner. Hold right-click to suck up blocks (they leave no "
                    + "drops), swing its toothed head in place of your attack, then Exsanguinate whoever it bit.",
            "Conjuration Hatsu: Blinky");
    private static final Option STITCHES = new Option(NenStitches.KIT, "Nen Stitches", "Machi Komacine",
            "Turn your aura into threads: H makes your attacks thread slashes. "
                    + "Z: set invisible thread traps, tie an enemy up, or sew wounds shut "
                    + "(hold Shift+Z for yourself).",
            "Transmutation Hatsu: Nen Stitches");
    private static final Option CRAZYSLOTS = new Option(CrazySlots.KIT, "Crazy Slots", "Kite",
            "H summons a clown whose tongue is a roulette, Z rolls it: a random weapon is "
                    + "conjured and stays until used. 2 Scythe (Silent Waltz bisects everything "
                    + "within 15 blocks), 3 Staff (slam; die holding it and be reborn a Chimera Ant), "
                    + "4 Carbine (suppressed).",
            "Conjuration Hatsu: Crazy Slots");
    private static final Option SMOKE = new Option(SmokeManipulation.KIT, "Smoke Manipulation", "Morel Mackernasey",
            "Hold Morel's pipe. Z: Deep Purple, blow smoke and 20 smoke monsters step out of "
                    + "it (Shift+Z: 20 clones of you instead). Then Smoky Jail: breathe out a "
                    + "dome of indestructible smoke, 20 blocks wide.",
            "Manipulation Hatsu: Smoke Manipulation");
    private static final Option LAPLACE = new Option(LaplaceDevil.KIT, "Laplace Devil", "Tserriednich Hui Guo Rou",
            "Enter Zetsu: a Devil hangs in the sky and everyone near you at that moment "
                    + "sees only your double, never you. You cannot hurt anyone, but you "
                    + "can break blocks and use the world.",
            "Specialization Hatsu: Laplace Devil");

    /**
     * The options a player may choose from for their major type.
     */
    public static List<Option> forType(int majorType) {
        // A new list is built on every call, so a caller that changes the result cannot affect
        // later calls; the order of the add calls below is the order of the returned list.
        List<Option> out = new ArrayList<>();
        // The cases follow the major-type numbering 1 to 6; any other number, including 0 or a
        // negative value, falls to the default branch.
        switch (majorType) {
            case 1 -> { // Enhancer
                out.add(JAJANKEN);
                out.add(GUANYIN);
                out.add(RIPPER);
            }
            case 2 -> { // Transmuter
                out.add(GUM);
                out.add(LIGHTNING);
                out.add(PAINPACKER);
                out.add(ESTHETICIAN);
                out.add(STITCHES);
            }
            // Emitter gets three options, and Hide and Seek is one of them.
            case 3 -> { out.add(ORBS); out.add(BLAST); out.add(HIDESEEK); }  // Emitter
            case 4 -> { // Conjurer
                out.add(CHAINS);
                out.add(HAKOWARE);
                out.add(BLINKY);
                out.add(CRAZYSLOTS);
            }
            case 5 -> { // Manipulator
                out.add(NEEDLES);
                out.add(PAPER);
                out.add(BLACKVOICE);
                out.add(SMOKE);
            }
            case 6 -> { // Specialist
                // CHAINS appears again here, the same Option instance as in case 4, so find
                // returns it for type 4 or type 6.
                out.add(CHAINS);
                out.add(HUNTER);
                out.add(BLYTHE);
                out.add(LAPLACE);
            }
            // An unknown type yields an empty list, never null, so callers can iterate the result
            // without a check.
            default -> { }
        }
        return out;
    }

    /** The passive text a kit id stands for, whatever its major type. Null for none. */
    public static String textFor(int kit) {
        // Types are tried in order from 1 to 6, and the first match returns. For example,
        // textFor(Hakoware.KIT) misses types 1 to 3, finds the option under type 4 and returns
        // "Conjuration Hatsu: Hakoware". Each pass calls find, which rebuilds that type's list, so
        // one lookup may build up to six lists.
        for (int t = 1; t <= 6; t++) {
            Option o = find(t, kit);
            if (o != null) return o.text();
        }
        // A kit id that appears in no list returns null, so callers must handle a missing text.
        return null;
    }

    /**
     * Stop and clear every Hatsu a player may currently hold, so the old hatsu ends
     * completely before a new one is granted.
     */
    public static void clearAll(ServerPlayer sp, Combat c) {
        // Every clear below runs no matter which kit the player held. A Hatsu class that is not
        // called here is not stopped by this method.
        Jajanken.clear(sp);
        Guanyin.clear(sp);
        // ChainManager needs two calls here, one for its state and one for its cooldowns.
        ChainManager.clear(sp);
        ChainManager.clearCooldowns(sp);
        DoctorBlythe.clear(sp);
        // Terpsichora, DragonHead and GumCards have no Option of their own, but they are still
        // cleared in this list.
        Terpsichora.clear(sp);
        ExplosiveOrbs.clear(sp);
        DragonHead.clear(sp);
        BungeeGum.clear(sp);
        LightningAura.clear(sp);
        PainPacker.clear(sp);
        RipperCyclotron.clear(sp);
        PaperManipulation.clear(sp);
        Hakoware.clear(sp);
        BlackVoice.clear(sp);
        MagicalEsthetician.clear(sp);
        NenStitches.clear(sp);
        Blinky.clear(sp);
        SmokeManipulation.clear(sp);
        CrazySlots.clear(sp);
        LaplaceDevil.clear(sp);
        // Hide and Seek only gets its loss hook while the player can still use it.
        if (HideAndSeek.canUse(c)) HideAndSeek.onLost(sp);
        // clear always runs, and it runs after the optional onLost call, so the loss hook never
        // comes after the clear.
        HideAndSeek.clear(sp);
        GumCards.clear(sp);
        // SkillHunter is cleared last. The order matters only for the Hide and Seek pair above.
        SkillHunter.clear(sp);
    }

    /** Find an option by its kit id within one major type's list. */
    public static Option find(int majorType, int kit) {
        // This is a linear scan over a freshly built list. If two options in one type ever shared
        // a kit id, the one listed first would win.
        for (Option o : forType(majorType)) {
            if (o.kit == kit) return o;
        }
        // Returns null when the type has no option with that kit. That includes any type outside 1
        // to 6, whose list is empty.
        return null;
    }
}
