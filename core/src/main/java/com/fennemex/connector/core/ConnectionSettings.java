/*
 * Checks settings as the record is built: a blank host, a port outside 1 to 65535 or a timeout of
 * 0 ms or less throws IllegalArgumentException naming the config key.
 */
package com.fennemex.connector.core;

import java.time.Duration;

/** A blank token becomes null. */
public record ConnectionSettings(String host, int port, boolean tls, String token, Duration requestTimeout) {

    public ConnectionSettings {
        if (host == null || host.isBlank()) throw new IllegalArgumentException("server.host is empty");
        if (port < 1 || port > 65535) throw new IllegalArgumentException("server.port " + port + " is not 1 to 65535");
        if (requestTimeout.toMillis() <= 0) throw new IllegalArgumentException("server.request-timeout-ms is not above 0");
        if (token != null && token.isBlank()) token = null;
    }
}
