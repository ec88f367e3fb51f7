// Stand-in for Paper's Bukkit: static access to the running PaperHost.
package org.bukkit;

import com.fennemex.stubs.PaperHost;
import java.util.UUID;
import org.bukkit.entity.Player;

public final class Bukkit {

    private static volatile PaperHost host;

    /**
     * Overwrites any earlier host, whereas Bukkit's setServer throws UnsupportedOperationException
     * when a server is already set.
     */
    public static void setServer(PaperHost server) {
        host = server;
    }

    public static PaperHost getServer() {
        return host;
    }

    public static int getPort() {
        return host.getPort();
    }

    public static PaperHost getGlobalRegionScheduler() {
        return host;
    }

    public static Player getPlayer(UUID uuid) {
        return host.getPlayer(uuid);
    }

    public static UnsafeValues getUnsafe() {
        return () -> 3955;
    }

    public static World getWorld(String name) {
        return host.getWorld(name);
    }

    public static boolean isPrimaryThread() {
        return host.isPrimaryThread();
    }

    public static boolean isGlobalTickThread() {
        return host.isPrimaryThread();
    }

    public static boolean isOwnedByCurrentRegion(Player player) {
        return host.isPrimaryThread();
    }
}
