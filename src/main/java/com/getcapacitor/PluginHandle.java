/*
 * Builds a plugin registration from a class marked @CapacitorPlugin. It works out the id, creates
 * the instance or uses the one given, and indexes its public @PluginMethod methods by name. It
 * then wires the instance to the bridge and to this handle. invoke looks up a method by name and
 * runs it on the instance by reflection.
 */
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** One registered plugin: its id, its instance and the methods the page may call. */
public class PluginHandle {
    private final String id;
    private final Plugin instance;
    private final CapacitorPlugin annotation;
    private final Map<String, Method> methods = new HashMap<>();

    public PluginHandle(Bridge bridge, Class<?> pluginClass, Plugin existing) throws PluginLoadException {
        annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        if (annotation == null) {
            throw new PluginLoadException("No @CapacitorPlugin annotation on " + pluginClass.getName());
        }
        // An empty name falls back to the simple class name, so a class named CameraPlugin with no
        // name registers as "CameraPlugin".
        id = annotation.name().isEmpty() ? pluginClass.getSimpleName() : annotation.name();
        try {
            // A new instance needs a no-argument constructor; a class that does not extend Plugin
            // fails the cast, and both failures are wrapped in one exception.
            instance = existing != null ? existing : (Plugin) pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new PluginLoadException("Unable to create plugin " + id, e);
        }
        // getMethods includes public inherited methods, so the base addListener is always
        // registered; overloads that share a name keep only one entry.
        for (Method m : pluginClass.getMethods()) {
            if (m.isAnnotationPresent(PluginMethod.class)) {
                methods.put(m.getName(), m);
            }
        }
        // Wiring comes last so the handle is complete, because the plugin reads the annotation
        // through it.
        instance.wire(bridge, this);
    }

    public String getId() {
        return id;
    }

    public Plugin getInstance() {
        return instance;
    }

    public CapacitorPlugin getPluginAnnotation() {
        return annotation;
    }

    public void invoke(String methodName, PluginCall call)
            throws PluginLoadException, InvalidPluginMethodException, InvocationTargetException, IllegalAccessException {
        Method method = methods.get(methodName);
        if (method == null) {
            throw new InvalidPluginMethodException("No method " + methodName + " found for plugin " + id);
        }
        // An exception thrown by the plugin method reaches the caller as
        // InvocationTargetException.
        method.invoke(instance, call);
    }
}
