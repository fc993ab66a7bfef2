// Stand-in for the Paper server API: loads, enables and disables plugins, and hands events to their handlers.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private record Registration(Class<?> type, EventPriority priority, boolean ignoreCancelled,
                                Listener listener, EventExecutor executor, Plugin plugin) {
    }

    private final Server server;
    private final Map<String, JavaPlugin> enabled = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Registration(m.getParameterTypes()[0], h.priority(), h.ignoreCancelled(), listener,
                    (l, e) -> m.invoke(l, e), plugin));
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin) {
        handlers.add(new Registration(type, priority, false, listener, executor, plugin));
    }

    public void unregisterAll(Listener listener) {
        handlers.removeIf(r -> r.listener() == listener);
    }

    public <T extends Event> T callEvent(T event) {
        List<Registration> matching = handlers.stream().filter(r -> r.type().isInstance(event))
                .sorted(Comparator.comparing(Registration::priority)).toList();
        for (Registration r : matching) {
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.executor().execute(r.listener(), event);
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                Logger.getLogger(r.plugin().getName()).log(Level.SEVERE,
                        "Could not pass event " + event.getEventName() + " to " + r.plugin().getName(), cause);
            }
        }
        return event;
    }

    public boolean isPluginEnabled(String name) {
        return enabled.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(enabled.values());
    }

    /** Loads each plugin jar or class folder through one class loader and enables them, dependencies first. */
    @SuppressWarnings("unchecked")
    public void loadPlugins(List<File> sources) {
        List<Map<String, Object>> pending = new ArrayList<>();
        List<URL> urls = new ArrayList<>();
        for (File source : sources) {
            try {
                urls.add(source.toURI().toURL());
                pending.add(readDescriptor(source));
            } catch (IOException | RuntimeException e) {
                server.print("Could not load '" + source + "': " + e);
            }
        }
        // One loader serves all plugins, so their classes can see each other freely; Paper gives
        // each plugin its own loader, and this method does not read loadbefore.
        ClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), Server.class.getClassLoader());
        Set<String> present = new LinkedHashSet<>();
        pending.forEach(d -> present.add(String.valueOf(d.get("name")).toLowerCase(Locale.ROOT)));
        boolean progress = true;
        // The loop ends once a pass enables or drops nothing, so plugins in a dependency cycle
        // stay pending with no message, where Paper reports the circular dependency.
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (Map<String, Object> d : new ArrayList<>(pending)) {
                List<String> depend = (List<String>) d.getOrDefault("depend", List.of());
                List<String> soft = (List<String>) d.getOrDefault("softdepend", List.of());
                String missing = depend.stream().filter(n -> !present.contains(n.toLowerCase(Locale.ROOT))).findFirst().orElse(null);
                boolean ready = java.util.stream.Stream.concat(depend.stream(), soft.stream())
                        .map(n -> n.toLowerCase(Locale.ROOT))
                        .allMatch(n -> !present.contains(n) || enabled.containsKey(n));
                if (missing != null) {
                    server.print("Could not load '" + d.get("name") + "': Unknown dependency " + missing);
                    present.remove(String.valueOf(d.get("name")).toLowerCase(Locale.ROOT));
                } else if (ready) {
                    enable(d, loader);
                } else {
                    continue;
                }
                pending.remove(d);
                progress = true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void enable(Map<String, Object> d, ClassLoader loader) {
        String name = String.valueOf(d.get("name"));
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(d.get("main")), true, loader)
                    .getDeclaredConstructor().newInstance();
            Map<String, Object> commands = (Map<String, Object>) d.getOrDefault("commands", Map.of());
            plugin.init(server, name, new File(server.getDirectory(), "plugins/" + name), new ArrayList<>(commands.keySet()));
            server.print("[" + name + "] Enabling " + name + " v" + d.get("version"));
            plugin.onEnable();
            enabled.put(name.toLowerCase(Locale.ROOT), plugin);
            plugin.getCommands().forEach(server::registerCommand);
        } catch (Exception | LinkageError e) {
            Logger.getLogger(name).log(Level.SEVERE, "Error occurred while enabling " + name, e);
        }
    }

    private static Map<String, Object> readDescriptor(File source) throws IOException {
        if (source.isDirectory()) {
            try (InputStream in = new java.io.FileInputStream(new File(source, "plugin.yml"))) {
                return new Yaml().load(in);
            }
        }
        try (JarFile jar = new JarFile(source)) {
            var entry = jar.getJarEntry("plugin.yml");
            if (entry == null) throw new IOException("no plugin.yml");
            try (InputStream in = jar.getInputStream(entry)) {
                return new Yaml().load(in);
            }
        }
    }

    public void disablePlugins() {
        List<JavaPlugin> list = getPlugins();
        for (int i = list.size() - 1; i >= 0; i--) {
            JavaPlugin p = list.get(i);
            server.print("[" + p.getName() + "] Disabling " + p.getName());
            try {
                p.onDisable();
            } catch (RuntimeException e) {
                Logger.getLogger(p.getName()).log(Level.SEVERE, "Error occurred while disabling " + p.getName(), e);
            }
            enabled.remove(p.getName().toLowerCase(Locale.ROOT));
        }
        handlers.clear();
        server.getScheduler().cancelAll();
    }
}
