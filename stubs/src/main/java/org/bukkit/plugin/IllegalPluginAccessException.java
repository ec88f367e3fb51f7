// Stand-in for Paper's IllegalPluginAccessException.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {}
