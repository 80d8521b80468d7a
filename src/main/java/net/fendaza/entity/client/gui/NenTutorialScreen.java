/*
 * Shows a scrollable, two-column guide to Nen inside a fixed panel: a column of topic buttons on
 * the left and the chosen topic's text on the right. The section list is built once per screen
 * from static text mixed with numbers computed by Tuning and Affinity. m_7856_ computes the layout
 * fields and adds the buttons. m_88315_ reads those fields, measures the selected section with
 * lineHeight, clamps the scroll, and draws it with drawLine. m_6050_ changes the scroll offset
 * using the height the last m_88315_ call measured. Body strings follow a small markup: a "# "
 * prefix makes a heading, a "- " prefix makes a bullet, and anything else is a wrapped paragraph.
 */
package net.fendaza.entity.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fendaza.addon.Affinity;
import net.fendaza.addon.Tuning;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * In-game Kite's lessons: a plain-text guide to every Nen concept, written
 * for new users.
 */
public class NenTutorialScreen extends Screen {

    /**
     * Screen shown again when the Back button is pressed or m_7379_ runs.
     */
    private final Screen parent;

    /**
     * One lesson: the button label and heading, plus its body lines in the "# " / "- " / plain
     * markup that lineHeight and drawLine understand.
     */
    private record Section(String title, List<String> lines) {}

    /**
     * Built by a field initializer, so the Tuning-derived numbers in the text are read once, when
     * the screen is constructed.
     */
    private final List<Section> sections = buildSections();

    /**
     * Index into sections of the topic being shown; starts at 0, so the first lesson opens by
     * default.
     */
    private int selected;

    /**
     * Pixel offset of the body text, kept between 0 and contentHeight minus textH by both m_88315_
     * and m_6050_.
     */
    private int scroll;
    /**
     * Height of the selected section in pixels, recomputed on every m_88315_ call and read by
     * m_6050_ to clamp scrolling.
     */
    private int contentHeight;

    /**
     * Panel and text-area geometry, all set in m_7856_ and only read elsewhere.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    private int listW;
    private int textX;
    private int textY;
    private int textW;
    private int textH;

    /**
     * The Component is only the screen's title; the visible heading is drawn separately in
     * m_88315_.
     */
    public NenTutorialScreen(Screen parent) {
        super(Component.m_237113_("Nen Lessons"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The panel is capped at 600 by 380 and otherwise leaves an 8-pixel margin each side; for
        // example f_96543_ of 400 gives pw 384 and px 8.
        this.pw = Math.min(600, this.f_96543_ - 16);
        this.ph = Math.min(380, this.f_96544_ - 16);
        this.px = (this.f_96543_ - this.pw) / 2;
        this.py = (this.f_96544_ - this.ph) / 2;
        // The topic column takes a quarter of the panel width, held between 100 and 140; a
        // 384-wide panel gives max(100, min(140, 96)) = 100.
        this.listW = Math.max(100, Math.min(140, this.pw / 4));

        int n = this.sections.size();
        int gap = 3;
        int backH = 20;
        int listTop = this.py + 42;
        int listBottom = this.py + this.ph - 14 - backH - 8;
        // Button height shares the space between listTop and the Back button's top margin among
        // all sections, clamped to 12..20. With 12 sections and ph 380 the span is 296, minus 33
        // for gaps is 263, divided by 12 is 21, so bh is 20.
        int bh = Math.max(12, Math.min(20, (listBottom - listTop - gap * (n - 1)) / n));
        for (int i = 0; i < n; i++) {
            // The loop variable is copied so each lambda captures its own index rather than the
            // changing i.
            int idx = i;
            m_142416_(HxhUi.button(this.px + 14, listTop + i * (bh + gap), this.listW, bh,
                    this.sections.get(i).title(), b -> {
                        // Choosing a topic resets scroll to 0 so a new lesson never opens partway
                        // down at the previous offset; m_232761_ is called afterwards.
                        this.selected = idx;
                        this.scroll = 0;
                        m_232761_();
                    }, i == this.selected));
        }
        // Back sits at the bottom of the list column and restores parent, as m_7379_ does.
        m_142416_(HxhUi.button(this.px + 14, this.py + this.ph - 14 - backH, this.listW, backH,
                "Back", b -> Minecraft.m_91087_().m_91152_(this.parent), false));

        // Text starts 18 pixels right of the list column. textW works out to pw - listW - 58 and
        // textH to ph - 66; with pw 600, ph 380 and listW 140 that is 402 by 314.
        this.textX = this.px + 14 + this.listW + 18;
        this.textY = this.py + 46;
        this.textW = this.pw - (this.textX - this.px) - 26;
        this.textH = this.ph - 46 - 20;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        HxhUi.backdrop(g, this.f_96543_, this.f_96544_);
        HxhUi.panel(g, this.px, this.py, this.pw, this.ph);
        HxhUi.title(g, this.f_96547_, "KITE'S LESSONS", this.px + this.pw / 2, this.py + 14);
        HxhUi.subtitle(g, this.f_96547_, "Everything about Nen, one topic at a time", this.px + this.pw / 2, this.py + 27);

        // Lesson body.
        HxhUi.inset(g, this.textX - 6, this.textY - 4, this.textW + 12, this.textH + 8);
        // The height is measured before drawing because the clamp below needs it. It starts at 24
        // for the title and rule, which are drawn with a 20-pixel advance.
        Section s = this.sections.get(this.selected);
        int h = 24;
        for (String line : s.lines()) {
            h += lineHeight(line);
        }
        this.contentHeight = h;
        // Re-clamps scroll every frame, since a resize or a shorter section can leave the old
        // offset past the new maximum; when the text fits, the maximum is 0.
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, this.contentHeight - this.textH)));

