/*
 * Holds one process-wide PlayerStore in a volatile static field; get throws IllegalStateException
 * while none is installed, including after install(null).
 */
package com.fennemex.connector.api;

/** The installed player store. */
public final class FenneMex {

    private static volatile PlayerStore store;

    public static void install(PlayerStore playerStore) {
        store = playerStore;
    }

    public static PlayerStore get() {
        PlayerStore s = store;
        if (s == null) throw new IllegalStateException("FenneMex is not running");
        return s;
    }
}
