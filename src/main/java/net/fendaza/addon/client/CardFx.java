/*
 * Keeps, per owner id, a map from card id to that card's last two snapshot positions, its velocity
 * and the game time of its last update. handle folds one snapshot into the map and drops cards
 * absent from it. tick ages out cards not updated for more than 10 ticks. all hands the live map
 * to the renderer, which interpolates from prev to cur starting at t0.
 */
package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/** Client-side card state per owner, built from server snapshots and interpolated between them. */
public final class CardFx {
    private CardFx() {}

    /** One card's snapshot state. */
    public static final class Card {
        public Vec3 prev = Vec3.f_82478_, cur = Vec3.f_82478_, vel = Vec3.f_82478_;
        public double t0;
    }

    private static final Map<Integer, Map<Integer, Card>> BY_OWNER = new HashMap<>();

    /**
     * d holds six floats per id, position xyz then velocity xyz, so it needs at least 6 *
     * ids.length entries.
     */
    public static void handle(int owner, int[] ids, float[] d) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        double now = level == null ? 0 : level.m_46467_();
        Map<Integer, Card> cards = BY_OWNER.computeIfAbsent(owner, k -> new HashMap<>());
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < ids.length; i++) {
            Vec3 p = new Vec3(d[i * 6], d[i * 6 + 1], d[i * 6 + 2]);
            Card c = cards.get(ids[i]);
            // A new card starts with prev equal to cur, so it does not slide in from the origin.
            if (c == null) { c = new Card(); c.prev = p; cards.put(ids[i], c); }
            else c.prev = c.cur;
            c.cur = p;
            c.vel = new Vec3(d[i * 6 + 3], d[i * 6 + 4], d[i * 6 + 5]);
            c.t0 = now;
            seen.add(ids[i]);
        }
        // An empty snapshot removes every card and then the owner entry itself.
        cards.keySet().retainAll(seen);
        if (cards.isEmpty()) BY_OWNER.remove(owner);
    }

    public static Map<Integer, Map<Integer, Card>> all() {
        return BY_OWNER;
    }

    public static void tick(Minecraft mc) {
        if (BY_OWNER.isEmpty() || mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        for (Iterator<Map<Integer, Card>> it = BY_OWNER.values().iterator(); it.hasNext(); ) {
            Map<Integer, Card> cards = it.next();
            // A card stamped at tick 100 is removed once the game time reaches 111.
            cards.values().removeIf(c -> now - c.t0 > 10);
            if (cards.isEmpty()) it.remove();
        }
    }

    public static void clear() {
        BY_OWNER.clear();
    }
}
