// Stand-in for Paper's IllegalPluginAccessException: a disabled plug-in used the scheduler.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {}
