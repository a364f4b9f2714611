package org.bukkit.scheduler;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Paper API (not the real one): 20 ticks a second; sync tasks run on the main
 * (console) thread, async ones on a pool. A task that throws is logged and, if repeating, goes on.
 */
public class BukkitScheduler {

    private static final long MILLIS_PER_TICK = 50;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(daemon("Server thread"));
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(8, daemon("Scheduler"));
    private final Map<Plugin, Queue<Future<?>>> tasks = new ConcurrentHashMap<>();

    public void runTask(Plugin plugin, Runnable task) {
        track(plugin, main.submit(logged(plugin, task)));
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        track(plugin, pool.submit(logged(plugin, task)));
    }

    public void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks) {
        track(plugin, pool.schedule(logged(plugin, task), delayTicks * MILLIS_PER_TICK, TimeUnit.MILLISECONDS));
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        track(plugin, pool.scheduleAtFixedRate(logged(plugin, task),
                delayTicks * MILLIS_PER_TICK, periodTicks * MILLIS_PER_TICK, TimeUnit.MILLISECONDS));
    }

    /** Cancels the plug-in's tasks that have not run yet, and its timers. */
    public void cancelTasks(Plugin plugin) {
        Queue<Future<?>> own = tasks.remove(plugin);
        if (own != null) own.forEach(task -> task.cancel(false));
    }

    /** Stand-in server only: runs the task on the main thread and waits until it is done. */
    public void runOnMainAndWait(Runnable task) throws InterruptedException {
        try {
            main.submit(task).get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /** Stand-in server only: stops both threads, dropping what is still queued. */
    public void shutdown() {
        main.shutdownNow();
        pool.shutdownNow();
    }

    private void track(Plugin plugin, Future<?> task) {
        Queue<Future<?>> own = tasks.computeIfAbsent(plugin, p -> new ConcurrentLinkedQueue<>());
        own.removeIf(Future::isDone);
        own.add(task);
    }

    private static Runnable logged(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                plugin.getLogger().severe("Task failed: " + e);
            }
        };
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
