// Stand-in for Paper's AsyncPlayerPreLoginEvent.
package org.bukkit.event.player;

import java.util.UUID;
import net.kyori.adventure.text.Component;

public class AsyncPlayerPreLoginEvent {

    public enum Result { ALLOWED, KICK_OTHER }

    private final String name;
    private final UUID uniqueId;
    private Component kickMessage;

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return kickMessage == null ? Result.ALLOWED : Result.KICK_OTHER;
    }

    public Component kickMessage() {
        return kickMessage;
    }

    /**
     * Ignores result; any non-null message means KICK_OTHER, whereas Paper keeps the result passed
     * in.
     */
    public void disallow(Result result, Component message) {
        kickMessage = message;
    }
}
