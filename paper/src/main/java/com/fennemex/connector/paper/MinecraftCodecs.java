/*
 * Registers codecs on the given registry that turn Bukkit item stacks, item arrays and locations
 * into protocol Value messages and back. Items are stored as Paper's serialized bytes, together
 * with the server data version that is read once at registration. Each decode method first checks
 * which kind of Value it received and throws IllegalArgumentException on a mismatch. Item arrays
 * reuse the single-item helpers for each slot.
 */
package com.fennemex.connector.paper;

import com.fennemex.connector.core.schema.Codecs;
import com.fennemex.connector.core.schema.TypeCodec;
import com.fennemex.libs.google.protobuf.ByteString;
import com.fennemex.proto.v1.FieldType;
import com.fennemex.proto.v1.Inventory;
import com.fennemex.proto.v1.MinecraftItem;
import com.fennemex.proto.v1.Value;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * Minecraft type support on top of the core value codecs, using Paper's own item serialization
 * tagged with the server's data version.
 */
final class MinecraftCodecs {

    private MinecraftCodecs() {}

    static void registerAll(Codecs codecs) {
        // This is read once, when the codecs are registered, and every item encoded by these
        // codecs carries it, including empty ones.
        int dataVersion = Bukkit.getUnsafe().getDataVersion();

        codecs.register(ItemStack.class, new TypeCodec<>() {
            @Override
            public FieldType fieldType() {
                return FieldType.FIELD_TYPE_ITEM;
            }

            @Override
            public Value encode(ItemStack item) {
                return Value.newBuilder().setItemValue(encodeItem(item, dataVersion)).build();
            }

            @Override
            public ItemStack decode(Value value) {
                if (value.getKindCase() != Value.KindCase.ITEM_VALUE) {
                    throw new IllegalArgumentException("expected an item but found " + value.getKindCase());
                }
                return decodeItem(value.getItemValue());
            }
        });

        // The array size is stored, so empty slots survive the round trip.
        codecs.register(ItemStack[].class, new TypeCodec<>() {
            @Override
            public FieldType fieldType() {
                return FieldType.FIELD_TYPE_INVENTORY;
            }

            @Override
            public Value encode(ItemStack[] items) {
                Inventory.Builder inv = Inventory.newBuilder().setSize(items.length);
                for (int slot = 0; slot < items.length; slot++) {
                    ItemStack item = items[slot];
                    // Null and empty slots are left out of the map, and decoding leaves them null.
                    // For example, a 36-slot array holding items only in slots 0 and 5 encodes a
                    // size of 36 and two entries, and it decodes to a 36-length array with 34
                    // nulls.
                    if (item != null && !item.isEmpty()) {
                        inv.putSlots(slot, encodeItem(item, dataVersion));
                    }
                }
                return Value.newBuilder().setInventoryValue(inv).build();
            }

            @Override
            public ItemStack[] decode(Value value) {
                if (value.getKindCase() != Value.KindCase.INVENTORY_VALUE) {
                    throw new IllegalArgumentException("expected an inventory but found " + value.getKindCase());
                }
                Inventory inv = value.getInventoryValue();
                ItemStack[] items = new ItemStack[inv.getSize()];
                // A slot key outside 0 to size-1 throws ArrayIndexOutOfBoundsException here,
                // because the array is sized from the stored size and not from the map.
                inv.getSlotsMap().forEach((slot, item) -> items[slot] = decodeItem(item));
                return items;
            }
        });

        codecs.register(Location.class, new TypeCodec<>() {
            @Override
            public FieldType fieldType() {
                return FieldType.FIELD_TYPE_LOCATION;
            }

            @Override
            public Value encode(Location loc) {
                // A location without a world is encoded with an empty world name.
                World world = loc.getWorld();
                return Value.newBuilder().setLocationValue(com.fennemex.proto.v1.Location.newBuilder()
                        .setWorld(world == null ? "" : world.getName())
                        .setX(loc.getX()).setY(loc.getY()).setZ(loc.getZ())
                        .setYaw(loc.getYaw()).setPitch(loc.getPitch())).build();
            }

            @Override
            public Location decode(Value value) {
                if (value.getKindCase() != Value.KindCase.LOCATION_VALUE) {
                    throw new IllegalArgumentException("expected a location but found " + value.getKindCase());
                }
                com.fennemex.proto.v1.Location l = value.getLocationValue();
                // An empty name decodes to a null world. A name that matches no world loaded on
                // this server also yields null from Bukkit.getWorld.
                World world = l.getWorld().isEmpty() ? null : Bukkit.getWorld(l.getWorld());
                return new Location(world, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
            }
        });
    }

    private static MinecraftItem encodeItem(ItemStack item, int dataVersion) {
        // An empty item is stored with no data bytes, and decodeItem maps missing bytes back to
        // ItemStack.empty(), so empty items survive the round trip.
        if (item.isEmpty()) {
            return MinecraftItem.newBuilder().setDataVersion(dataVersion).build();
        }
        return MinecraftItem.newBuilder()
                .setData(ByteString.copyFrom(item.serializeAsBytes()))
                .setDataVersion(dataVersion).build();
    }

    private static ItemStack decodeItem(MinecraftItem item) {
        if (item.getData().isEmpty()) {
            return ItemStack.empty();
        }
        // The stored data version is not consulted here; the bytes go straight to Paper's
        // deserializer.
        return ItemStack.deserializeBytes(item.getData().toByteArray());
    }
}
