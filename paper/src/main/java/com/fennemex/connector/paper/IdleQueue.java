package com.fennemex.connector.paper;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Access to Paper's idle-time task queue, reached through {@code CraftServer#getServer()}.
 *
 * <p>The queue is only used once it has been probed: a task posted from another thread must run
 * on the main thread within {@link #CHECK_TIMEOUT}. Anything else — a server without the queue,
 * Folia, a queue that does not run the task — keeps the plain scheduler.
 */
final class IdleQueue {

    /**
     * Long because the probe task only runs once the main thread works through the queue, which
     * can be well after enable. Until the probe completes, player tasks keep using the scheduler.
     */
    static final Duration CHECK_TIMEOUT = Duration.ofMinutes(2);

    private IdleQueue() {}

    /** The queue if one was found, otherwise the reason why not. */
    record Lookup(Executor executor, String reason) {}

    /**
     * Resolves the queue via {@code CraftServer#getServer()} reflectively, so the connector keeps
     * working on servers without that accessor.
     */
    static Lookup find(Object craftServer, boolean folia) {
        if (folia) {
            return new Lookup(null, "Folia has no idle-time task queue");
        }
        Object server;
        try {
            // getMethod finds only public methods. LinkageError is caught too, so a class that is
            // missing at runtime also counts as "no accessor".
            server = craftServer.getClass().getMethod("getServer").invoke(craftServer);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return new Lookup(null, "this server has no CraftServer#getServer");
        }
        if (!(server instanceof Executor executor)) {
            return new Lookup(null, "CraftServer#getServer is not a task queue here");
        }
        return new Lookup(executor, null);
    }

    /**
     * Posts a task from a separate thread and completes with whether it ran on the main thread;
     * completes with false if posting fails or the timeout passes first.
     */
    static CompletableFuture<Boolean> check(Executor queue, BooleanSupplier onMainThread, Duration timeout) {
        CompletableFuture<Boolean> ran = new CompletableFuture<>();
        // Posted from a fresh daemon thread rather than the thread that enabled the plugin.
        Thread sender = new Thread(() -> {
            try {
                // The answer comes from the thread that actually ran the task, not from the
                // sender.
                queue.execute(() -> ran.complete(onMainThread.getAsBoolean()));
            } catch (RuntimeException e) {
                ran.complete(false);
            }
        }, "FenneMex idle queue check");
        sender.setDaemon(true);
        sender.start();
        // The first completion wins, so a task that runs after the timeout cannot turn a false
        // result into true.
        return ran.completeOnTimeout(false, timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Runs {@code task} on the main thread through the queue. If the queue rejects the task, or
     * runs it off the main thread, the task goes to {@code fallback} instead.
     */
    static void execute(Executor queue, Runnable task, BooleanSupplier onMainThread, Consumer<Runnable> fallback) {
        try {
            // The thread is checked when the task runs, so a queue that turns out to run tasks
            // elsewhere still ends up on the main thread.
            queue.execute(() -> {
                if (onMainThread.getAsBoolean()) {
                    task.run();
                } else {
                    fallback.accept(task);
                }
            });
        } catch (RejectedExecutionException e) {
            // Only rejection goes to the fallback. Any other exception from execute reaches the
            // caller.
            fallback.accept(task);
        }
    }
}
