// Stand-in of the Paper server API (org.bukkit.scheduler.BukkitTask): a scheduled task.
package org.bukkit.scheduler;

/**
 * Unlike Bukkit's BukkitTask, this stub omits getTaskId, getOwner and isSync.
 */
public interface BukkitTask {
    void cancel();
    boolean isCancelled();
}
