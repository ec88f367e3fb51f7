// Stand-in for Paper's ItemStack: a material and an amount, serialized as text.
package org.bukkit.inventory;

import org.bukkit.Material;

public record ItemStack(Material getType, int getAmount) {

    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public boolean isEmpty() {
        return getType == Material.AIR || getAmount <= 0;
    }

    /**
     * Writes plain text of type and amount, not Paper's binary item data.
     */
    public byte[] serializeAsBytes() {
        return (getType + " " + getAmount).getBytes();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        String[] parts = new String(bytes).split(" ");
        return new ItemStack(Material.valueOf(parts[0]), Integer.parseInt(parts[1]));
    }
}
