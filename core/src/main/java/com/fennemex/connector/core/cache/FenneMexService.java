/*
 * Keeps each loaded player's typed fields in memory and keeps FenneMex in step through the client.
 * loadPlayer, off the main thread, replays any recovery file, then blocks on a load that takes the
 * lease; set marks the player dirty, flushTick sends dirty records without releasing, and
 * unloadPlayer drops the player and sends a releasing save, writing the record to the recovery
 * folder if that fails. Until start runs, handover requests reach a no-op listener.
 */
package com.fennemex.connector.core.cache;

import com.fennemex.connector.api.*;
import com.fennemex.connector.core.FenneMexClient;
import com.fennemex.connector.core.schema.*;
import com.fennemex.proto.v1.*;

import java.io.IOException;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Logger;
import java.util.stream.Stream;

/** The loaded players' fields. */
public final class FenneMexService implements PlayerStore {

    public record Settings(String serverName, Duration loadTimeout, Duration leaseWait, Duration handoverGrace, Path recoveryDir) {}

    private static final class Loaded {
        volatile long loadedAt = System.currentTimeMillis();
        final Map<String, Field> fields = new ConcurrentHashMap<>();
        /**
         * Set by set, cleared just before a periodic save and set again if that save fails.
         */
        volatile boolean dirty;
    }

    private final FenneMexClient client;
    private final Codecs codecs;
    private final Logger log;
    private final Platform platform;
    private final Settings settings;
    private final String server;
    private final Map<UUID, Loaded> players = new ConcurrentHashMap<>();

    public FenneMexService(FenneMexClient client, Codecs codecs, Logger log, Platform platform, Settings settings) {
        this.client = client;
        this.codecs = codecs;
        this.log = log;
        this.platform = platform;
        this.settings = settings;
        server = settings.serverName();
    }

    public void start() {
        client.onHandover(this::handOverRequested);
        CompletableFuture.runAsync(() -> {
            if (!Files.isDirectory(settings.recoveryDir())) return;
            try (Stream<Path> files = Files.list(settings.recoveryDir())) {
                // Files are named <uuid>.bin; the first failure stops the loop and the rest wait
                // for their player's next load.
                for (Path file : files.toList()) recover(UUID.fromString(file.getFileName().toString().replace(".bin", "")));
            } catch (IOException | FenneMexException e) {
                log.warning("Recovery postponed: " + e.getMessage());
            }
        });
    }

    public void loadPlayer(UUID uuid, String name) throws FenneMexException {
        // The load blocks for up to leaseWait plus loadTimeout, which would stall the main thread.
        if (platform.isMainThread()) throw new IllegalStateException("loadPlayer must not run on the main thread");
        Loaded loaded = players.get(uuid);
        // Already loaded: only the timestamp moves and no second lease is taken.
        if (loaded != null) {
            loaded.loadedAt = System.currentTimeMillis();
            return;
        }
        // Without a file, no wait on recover's lock.
        if (Files.exists(recoveryFile(uuid))) recover(uuid);
        loaded = new Loaded();
        // A failed or late load throws before the player is added, and playerJoined would then
        // disconnect them.
        loaded.fields.putAll(await(client.load(uuid, server, settings.leaseWait())).getFieldsMap());
        players.put(uuid, loaded);
    }

    public void playerJoined(UUID uuid) {
        if (!players.containsKey(uuid)) platform.disconnect(uuid, "Your data is not loaded here. Please join again.");
    }

    /** A failed final save goes to the recovery folder. */
    public CompletableFuture<Void> unloadPlayer(UUID uuid) {
        Loaded loaded = players.remove(uuid);
        if (loaded == null) return CompletableFuture.completedFuture(null);
        // A clean player sends no record, so the save only releases the lease.
        PlayerRecord record = loaded.dirty ? record(loaded) : null;
        return client.save(uuid, server, record, true).exceptionally(e -> {
            // With no record there is nothing to keep; only the release failed.
            if (record != null) try {
                Files.createDirectories(settings.recoveryDir());
                Files.write(recoveryFile(uuid), record.toByteArray());
                log.warning("Could not save " + uuid + " (" + e.getMessage() + "); kept in " + recoveryFile(uuid));
            } catch (IOException io) {
                log.severe("Lost the unsaved data of " + uuid + ": " + io);
            }
            // Returning null makes the future complete normally even when data is lost, so
            // shutdown's allOf never fails on one player.
            return null;
        });
    }

