// Stand-in for the host (Minecraft), not its code: an entity's synched values. Ids are numbered per class
// after its superclasses' ids; setting a changed value tells the entity (onSyncedDataUpdated).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    /** The last id defined for each class. */
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId: the next id for {@code owner}, after those of its superclasses */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(owner)) {
            id = LAST_ID.get(owner) + 1;
        } else {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID.containsKey(c)) {
                    id = LAST_ID.get(c) + 1;
                    break;
                }
            }
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_ID.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    /** define: the starting value (once per accessor) */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key)) throw new IllegalArgumentException("Duplicate id value for " + key.standinId() + "!");
        values.put(key, value);
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Unknown data item: " + key.standinId() + " for " + entity);
        return (T) values.get(key);
    }

    /** set: a changed value calls the entity's onSyncedDataUpdated */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        T old = m_135370_(key);
        if (Objects.equals(old, value)) return;
        values.put(key, value);
        entity.m_7350_(key);
    }

    /** Copies every value from another entity's data (the server copy) through set. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void standinCopyFrom(SynchedEntityData from) {
        for (Map.Entry<EntityDataAccessor<?>, Object> e : from.values.entrySet()) {
            EntityDataAccessor key = e.getKey();
            if (values.containsKey(key)) m_135381_(key, key.standinSerializer().standinCopy(e.getValue()));
        }
    }
}
