// Stand-in for a Paper server: its main thread (a tick is 50 ms), plug-ins from plugins/, players joining and quitting.
package com.fennemex.stubs;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import net.kyori.adventure.text.*;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PaperHost {

    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private final int port;
    private volatile Thread thread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> thread = new Thread(r, "Server thread"));
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();

    /** The plug-ins of folder/plugins/*.jar, or the one on the loader. */
    public PaperHost(File folder, int port, ClassLoader loader) throws Exception {
        this.port = port;
        org.bukkit.Bukkit.setServer(this);
        List<ClassLoader> loaders = new ArrayList<>();
        if (loader != null) loaders.add(loader);
        else for (File jar : new File(folder, "plugins").listFiles((d, name) -> name.endsWith(".jar"))) {
            loaders.add(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
        }
        for (ClassLoader l : loaders) {
            Map<String, Object> yml = new Yaml().load(l.getResourceAsStream("plugin.yml"));
            JavaPlugin plugin = (JavaPlugin) l.loadClass((String) yml.get("main")).getConstructor().newInstance();
            plugin.init(yml, new File(folder, "plugins/" + yml.get("name")));
            plugins.add(plugin);
        }
        sync(() -> plugins.forEach(p -> p.setEnabled(true)));
    }

    private void sync(Runnable task) {
        if (isPrimaryThread()) task.run();
        else CompletableFuture.runAsync(task, main).join();
    }

    public int getPort() {
        return port;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == thread;
    }

    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public World getWorld(String name) {
        // Only world exists here, and each call builds a new World, where Paper returns its one
        // loaded instance.
        return name.equals("world") ? new World(name) : null;
    }

    public Executor getServer() {
        return main;
    }

    public PaperHost getPluginManager() {
        return this;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class)) handlers.add(new Handler(plugin, listener, m));
        }
        handlers.sort(Comparator.comparing(h -> h.method().getAnnotation(EventHandler.class).priority()));
    }

    /**
     * Unlike Paper, which also cancels the plugin's scheduled tasks, this leaves them queued; they
     * just skip their body once the plugin is disabled.
     */
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /**
     * Handlers run on the caller's thread with no check that the event suits it, and
     * ignoreCancelled is not honoured, unlike Bukkit.
     */
    public void callEvent(Object event) {
        for (Handler h : handlers) {
            try {
                if (h.method().getParameterTypes()[0].isInstance(event)) h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
    }

    public void run(Plugin plugin, Consumer<Object> task) {
        runAtFixedRate(plugin, task, 0, 0);
    }

    public void runDelayed(Plugin plugin, Consumer<Object> task, long delayTicks) {
        runAtFixedRate(plugin, task, delayTicks, 0);
    }

    /**
     * Ticks are 50 ms of wall-clock time on one executor, not counted server ticks, so a 0-tick
     * delay runs as soon as the executor is free rather than on the next tick.
     */
    public void runAtFixedRate(Plugin plugin, Consumer<Object> task, long delayTicks, long periodTicks) {
        JavaPlugin owner = (JavaPlugin) plugin;
        if (!owner.isEnabled()) throw new IllegalPluginAccessException();
        Runnable run = () -> {
            try {
                if (owner.isEnabled()) task.accept(null);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
        if (periodTicks > 0) main.scheduleAtFixedRate(run, delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS);
        else main.schedule(run, delayTicks * 50, TimeUnit.MILLISECONDS);
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    public void join(String name) {
        UUID uuid = offlineUuid(name);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, uuid);
        CompletableFuture.runAsync(() -> callEvent(pre)).join();
        sync(() -> {
            if (pre.kickMessage() != null) {
                System.out.println(name + " was refused: " + ((TextComponent) pre.kickMessage()).content());
                callEvent(new PlayerConnectionCloseEvent(uuid));
                return;
            }
            Player player = new Player(this, uuid, name);
            callEvent(new PlayerLoginEvent(player));
            players.put(uuid, player);
            callEvent(new PlayerJoinEvent(player));
            System.out.println(name + " joined");
        });
    }

    public void quit(String name) {
        sync(() -> {
            Player player = players.get(offlineUuid(name));
            if (player == null) return;
            callEvent(new PlayerQuitEvent(player));
            players.remove(player.getUniqueId());
            callEvent(new PlayerConnectionCloseEvent(player.getUniqueId()));
            System.out.println(name + " left");
        });
    }

    public void stop() {
        if (main.isShutdown()) return;
        sync(() -> plugins.forEach(this::disablePlugin));
        main.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        PaperHost host = new PaperHost(new File("."), args.length > 0 ? Integer.parseInt(args[0]) : 25565, null);
        for (Scanner in = new Scanner(System.in); in.hasNext(); ) {
            String command = in.next();
            if (command.equals("stop")) break;
            if (command.equals("join")) host.join(in.next());
            if (command.equals("quit")) host.quit(in.next());
        }
        host.stop();
    }
}
