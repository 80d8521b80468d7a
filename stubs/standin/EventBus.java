// Stand-in for the host (Forge), not its code: the event bus. Listeners are found by reflection (public
// @SubscribeEvent methods, whose one parameter is the event type) or added as consumers; an event
// reaches the listeners of its class and of its superclasses, HIGHEST priority first, then in the
// order they were added; cancelled events skip listeners that do not receive cancelled ones.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    /** Copy-on-write: add publishes a new sorted list, post iterates the list current when it starts. */
    private volatile List<Listener> listeners = List.of();

    /**
     * One listener. A consumer added without its event type (a lambda or method reference, whose
     * type erasure hides it) has type null: it is tried on each event class once, and the cast that
     * fails inside the consumer tells that it does not take that class.
     */
    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        Class<?> type;
        final Consumer<Event> call;
        final Map<Class<?>, Boolean> takes = new HashMap<>();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.call = call;
        }
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            // Only an annotation on this very method counts; Forge also registers an override
            // whose supertype declaration carries @SubscribeEvent.
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Listener " + m + " must take one Event");
            }
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            add(new Listener(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], e -> invoke(m, receiver, e)));
        }
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            throw sneaky(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneaky(Throwable t) throws X {
        throw (X) t;
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, null, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener) {
        // Forge works out a consumer's event type when it is added and throws when it cannot; here
        // an unknown type is found by calling the consumer on events.
        add(new Listener(priority, receiveCanceled, type != null ? type : declaredType(listener), (Consumer<Event>) listener));
    }

    /** The event type of a consumer class that names it (class X implements Consumer<E>), else null. */
    private static Class<?> declaredType(Consumer<?> listener) {
        for (Type t : listener.getClass().getGenericInterfaces()) {
            if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                    && p.getActualTypeArguments()[0] instanceof Class<?> c) return c;
        }
        return null;
    }

    private synchronized void add(Listener l) {
        List<Listener> next = new ArrayList<>(listeners);
        next.add(l);
        next.sort(Comparator.comparing(x -> x.priority)); // stable: keeps the order of adding
        listeners = List.copyOf(next);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.type != null) {
                if (l.type.isInstance(event)) l.call.accept(event);
            } else {
                callUntyped(l, event);
            }
        }
        return event.isCanceled();
    }

    private void callUntyped(Listener l, Event event) {
        Boolean takes = l.takes.get(event.getClass());
        if (takes == Boolean.FALSE) return;
        if (takes == Boolean.TRUE) {
            l.call.accept(event);
            return;
        }
        try {
            l.call.accept(event);
            l.takes.put(event.getClass(), true);
        } catch (ClassCastException ex) {
            // The consumer's own cast fails in its (hidden) lambda frame, so the first frame shown is this method.
            StackTraceElement top = ex.getStackTrace().length > 0 ? ex.getStackTrace()[0] : null;
            if (top == null || !top.getClassName().equals(EventBus.class.getName()) || !top.getMethodName().equals("callUntyped")) {
                throw ex;
            }
            l.takes.put(event.getClass(), false);
        }
    }
}