        // The body is drawn between this call, given the inset's bounds, and the m_280618_ call
        // below, starting at textY minus scroll so larger offsets move the text upward.
        g.m_280588_(this.textX - 4, this.textY - 2, this.textX + this.textW + 4, this.textY + this.textH + 2);
        int y = this.textY - this.scroll;
        g.m_280056_(this.f_96547_, s.title(), this.textX, y, HxhUi.GOLD, false);
        HxhUi.rule(g, this.textX, y + 11, this.textW);
        y += 20;
        for (String line : s.lines()) {
            // drawLine returns the y for the next line, so each line is placed directly under the
            // previous one's wrapped height.
            y = drawLine(g, line, y);
        }
        g.m_280618_();

        // Scroll indicator.
        if (this.contentHeight > this.textH) {
            int trackX = this.textX + this.textW + 2;
            // The thumb is proportional to the visible fraction, at least 14 pixels. With textH
            // 314 and contentHeight 628 it is 157 pixels tall.
            int barH = Math.max(14, this.textH * this.textH / this.contentHeight);
            // The thumb travels the track length minus its height in step with scroll; in the
            // example above, scroll 314 (the maximum) puts it at textY + 157, so its bottom meets
            // the track's end.
            int barY = this.textY + (int) ((this.textH - barH)
                    * ((float) this.scroll / (this.contentHeight - this.textH)));
            g.m_280509_(trackX, this.textY, trackX + 2, this.textY + this.textH, 0xFF2A323B);
            g.m_280509_(trackX, barY, trackX + 2, barY + barH, HxhUi.GOLD);
        }

        // Called last so the buttons added in m_7856_ are drawn over the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Must return exactly what drawLine advances for the same line, or the scroll limit and thumb
     * drift from the real text height. A heading gives 20, matching drawLine's 8 + 10 + 2.
     */
    private int lineHeight(String line) {
        if (line.startsWith("# ")) {
            return 20;
        }
        if (line.startsWith("- ")) {
            // Bullets wrap 10 pixels narrower because their text is indented past the dot.
            return HxhUi.wrapHeight(this.f_96547_, line.substring(2), this.textW - 10) + 2;
        }
        return HxhUi.wrapHeight(this.f_96547_, line, this.textW) + 4;
    }

