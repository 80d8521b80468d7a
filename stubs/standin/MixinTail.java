// Stand-in for the host (Mixin), not its code: runs the mod's @Inject(at = @At("TAIL")) handlers at the end of the
// stand-in methods that call run(...). The mixin classes come from the configs that META-INF/mods.toml names
// ([[mixins]] config = "..."): the config's "package" plus its "mixins" and "client" lists. A handler is matched
// by its mixin's @Mixin target class and its @Inject method name, and gets the target method's arguments plus a
// CallbackInfo. An instance handler sees the target object as `this` (the usual `(Target) (Object) this`): with no
// weaver at hand, a copy of the mixin class is loaded in which each such handler is static and takes the target
// first (only the method's flags, descriptor and stack-map frames change). Handlers that reach the mixin class's
// own fields or methods through `this` (@Shadow) are not supported.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class MixinTail {
    private static Map<String, List<MethodHandle>> handlers;

    private MixinTail() {}

    /** Runs the TAIL handlers injected into target's method, with this target object and these arguments. */
    public static void run(Class<?> target, String method, Object self, Object... args) {
        if (handlers == null) handlers = load();
        for (MethodHandle h : handlers.getOrDefault(target.getName() + "." + method, List.of())) {
            Object[] all = new Object[args.length + 2];
            all[0] = self;
            System.arraycopy(args, 0, all, 1, args.length);
            all[all.length - 1] = new CallbackInfo(method, false);
            try {
                h.invokeWithArguments(all);
            } catch (Throwable t) {
                // A handler's exception reaches the caller wrapped in IllegalStateException,
                // unlike a Mixin-woven call, where it propagates out of the target method as
                // thrown.
                throw new IllegalStateException("Mixin handler failed in " + target.getName() + "." + method, t);
            }
        }
    }

    private static Map<String, List<MethodHandle>> load() {
        Map<String, List<MethodHandle>> found = new HashMap<>();
        ClassLoader loader = MixinTail.class.getClassLoader();
        byte[] toml = read(loader, "META-INF/mods.toml");
        if (toml == null) return found;
        Matcher configs = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"").matcher(text(toml));
        while (configs.find()) {
            byte[] config = read(loader, configs.group(1));
            if (config == null) continue;
            String json = text(config);
            Matcher pkg = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
            String prefix = pkg.find() ? pkg.group(1) + "." : "";
            Matcher lists = Pattern.compile("\"(?:mixins|client)\"\\s*:\\s*\\[([^\\]]*)]").matcher(json);
            while (lists.find()) {
                Matcher names = Pattern.compile("\"([^\"]+)\"").matcher(lists.group(1));
                while (names.find()) addHandlers(loader, prefix + names.group(1), found);
            }
        }
        return found;
    }

    private static void addHandlers(ClassLoader loader, String className, Map<String, List<MethodHandle>> found) {
        try {
            Class<?> mixin = Class.forName(className, false, loader);
            List<Method> tails = new ArrayList<>();
            for (Method m : mixin.getDeclaredMethods()) {
                Inject inject = m.getAnnotation(Inject.class);
                // Only the first @At is checked, unlike Mixin, which injects at every point listed
                // in at.
                if (inject != null && inject.at().length > 0 && inject.at()[0].value().equals("TAIL")) tails.add(m);
            }
            if (tails.isEmpty()) return;
            Woven woven = weave(loader, className, tails);
            for (Method m : tails) {
                MethodHandle h;
                if (Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    h = MethodHandles.dropArguments(MethodHandles.lookup().unreflect(m), 0, Object.class);
                } else {
                    Class<?>[] params = new Class<?>[m.getParameterCount() + 1];
                    params[0] = Object.class;
                    System.arraycopy(m.getParameterTypes(), 0, params, 1, m.getParameterCount());
                    Method s = woven.copy.getDeclaredMethod(m.getName(), params);
                    s.setAccessible(true);
                    h = MethodHandles.lookup().unreflect(s);
                }
                for (String target : woven.targets) {
                    for (String method : m.getAnnotation(Inject.class).method()) {
                        // The descriptor part of a selector is dropped, so a run call for any
                        // overload of that name gets the handler, unlike Mixin, where a descriptor
                        // picks one method.
                        String name = method.contains("(") ? method.substring(0, method.indexOf('(')) : method;
                        found.computeIfAbsent(target + "." + name, k -> new ArrayList<>()).add(h);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not read mixin " + className, e);
        }
    }

    /** The @Mixin target classes (binary names) and the copy of the mixin class with static handlers. */
    private record Woven(List<String> targets, Class<?> copy) {}

    private static Woven weave(ClassLoader parent, String className, List<Method> tails) {
        byte[] bytes = read(parent, className.replace('.', '/') + ".class");
        ByteBuffer in = ByteBuffer.wrap(bytes);
        in.position(8);
        int count = in.getShort() & 0xFFFF;
        String[] utf8 = new String[count];
        for (int i = 1; i < count; i++) {
            switch (in.get()) {
                case 1 -> {
                    byte[] s = new byte[in.getShort() & 0xFFFF];
                    in.get(s);
                    utf8[i] = new String(s, StandardCharsets.UTF_8);
                }
                case 7, 8, 16, 19, 20 -> in.getShort();
                case 15 -> in.position(in.position() + 3);
                case 3, 4, 9, 10, 11, 12, 17, 18 -> in.getInt();
                case 5, 6 -> { in.getLong(); i++; }
                default -> throw new IllegalStateException("Bad constant in " + className);
            }
        }
        int poolEnd = in.position();
        in.getShort();
        int thisClass = in.getShort() & 0xFFFF;
        in.getShort();
        int interfaces = in.getShort() & 0xFFFF;
        in.position(in.position() + 2 * interfaces);
        for (int fields = in.getShort() & 0xFFFF; fields > 0; fields--) {
            in.position(in.position() + 6);
            skipAttributes(in);
        }
        // New constants: the class Object (for the frames), then each handler's new descriptor.
        ByteBuffer extra = ByteBuffer.allocate(1 << 16);
        extra.put((byte) 1).putShort((short) 16).put("java/lang/Object".getBytes(StandardCharsets.UTF_8));
        extra.put((byte) 7).putShort((short) count);
        int object = count + 1, next = count + 2;
        for (int methods = in.getShort() & 0xFFFF; methods > 0; methods--) {
            int start = in.position();
            int access = in.getShort() & 0xFFFF;
            String name = utf8[in.getShort() & 0xFFFF];
            String desc = utf8[in.getShort() & 0xFFFF];
            boolean handler = (access & Modifier.STATIC) == 0 && tails.stream().anyMatch(m -> m.getName().equals(name));
            if (handler) {
                byte[] d = ("(Ljava/lang/Object;" + desc.substring(1)).getBytes(StandardCharsets.UTF_8);
                extra.put((byte) 1).putShort((short) d.length).put(d);
                ByteBuffer.wrap(bytes).putShort(start, (short) (access | Modifier.STATIC)).putShort(start + 4, (short) next++);
            }
            for (int attrs = in.getShort() & 0xFFFF; attrs > 0; attrs--) {
                String attr = utf8[in.getShort() & 0xFFFF];
                int length = in.getInt(), end = in.position() + length;
                if (handler && attr.equals("Code")) retypeThis(ByteBuffer.wrap(bytes), in.position(), utf8, thisClass, object);
                in.position(end);
            }
        }
        List<String> targets = new ArrayList<>();
        for (int attrs = in.getShort() & 0xFFFF; attrs > 0; attrs--) {
            String attr = utf8[in.getShort() & 0xFFFF];
            int length = in.getInt(), end = in.position() + length;
            if (attr.equals("RuntimeInvisibleAnnotations")) {
                for (int n = in.getShort() & 0xFFFF; n > 0; n--) {
                    boolean isMixin = utf8[in.getShort() & 0xFFFF].equals("Lorg/spongepowered/asm/mixin/Mixin;");
                    for (int pairs = in.getShort() & 0xFFFF; pairs > 0; pairs--) {
                        // Only class literals in @Mixin's value become targets; unlike Mixin, the
                        // string targets element is not read, so a mixin that names its target
                        // only that way gets no handlers here.
                        boolean value = utf8[in.getShort() & 0xFFFF].equals("value");
                        elementValue(in, utf8, isMixin && value ? targets : null);
                    }
                }
            }
            in.position(end);
        }
        byte[] out = new byte[bytes.length + extra.position()];
        System.arraycopy(bytes, 0, out, 0, poolEnd);
        System.arraycopy(extra.array(), 0, out, poolEnd, extra.position());
        System.arraycopy(bytes, poolEnd, out, poolEnd + extra.position(), bytes.length - poolEnd);
        ByteBuffer.wrap(out).putShort(8, (short) next);
        Class<?> copy = new ClassLoader(parent) {
            Class<?> define() { return defineClass(className, out, 0, out.length); }
        }.define();
        return new Woven(targets, copy);
    }

    /** Reads one annotation element value; class values (descriptors like Lpkg/Name;) go to classes when given. */
    private static void elementValue(ByteBuffer in, String[] utf8, List<String> classes) {
        int tag = in.get();
        switch (tag) {
            case 'e' -> in.getInt();
            case 'c' -> {
                String d = utf8[in.getShort() & 0xFFFF];
                if (classes != null) classes.add(d.substring(1, d.length() - 1).replace('/', '.'));
            }
            case '@' -> {
                in.getShort();
                for (int pairs = in.getShort() & 0xFFFF; pairs > 0; pairs--) {
                    in.getShort();
                    elementValue(in, utf8, null);
                }
            }
            case '[' -> {
                for (int n = in.getShort() & 0xFFFF; n > 0; n--) elementValue(in, utf8, classes);
            }
            default -> in.getShort();
        }
    }

    /** In a Code attribute's stack-map frames, the mixin class's own type (what `this` was) becomes Object. */
    private static void retypeThis(ByteBuffer code, int at, String[] utf8, int thisClass, int object) {
        code.position(at + 4);
        int codeLength = code.getInt();
        code.position(code.position() + codeLength);
        int exceptions = code.getShort() & 0xFFFF;
        code.position(code.position() + 8 * exceptions);
        for (int attrs = code.getShort() & 0xFFFF; attrs > 0; attrs--) {
            String attr = utf8[code.getShort() & 0xFFFF];
            int length = code.getInt(), end = code.position() + length;
            if (attr.equals("StackMapTable")) {
                for (int frames = code.getShort() & 0xFFFF; frames > 0; frames--) {
                    int type = code.get() & 0xFF;
                    if (type >= 64 && type <= 127) {
                        retype(code, thisClass, object, 1);
                    } else if (type == 247) {
                        code.getShort();
                        retype(code, thisClass, object, 1);
                    } else if (type >= 248 && type <= 251) {
                        code.getShort();
                    } else if (type >= 252 && type <= 254) {
                        code.getShort();
                        retype(code, thisClass, object, type - 251);
                    } else if (type == 255) {
                        code.getShort();
                        retype(code, thisClass, object, code.getShort() & 0xFFFF);
                        retype(code, thisClass, object, code.getShort() & 0xFFFF);
                    }
                }
            }
            code.position(end);
        }
    }

    private static void retype(ByteBuffer code, int thisClass, int object, int types) {
        for (int i = 0; i < types; i++) {
            int tag = code.get();
            if (tag == 7 && (code.getShort(code.position()) & 0xFFFF) == thisClass) code.putShort(code.position(), (short) object);
            if (tag == 7 || tag == 8) code.getShort();
        }
    }

    private static void skipAttributes(ByteBuffer in) {
        for (int attrs = in.getShort() & 0xFFFF; attrs > 0; attrs--) {
            in.getShort();
            int length = in.getInt();
            in.position(in.position() + length);
        }
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] read(ClassLoader loader, String path) {
        try (InputStream in = loader.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
