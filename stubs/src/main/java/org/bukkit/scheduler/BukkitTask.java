// Stand-in for the Bukkit API: a scheduled task; RealIP calls none of its members.
package org.bukkit.scheduler;

public interface BukkitTask {
}
