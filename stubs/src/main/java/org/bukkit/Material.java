// Stand-in for Paper's Material: a few of its constants.
package org.bukkit;

public enum Material { AIR, STONE, DIAMOND_SWORD }