    public void flushTick() {
        players.forEach((uuid, loaded) -> {
            if (!loaded.dirty) return;
            Runnable save = () -> {
                // Cleared before the snapshot, so a set made during the save marks the player
                // dirty again for the next tick.
                loaded.dirty = false;
                client.save(uuid, server, record(loaded), false).exceptionally(e -> {
                    loaded.dirty = true;
                    return null;
                });
            };
            if (platform.isPlayerThread(uuid)) save.run();
            else platform.runForPlayer(uuid, save, Duration.ZERO);
        });
    }

    public Map<UUID, Long> loadedPlayers() {
        Map<UUID, Long> copy = new HashMap<>();
        players.forEach((uuid, loaded) -> copy.put(uuid, loaded.loadedAt));
        return copy;
    }

    /** Final saves follow the earlier ones on the connection. */
    public void shutdown(Duration timeout) {
        try {
            CompletableFuture.allOf(players.keySet().stream().map(this::unloadPlayer).toArray(CompletableFuture[]::new))
                    .get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.warning("Not every save finished: " + e);
        }
    }

    public <T> T get(UUID player, String field, Class<T> type) {
        TypeCodec<T> codec = codecs.get(type);
        Field f = loaded(player).fields.get(field);
        if (f == null) return null;
        // Types are compared by FieldType only, so Integer and Long, both FIELD_TYPE_INT, read
        // each other's fields.
        if (f.getType() != codec.fieldType()) {
            throw new IllegalArgumentException(field + " holds " + f.getType() + ", not " + codec.fieldType());
        }
        return codec.decode(f.getValue());
    }

    public <T> void set(UUID player, String field, Class<T> type, T value) {
        Loaded loaded = loaded(player);
        TypeCodec<T> codec = codecs.get(type);
        // Null removes the field, so get returns null for it, and still counts as a change.
        if (value == null) loaded.fields.remove(field);
        else loaded.fields.put(field, Field.newBuilder().setType(codec.fieldType()).setValue(codec.encode(value)).build());
        loaded.dirty = true;
    }

    private Loaded loaded(UUID player) {
        Loaded loaded = players.get(player);
        if (loaded == null) throw new IllegalStateException(player + " is not loaded");
        return loaded;
    }

    /** Another server loads the player. */
    private void handOverRequested(UUID uuid) {
        // Not loaded here: a save with no record only releases the lease so the other server can
        // take it; its result is ignored.
        if (!players.containsKey(uuid)) {
            client.save(uuid, server, null, true);
            return;
        }
        Runnable handOver = () -> {
            unloadPlayer(uuid);
            // After handoverGrace the player is disconnected only if still online and not loaded
            // again meanwhile.
            if (platform.isOnline(uuid)) platform.runForPlayer(uuid, () -> {
                if (platform.isOnline(uuid) && !players.containsKey(uuid)) platform.disconnect(uuid, "You joined another server.");
            }, settings.handoverGrace());
        };
        if (platform.isOnline(uuid)) platform.runForPlayer(uuid, handOver, Duration.ZERO);
        else handOver.run();
    }

    private static PlayerRecord record(Loaded loaded) {
        return PlayerRecord.newBuilder().putAllFields(loaded.fields).build();
    }

    private Path recoveryFile(UUID uuid) {
        return settings.recoveryDir().resolve(uuid + ".bin");
    }

    private synchronized void recover(UUID uuid) throws FenneMexException {
        Path file = recoveryFile(uuid);
        // Checked again under the lock, since the other caller may already have replayed and
        // deleted it.
        if (!Files.exists(file)) return;
        try {
            PlayerRecord record = PlayerRecord.parseFrom(Files.readAllBytes(file));
            // The load takes the lease so the record can be saved, and the releasing save frees it
            // again.
            await(client.load(uuid, server, settings.leaseWait()));
            await(client.save(uuid, server, record, true));
            // Deleted only after the save succeeded; any failure keeps the file for the next try.
            Files.delete(file);
        } catch (IOException e) {
            throw new FenneMexException("Could not read " + file + ": " + e);
        }
    }

    private <T> T await(CompletableFuture<T> future) throws FenneMexException {
        try {
            // Waits leaseWait plus loadTimeout, e.g. 5 s + 10 s = 15000 ms.
            return future.get(settings.leaseWait().plus(settings.loadTimeout()).toMillis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // A FenneMexException from the future is rethrown as it is; any other cause becomes
            // one carrying its text.
            throw e.getCause() instanceof FenneMexException f ? f : new FenneMexException(String.valueOf(e.getCause()));
        } catch (TimeoutException | InterruptedException e) {
            throw new FenneMexException("FenneMex did not answer in time");
        }
    }
}
