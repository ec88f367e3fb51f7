// Stand-in for Paper's PlayerConnectionCloseEvent.
package com.destroystokyo.paper.event.player;

import java.util.UUID;

public record PlayerConnectionCloseEvent(UUID getPlayerUniqueId) {}
