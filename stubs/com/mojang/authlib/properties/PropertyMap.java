// Stand-in for the host (authlib), not its code: a profile's properties, several values per name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> byName = new LinkedHashMap<>();

    public boolean put(String name, Property property) {
        return byName.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
    }

    /** The values under this name, in insertion order (empty when none). */
    public Collection<Property> get(String name) {
        return byName.getOrDefault(name, List.of());
    }
}
