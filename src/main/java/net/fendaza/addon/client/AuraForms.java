package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.Map;

import net.fendaza.addon.AuraForm;

/**
 * Client-side tracker of which {@link AuraForm} each player renders in, keyed by entity id.
 */
public final class AuraForms {
    private AuraForms() {}

    private static final Map<Integer, AuraForm> FORMS = new HashMap<>();

    public static void set(int entityId, AuraForm form) {
        // NONE is never stored, so the map holds only players with an active form.
        if (form == AuraForm.NONE) FORMS.remove(entityId);
        else FORMS.put(entityId, form);
    }

    public static AuraForm get(int entityId) {
        // An absent id reads as NONE.
        return FORMS.isEmpty() ? AuraForm.NONE : FORMS.getOrDefault(entityId, AuraForm.NONE);
    }

    public static void clear() {
        FORMS.clear();
    }
}
