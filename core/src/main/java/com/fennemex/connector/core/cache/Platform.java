/*
 * Server hooks the service uses: thread checks, delayed tasks on the main or a player's thread,
 * online checks and disconnects.
 */
package com.fennemex.connector.core.cache;

import java.time.Duration;
import java.util.UUID;

public interface Platform {

    boolean isMainThread();

    void runOnMainThread(Runnable task, Duration delay);

    boolean isPlayerThread(UUID player);

    void runForPlayer(UUID player, Runnable task, Duration delay);

    boolean isOnline(UUID player);

    void disconnect(UUID player, String message);
}
