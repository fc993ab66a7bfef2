// Stand-in for the Paper server API: runs plugin tasks on the server's ticks, 20 a second while the server runs.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, tick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    /** Advances the server by one tick, running every task that is due. */
    public void tick() {
        tick++;
        for (int i = 0; i < tasks.size(); i++) {
            BukkitTask t = tasks.get(i);
            if (t.isCancelled() || t.next > tick) continue;
            t.next = tick + Math.max(1, t.period);
            try {
                t.task.run();
            } catch (RuntimeException e) {
                Logger.getLogger(t.owner.getName()).log(Level.WARNING, "Task generated an exception", e);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    public void cancelAll() {
        tasks.forEach(BukkitTask::cancel);
    }
}
