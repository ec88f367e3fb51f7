/*
 * Sends length-delimited protobuf requests over one socket and matches answers by id. send parks
 * each request's future in pending, arms a timeout and writes, opening the socket first if none is
 * open; a daemon reader completes the future an answer's id names, or hands a handover's player to
 * the listener. When reading ends or a write fails, drop closes that socket and fails all pending
 * futures, and the next request reconnects.
 */
package com.fennemex.connector.core;

import com.fennemex.connector.api.*;
import com.fennemex.proto.v1.*;

import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocketFactory;

/** One connection to FenneMex, opened by a request when none is open. */
public final class FenneMexClient implements AutoCloseable {

    private final ConnectionSettings settings;
    private final String clientName;
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, CompletableFuture<Response>> pending = new ConcurrentHashMap<>();
    /**
     * Read on the reader thread; a no-op until onHandover replaces it, so handovers arriving
     * earlier are dropped.
     */
    private volatile Consumer<UUID> handover = uuid -> {};
    private Socket socket;

    private FenneMexClient(ConnectionSettings settings, String clientName) {
        this.settings = settings;
        this.clientName = clientName;
    }

    /**
     * Connects nothing: the first request opens the socket, so an unreachable server shows up as a
     * failed future.
     */
    public static FenneMexClient connect(ConnectionSettings settings, String clientName) {
        return new FenneMexClient(settings, clientName);
    }

    public CompletableFuture<ServerInfo> fetchServerInfo() {
        return send(Request.newBuilder().setInfo(Info.getDefaultInstance()), Duration.ZERO)
                .thenApply(r -> new ServerInfo(r.getInfo().getVersion()));
    }

    /** Takes the lease; another holder has leaseWait to hand the player over. */
    public CompletableFuture<PlayerRecord> load(UUID player, String server, Duration leaseWait) {
        // The timeout grows by leaseWait, which is also sent to FenneMex, so a 5 s request timeout
        // and a 5 s wait allow 10000 ms.
        return send(Request.newBuilder().setLoad(Load.newBuilder().setPlayer(player.toString())
                .setServer(server).setLeaseWaitMs(leaseWait.toMillis())), leaseWait)
                .thenApply(Response::getRecord);
    }

    public CompletableFuture<Void> save(UUID player, String server, PlayerRecord record, boolean release) {
        Save.Builder save = Save.newBuilder().setPlayer(player.toString()).setServer(server).setRelease(release);
        if (record != null) save.setRecord(record);
        return send(Request.newBuilder().setSave(save), Duration.ZERO).thenApply(r -> null);
    }

    public void onHandover(Consumer<UUID> listener) {
        handover = listener;
    }

    /**
     * Synchronized so concurrent requests don't interleave bytes on the stream and only one caller
     * opens the socket.
     */
    private synchronized CompletableFuture<Response> send(Request.Builder request, Duration extraTime) {
        long id = ids.incrementAndGet();
        CompletableFuture<Response> result = new CompletableFuture<>();
        pending.put(id, result);
        result.whenComplete((r, e) -> pending.remove(id));
        // Armed before writing, so every future ends even with no answer; firing after an answer
        // changes nothing.
        long timeout = settings.requestTimeout().plus(extraTime).toMillis();
        CompletableFuture.delayedExecutor(timeout, TimeUnit.MILLISECONDS).execute(() -> result.completeExceptionally(
                new FenneMexException("FenneMex did not answer within " + timeout + " ms")));
        try {
            if (socket == null) open();
            request.setId(id).setToken(settings.token()).setClient(clientName).build().writeDelimitedTo(socket.getOutputStream());
        } catch (IOException e) {
            // If open failed, socket is still null and drop returns at once, so only this future
            // fails.
            drop(socket);
            result.completeExceptionally(unreachable());
        }
        return result;
    }

    private void open() throws IOException {
        Socket s = settings.tls() ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        s.connect(new InetSocketAddress(settings.host(), settings.port()), (int) settings.requestTimeout().toMillis());
        socket = s;
        // The reader is bound to s, not the field, so it only ever drops its own socket.
        Thread reader = new Thread(() -> read(s), "FenneMex reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket s) {
        try {
            for (Response r; (r = Response.parseDelimitedFrom(s.getInputStream())) != null; ) {
                // Ids not pending, e.g. of a request that already timed out, get a throwaway
                // future, so the answer is dropped.
                CompletableFuture<Response> f = pending.getOrDefault(r.getId(), new CompletableFuture<>());
                if (r.getKindCase() == Response.KindCase.HANDOVER) handover.accept(UUID.fromString(r.getHandover()));
                else if (r.getError().isEmpty()) f.complete(r);
                else f.completeExceptionally(new FenneMexException(r.getError()));
            }
        } catch (IOException | RuntimeException ignored) {
        }
        drop(s);
    }

    private synchronized void drop(Socket s) {
        // A reader of an older socket ending after a reconnect must not close the new one.
        if (s == null || s != socket) return;
        socket = null;
        try {
            s.close();
        } catch (IOException ignored) {
        }
        pending.values().forEach(f -> f.completeExceptionally(unreachable()));
    }

    private FenneMexException unreachable() {
        return new FenneMexException("FenneMex is not reachable at " + settings.host() + ":" + settings.port());
    }

    @Override
    public synchronized void close() {
        drop(socket);
    }
}
