// Stand-in for the host (Minecraft), not its code: the game rules: keys registered once (vanilla's the host uses
// and the mod's), one value per key in each GameRules; /gamerule lists, reads and sets them by name.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class GameRules {
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();
    private static final Map<Key<?>, Type<?>> TYPES = new HashMap<>();

    /** mobGriefing */
    public static final Key<BooleanValue> f_46132_ = m_46189_("mobGriefing", Category.MOBS, BooleanValue.m_46250_(true));
    /** showDeathMessages */
    public static final Key<BooleanValue> f_46142_ = m_46189_("showDeathMessages", Category.CHAT, BooleanValue.m_46250_(true));

    public static final Key<BooleanValue> standinKeepInventory = m_46189_("keepInventory", Category.PLAYER, BooleanValue.m_46250_(false));

    private final Map<Key<?>, Value<?>> values = new HashMap<>();

    /** register: a new rule with its default. */
    public static <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) {
        if (KEYS.containsKey(name)) throw new IllegalStateException("Duplicate game rule registration for " + name);
        Key<T> key = new Key<>(name, category);
        KEYS.put(name, key);
        TYPES.put(key, type);
        return key;
    }

    /** getBoolean */
    public boolean m_46207_(Key<BooleanValue> key) { return ((BooleanValue) value(key)).value; }

    /** Every rule's name, in registration order. */
    public static List<String> standinNames() { return new ArrayList<>(KEYS.keySet()); }

    /** A rule's value as text, null when there is no such rule. */
    public String standinGet(String name) {
        Key<?> key = KEYS.get(name);
        return key == null ? null : value(key).standinText();
    }

    /** Sets a rule from text; IllegalArgumentException for an unknown rule or a bad value. */
    public void standinSet(String name, String text) {
        Key<?> key = KEYS.get(name);
        if (key == null) throw new IllegalArgumentException("Unknown game rule: " + name);
        value(key).standinParse(text);
    }

    private Value<?> value(Key<?> key) {
        return values.computeIfAbsent(key, k -> TYPES.get(k).factory.get());
    }

    public enum Category {
        PLAYER("gamerule.category.player"), MOBS("gamerule.category.mobs"), SPAWNING("gamerule.category.spawning"),
        DROPS("gamerule.category.drops"), UPDATES("gamerule.category.updates"), CHAT("gamerule.category.chat"),
        MISC("gamerule.category.misc");

        /** The translation key (the mod sets this field on the category it makes). */
        private final String descriptionId;

        Category(String descriptionId) { this.descriptionId = descriptionId; }
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        @Override
        public String toString() { return id; }
    }

    /** How to make a rule's value. */
    public static final class Type<T extends Value<T>> {
        private final Supplier<T> factory;

        Type(Supplier<T> factory) { this.factory = factory; }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String standinText();

        public abstract void standinParse(String text);
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        /** create: a boolean rule type with its default. */
        public static Type<BooleanValue> m_46250_(boolean defaultValue) { return new Type<>(() -> new BooleanValue(defaultValue)); }

        @Override
        public String standinText() { return Boolean.toString(value); }

        @Override
        public void standinParse(String text) {
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException("Invalid boolean, expected 'true' or 'false' but found '" + text + "'");
            }
            // No change callback runs here, unlike Minecraft, which tells the server when a rule
            // is set.
            value = Boolean.parseBoolean(text);
        }
    }
}
