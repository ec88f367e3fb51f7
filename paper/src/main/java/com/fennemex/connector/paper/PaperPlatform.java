package com.fennemex.connector.paper;

import com.fennemex.connector.core.cache.Platform;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Scheduling for the saving service, using the global region scheduler and the players' own
 * schedulers. Player tasks may additionally go through Paper's idle-time task queue once it has
 * been verified (see {@link #useIdleQueueIfItWorks()}).
 */
final class PaperPlatform implements Platform {

    private final Plugin plugin;
    /** The idle-time task queue, once {@link #useIdleQueueIfItWorks()} has validated it; else null. */
    private volatile Executor idle;

    PaperPlatform(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Probes Paper's idle-time task queue and adopts it only if a test task posted from another
     * thread runs on the main thread. Otherwise the global scheduler is kept. The probe can be
     * turned off with {@code -Dfennemex.idleQueue=false}.
     */
    void useIdleQueueIfItWorks() {
        Logger log = plugin.getLogger();
        String scheduler = "Player data is saved for server switches at the next tick (scheduler): ";
        // Any value other than "true" (case ignored) turns the probe off.
        if (!Boolean.parseBoolean(System.getProperty("fennemex.idleQueue", "true"))) {
            log.info(scheduler + "turned off with -Dfennemex.idleQueue=false.");
            return;
        }
        IdleQueue.Lookup found = IdleQueue.find(Bukkit.getServer(), isFolia());
        if (found.executor() == null) {
            log.info(scheduler + found.reason() + ".");
            return;
        }
        // The result arrives asynchronously. Until then idle stays null and every player task uses
        // the schedulers.
        IdleQueue.check(found.executor(), Bukkit::isPrimaryThread, IdleQueue.CHECK_TIMEOUT)
                .thenAccept(works -> {
                    if (works) {
                        idle = found.executor();
                        log.info("Player data is saved for server switches as soon as the main "
                                + "thread is idle (Paper's idle-time task queue).");
                    } else {
                        log.info(scheduler + "Paper's idle-time task queue did not run a test "
                                + "task on the main thread.");
                    }
                });
    }

    /** Folia is recognized by its regionized server class. */
    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isMainThread() {
        // This checks the global tick thread, while the idle-queue probe checks isPrimaryThread.
        return Bukkit.isGlobalTickThread();
    }

    @Override
    public void runOnMainThread(Runnable task, Duration delay) {
        long ticks = ticks(delay);
        try {
            // A zero delay uses run. runDelayed is given only delays of at least one tick.
            if (ticks == 0) {
                Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
            } else {
                Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), ticks);
            }
        } catch (IllegalPluginAccessException ignored) {
            // The plugin is disabled; the task is dropped.
        }
    }

    @Override
    public boolean isPlayerThread(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        // Offline players' tasks go to the global scheduler, so the global tick thread counts as
        // theirs.
        if (player == null) return Bukkit.isGlobalTickThread();
        return Bukkit.isOwnedByCurrentRegion(player);
    }

    @Override
    public void runForPlayer(UUID uuid, Runnable task, Duration delay) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) {
            runOnMainThread(task, delay);
            return;
        }
        Executor queue = idle;
        // Only undelayed tasks submitted off the main thread go through the idle queue.
        if (queue != null && delay.isZero() && !Bukkit.isPrimaryThread()) {
            IdleQueue.execute(queue, task, Bukkit::isPrimaryThread,
                    t -> runOnMainThread(t, Duration.ZERO));
            return;
        }
        try {
            // If the player is removed before the task runs, the retired callback runs it on the
            // global scheduler instead.
            boolean scheduled = player.getScheduler().execute(plugin, task,
                    () -> runOnMainThread(task, Duration.ZERO),
                    Math.max(1, ticks(delay)));
            if (!scheduled) {
                runOnMainThread(task, delay); // the player's scheduler did not accept the task
            }
        } catch (IllegalPluginAccessException ignored) {
            // The plugin is disabled; the task is dropped.
        }
    }

    @Override
    public boolean isOnline(UUID player) {
        return Bukkit.getPlayer(player) != null;
    }

    @Override
    public void disconnect(UUID uuid, String message) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            player.kick(Component.text(message));
        }
    }

    /** Ceiling division: any non-zero delay rounds up to at least one tick. */
    private static long ticks(Duration delay) {
        // 0 ms gives 0 ticks, 1 ms and 50 ms give 1 tick, and 51 ms gives 2 ticks. A negative
        // delay such as -100 ms gives -1, which is clamped to 0.
        return Math.max(0, (delay.toMillis() + 49) / 50);
    }
}
