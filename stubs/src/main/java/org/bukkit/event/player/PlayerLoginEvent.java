// Stand-in for Paper's PlayerLoginEvent: this host refuses no login at this stage.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerLoginEvent(Player getPlayer) {

    public enum Result { ALLOWED, KICK_OTHER }

    public Result getResult() {
        return Result.ALLOWED;
    }
}
