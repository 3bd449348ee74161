// Stand-in of the Paper server API (org.bukkit.scheduler.BukkitRunnable): a task that the stand-in
// server's ticks run after a delay, once or every period ticks, until it is cancelled.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable, BukkitTask {

    private long    nextTick;
    private long    period;
    private boolean cancelled;

    public BukkitTask runTaskLater(JavaPlugin plugin, long delay) { return runTaskTimer(plugin, delay, 0); }

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.nextTick = Bukkit.getServer().getCurrentTick() + Math.max(1, delay);
        this.period   = period;
        Bukkit.getServer().schedule(this);
        return this;
    }

    /** Runs the task when it is due; answers whether it stays scheduled. */
    public boolean runIfDue(long tick) {
        if (!cancelled && tick >= nextTick) {
            run();
            if (period <= 0) cancelled = true;
            nextTick = tick + period;
        }
        return !cancelled;
    }

    @Override public void    cancel()      { cancelled = true; }
    @Override public boolean isCancelled() { return cancelled; }
}
