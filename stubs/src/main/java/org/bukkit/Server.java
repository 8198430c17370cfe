// Stand-in for the Bukkit API: only the members RealIP calls.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    int getPort();

    BukkitScheduler getScheduler();

    void shutdown();
}
