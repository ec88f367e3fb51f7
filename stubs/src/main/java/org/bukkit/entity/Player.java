// Stand-in for Paper's Player.
package org.bukkit.entity;

import com.fennemex.stubs.PaperHost;
import org.bukkit.plugin.Plugin;
import java.util.UUID;
import net.kyori.adventure.text.*;

public record Player(PaperHost host, UUID getUniqueId, String name) {

    public Player getScheduler() {
        return this;
    }

    public boolean execute(Plugin plugin, Runnable task, Runnable retired, long delay) {
        if (host.getPlayer(getUniqueId) != this) return false;
        host.runDelayed(plugin, t -> (host.getPlayer(getUniqueId) == this ? task : retired).run(), delay);
        return true;
    }

    public void kick(Component message) {
        // Only text components work here; any other component throws ClassCastException.
        System.out.println(name + " was kicked: " + ((TextComponent) message).content());
        host.quit(name);
    }
}