    /**
     * Draws one body line at y and returns the y where the next line should start.
     */
    private int drawLine(GuiGraphics g, String line, int y) {
        if (line.startsWith("# ")) {
            // Headings are drawn 8 pixels down so there is a gap above each one, and they are not
            // wrapped.
            g.m_280056_(this.f_96547_, line.substring(2), this.textX, y + 8, HxhUi.GREEN, false);
            return y + 8 + 10 + 2;
        }
        if (line.startsWith("- ")) {
            // The bullet is a 3 by 3 gold square beside the first wrapped row.
            g.m_280509_(this.textX + 2, y + 4, this.textX + 5, y + 7, HxhUi.GOLD);
            return HxhUi.wrap(g, this.f_96547_, line.substring(2), this.textX + 10, y,
                    this.textW - 10, HxhUi.TEXT) + 2;
        }
        return HxhUi.wrap(g, this.f_96547_, line, this.textX, y, this.textW, HxhUi.TEXT) + 4;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each unit of delta moves the text 14 pixels; positive delta lowers scroll and moves back
        // toward the top.
        this.scroll -= (int) (delta * 14);
        // Uses contentHeight from the most recent m_88315_ call. Before the first call it is 0, so
        // the clamp holds scroll at 0.
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, this.contentHeight - this.textH)));
        // Returns true for any input, whether or not the offset changed.
        return true;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * One decimal place with Locale.ROOT, so the separator is always a dot; 0.025 becomes "2.5%".
     */
    private static String pct1(float f) {
        return String.format(Locale.ROOT, "%.1f%%", f * 100);
    }

    /**
     * Rounds to a whole percent; 0.15 becomes "15%".
     */
    private static String pct(float f) {
        return Math.round(f * 100) + "%";
    }

    // ==================================================================
    // Content
    // ==================================================================

    private static List<Section> buildSections() {
        // Order of adding sets the order of the topic buttons and the index used by selected.
        List<Section> out = new ArrayList<>();

        // The three aura figures call Tuning.maxNen with all three arguments equal, so argument
        // order does not matter here; the int cast truncates rather than rounds.
        out.add(new Section("The Basics", List.of(
                "Nen is the power of your own life energy, called aura. Everyone has it. "
                        + "Most people leak it away without ever noticing. Once your aura nodes are open "
                        + "you can shape it and use it.",
                "# Your level",
                "Nen has a level from 1 to 100. You gain experience by defeating creatures. "
                        + "The higher your level, the stronger your hits, the larger your aura, and the more "
                        + "techniques you unlock.",
                "- Novice: from level 1.",
                "- Great: from level 20.",
                "- Excellent: from level 40.",
                "- Genius: from level 60.",
                "- Ultimate: level 100.",
                "Each step up in grade makes new experience come in more slowly, so the last levels are the hardest.",
                "# Talent",
                "Everyone is born with a different amount of natural talent. The more rare your talent, "
                        + "the faster all of your Nen experience comes in, both for your level and for each of "
                        + "your skills.",
                "# Your aura",
                "Your aura is a pool. You start with about "
                        + (int) Tuning.maxNen(1, 1, 1)
                        + ". Max aura grows with your level and with your Ten and Ren skills, and it grows "
                        + "faster the stronger you get: about "
                        + (int) Tuning.maxNen(60, 60, 60)
                        + " at level 60 with Ten and Ren at 60, and about "
                        + (int) Tuning.maxNen(100, 100, 100)
                        + " at level 100 with both at 100.",
                "Most techniques cost aura. Some cost it every second you keep them going. "
                        + "When it runs out, Ren and every aura form shut off, and techniques stop working until it comes back.",
                "# Keys",
                "Every Nen key can be found and changed in the Controls menu, under FendaZa.")));

        // Entirely fixed text; none of its numbers come from Tuning.
        out.add(new Section("Ten", List.of(
                "Ten is the first and most important technique. You wrap your aura around your body "
                        + "so it stops leaking away.",
                "# What it does",
                "- Hardens your body: extra armour and armour toughness that grow with your level and your Ten skill.",
                "- Slowly heals you.",
                "- Refills your aura, far faster than with Ten off. Your Ten skill makes it faster still.",
                "- Hides nothing. Anyone who can sense Nen can sense you.",
                "# Cost",
                "Ten costs no aura to hold. You should have it on whenever you are not doing something else with your aura.",
                "Turning Ten on breaks Zetsu.")));

        // The stealth range and damage penalty are sampled at skill 1, matching the "at Zetsu 1"
        // wording; the regeneration share is ZETSU_REGEN_PCT times 100 formatted to one decimal.
        out.add(new Section("Zetsu", List.of(
                "Zetsu is the opposite of Ten. You shut your aura nodes completely and your presence vanishes.",
                "# What it does",
                "- Creatures that have not noticed you will not notice you until you are within a few blocks. "
                        + "At level 1 that is " + (int) Tuning.zetsuStealthRange(1)
                        + " blocks, shrinking as your Zetsu skill grows.",
                "- Refills your aura far faster than Ten does, including "
                        + String.format("%.1f", Tuning.ZETSU_REGEN_PCT * 100)
                        + "% of your maximum every second.",
                "- Hides you from En, except at close range.",
                "# The price",
                "- You take extra damage while in Zetsu: " + pct(Tuning.zetsuDamagePenalty(1))
                        + " more at Zetsu 1, less as the skill grows.",
                "- You cannot use techniques. Turning Ten or Ren on breaks Zetsu at once.",
                "Zetsu is for hiding, resting and recovering. It is not for fighting.")));

        // The drain figure is the raw REN_UPKEEP_PCT fraction shown via pct1; the size-growth
        // figures in the text are fixed, not computed.
        out.add(new Section("Ren", List.of(
                "Ren pours out as much aura as you can. It is loud, it is bright, and it makes you far more dangerous.",
                "# What it does",
                "- Raises your damage. Ren adds to the same bonus your level gives you.",
                "- Makes you much faster. The bonus grows with your level and your Ren skill.",
                "- Shows your aura around you, in your aura colour. Only people with Nen of their own can see it.",
                "- Can be made bigger or smaller with the Ren size slider on the Mastery screen. "
                        + "How big it can get depends on your Ren skill: it grows a little every 20 levels "
                        + "up to 3 times normal size at level 100, and past level 100 it keeps growing, "
                        + "by 1 times normal size every 10 levels.",
                "# Cost",
                "Ren drains " + pct1(Tuning.REN_UPKEEP_PCT)
                        + " of your max aura every second. Your Ren skill gives some of that back as it grows. "
                        + "When your aura hits zero, Ren shuts off.",
                "Ren unlocks at level 3.")));

        // KO_INCOMING_MULT is a multiplier, so 1 is subtracted to show only the extra share; a
        // multiplier of 1.5 would read "50% extra damage".
        out.add(new Section("Ken and Ko", List.of(
                "These are the two aura forms. Each one moves your aura somewhere specific instead of spreading "
                        + "it evenly. Only one form can be active at a time, and a form replaces Ren. Ken and Ko "
                        + "unlock at level 20. Switching between Ren, Ken and Ko takes half a second, and gets shorter "
                        + "as your total Nen mastery (the average level of all your Nen skills) grows, until it is "
                        + "instant when every skill is at level 100.",
                "# Ken",
                "You wrap a thick layer of aura around your whole body. It is a defensive stance.",
                "- Cuts the damage you take. At level 1 it blocks " + pct(Tuning.kenDefence(1))
                        + ", and it blocks more as your skill grows.",
                "- Your own attacks do a little less damage while it is up.",
                "- Costs " + pct1(Tuning.KEN_UPKEEP_PCT) + " of your max aura per second.",
                "# Ko",
                "You gather nearly all of your aura into one limb, for one devastating hit.",
                "- Your hits do far more damage.",
                "- Everything else is left bare: you take " + pct(Tuning.KO_INCOMING_MULT - 1f)
                        + " extra damage.",
                "- Costs " + pct1(Tuning.KO_UPKEEP_PCT) + " of your max aura per second.",
                "Ken and Ko take their strength from your Ten skill.")));

        // Only the 100- and 200-block costs are computed, both with second argument 1; the 22
        // aura, 6, 50 and 200 block figures are fixed text and do not follow Tuning changes.
        out.add(new Section("En", List.of(
                "En stretches your aura out around you like a net, so you can feel everything that moves inside it.",
                "# What it does",
                "- Lets you sense creatures and people inside your radius, even through walls.",
                "- The radius starts at 6 blocks and grows with your En skill: "
                        + "50 blocks at En 80, then up to a maximum of 200 blocks at En 100.",
                "- You can choose a smaller radius with the En slider on the Mastery screen.",
                "# Cost",
                "Keeping En up to 50 blocks costs 22 aura per second. Beyond that the cost climbs quickly, to "
                        + (int) Tuning.enUpkeep(100.0F, 1)
                        + " per second at 100 blocks and about "
                        + (int) Tuning.enUpkeep(200.0F, 1)
                        + " per second at 200.",
                "# Who it cannot see",
                "- People in Zetsu, beyond a few blocks.",
                "- People using In, if their In level is high enough compared to your En level.",
                "En unlocks at level 5.")));

        // Fixed text; the aura costs and the 24-block range are written in directly.
        out.add(new Section("In and Gyo", List.of(
                "In and Gyo are two halves of the same idea: hiding Nen, and seeing hidden Nen. "
                        + "Both unlock at level 10.",
                "# In",
                "You hide your aura and your techniques so they cannot be seen.",
                "- Makes you invisible to En, if your In level is high enough compared to the user's En level.",
                "- Hides your Hatsu while it is out, such as chains or gum threads.",
                "- Costs 8 aura per second.",
                "At In level 60 you can choose to show your Nen again while In is up.",
                "# Gyo",
                "You gather aura into your eyes. You can then see Nen that is hidden by In, "
                        + "and read how skilled someone is.",
                "- Shows hidden techniques.",
                "- Lets you read the grade of someone you look at, up to the grade of your own Gyo, "
                        + "within 24 blocks.",
                "- Costs 12 aura per second.")));

        // Built with a loop rather than List.of because the six type entries come from Affinity at
        // runtime.
        List<String> types = new ArrayList<>();
        types.add("Every person has one of six Nen types. Your type decides what you are "
                + "naturally good at, and which Hatsu you can learn. It is fixed for life: it cannot "
                + "be rerolled or changed.");
        // Type ids 1 to 6 each get a heading from Affinity.name and a paragraph from
        // Affinity.describe, with a full stop appended.
        for (int t = 1; t <= 6; t++) {
            types.add("# " + Affinity.name(t));
            types.add(Affinity.describe(t) + ".");
        }
        types.add("# Which type is yours?");
        types.add("You are given one when your aura nodes open, but nobody tells you which. "
                + "You find out with Water Divination.");
        out.add(new Section("Nen Types", types));

        // Fixed step-by-step text; each "- " line becomes one bullet in the body.
        out.add(new Section("Water Divination", List.of(
                "Water Divination is the ritual that shows you what Nen type you have. You can only "
                        + "do it once your aura nodes are open.",
                "# What you need",
                "- A Water Divination glass. Craft it from five glass blocks in a U shape "
                        + "(glass in the left and right of the top two rows, and the whole bottom row).",
                "- A water bucket.",
                "- A leaf block (any kind).",
                "# How to do it",
                "- Place the glass down. It starts empty.",
                "- Right-click it with the water bucket to fill it.",
                "- Right-click it with a leaf block. A leaf floats onto the water.",
                "- Right-click it again to use it.",
                "- Send your aura into the water. The glass shows you your Nen type.",
                "# After you know",
                "Your type is now known and permanent. The same glass is where you choose your Hatsu.")));

        // Fixed text; the level 10 requirement and 5-level change interval are written in, not
        // read from code.
        out.add(new Section("Hatsu", List.of(
                "Hatsu is your own personal technique: the thing that makes you different from every other "
                        + "Nen user. It is the core of how you fight.",
                "# Choosing one",
                "- First, learn your Nen type with Water Divination.",
                "- You need to be level 10 or higher.",
                "- The menu on the glass shows only the Hatsu that belong to your type. You cannot see the others.",
                "- Pick one. Your Hatsu is then set.",
                "# Changing it",
                "You can change your Hatsu later, but only once your level has risen by "
                        + "5 since you last chose. Whatever you had out is dismissed when you change.",
                "# Using it",
                "Your ability key (Z by default) uses your Hatsu. Some Hatsu have several abilities, "
                        + "and some need the key held down to charge. Each technique has a level it unlocks "
                        + "at and costs aura to use.")));

        // Damage and cooldown numbers here are fixed text, including the 15% Enhancer example.
        out.add(new Section("Fighting", List.of(
                "You always have three basic attacks, with or without Nen.",
                "# Attack",
                "A quick punch. Damage 3 before bonuses. 1 second cooldown.",
                "# Strong attack",
                "Hold to charge, release to hit. A full charge does "
                        + "15 damage, reaches further and knocks the "
                        + "target back hard. You move slowly while you charge. "
                        + "1 second cooldown.",
                "# Barrage",
                "A rapid flurry of punches, each doing 1.5 damage"
                        + " before bonuses. Good for keeping pressure on, but each punch is weak on its own. "
                        + "1 second cooldown.",
                "# Bonuses",
                "All of these are multiplied by a bonus that grows with your level, and by more again "
                        + "while Ren is up. Aura forms change it too: Ken lowers your damage, Ko raises it a lot.",
                "Your Nen type adds to it as well. For example Enhancers do 15% more damage.")));

        // The Hatsu bonus is hatsuDamageBonus(100) turned into a rounded whole percent, e.g. 0.5
        // shows as "+50%".
        out.add(new Section("Mastery", List.of(
                "Besides your level, each part of Nen has its own skill, which grows as you use it.",
                "# Skills",
                "- Ten, Zetsu, Ren, En, Hatsu, In and Gyo each have their own level from 1 to 100.",
                "- A skill grows as you use it.",
                "- A higher skill makes that technique stronger, cheaper or both.",
                "- Hatsu skill also makes every Hatsu ability hit harder: about +"
                        + Math.round(Tuning.hatsuDamageBonus(100) * 100)
                        + "% damage at level 100.",
                "# The Mastery screen",
                "Open it from its key to see every skill, how close it is to the next level, "
                        + "your Nen type and your grade. It also holds the En and Ren size sliders.",
                "# Advice",
                "Do not rush. Train Ten first, then Ren and Zetsu. A Nen user who has mastered the basics "
                        + "will beat one with a flashy Hatsu and nothing underneath it.")));

        // The list returned here becomes the screen's sections, and its size decides how many
        // topic buttons m_7856_ lays out.
        return out;
    }
}
