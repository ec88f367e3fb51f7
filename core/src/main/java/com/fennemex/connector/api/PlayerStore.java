package com.fennemex.connector.api;

import java.util.UUID;

/** Typed fields of loaded players; null is unset. */
public interface PlayerStore {

    <T> T get(UUID player, String field, Class<T> type);

    <T> void set(UUID player, String field, Class<T> type, T value);
}
