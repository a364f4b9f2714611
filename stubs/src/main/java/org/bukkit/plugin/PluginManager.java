package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Stand-in for the Paper API (not the real one): the plug-ins on the stand-in server by name, and
 * the event handlers they registered, called in priority order.
 */
public class PluginManager {

    private record Handler(EventPriority priority, Plugin plugin, Listener listener, Method method) {}

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Stand-in server only: adds a plug-in under its name. */
    public void addPlugin(String name, Plugin plugin) { plugins.put(name, plugin); }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(handler.priority(), plugin, listener, method));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Stand-in server only: hands the event to each handler that takes its type. */
    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                handler.plugin.getLogger().severe("Could not pass " + event.getClass().getSimpleName()
                        + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }
}
