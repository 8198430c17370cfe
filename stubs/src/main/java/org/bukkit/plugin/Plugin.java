// Stand-in for the Bukkit API: only the type that the plugin hands to the scheduler.
package org.bukkit.plugin;

public interface Plugin {
}
