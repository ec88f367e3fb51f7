// Stand-in for the FenneMex server: player records in memory and one lease per player, on 127.0.0.1.
package com.fennemex.stubs;

import com.fennemex.proto.v1.*;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class FenneMexServer implements Closeable {

    public static final String VERSION = "1.0.0-stand-in";

    private final String token;
    private final ServerSocket listener;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Map<String, PlayerRecord> records = new HashMap<>();
    private final Map<String, String> leases = new HashMap<>();
    private final Map<String, Socket> servers = new HashMap<>();

    public FenneMexServer(int port, String token) throws IOException {
        this.token = token;
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    sockets.add(socket);
                    if (listener.isClosed()) socket.close();
                    else daemon(() -> serve(socket));
                }
            } catch (IOException closed) {
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread t = new Thread(task, "FenneMex");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public synchronized PlayerRecord record(String player) {
        return records.get(player);
    }

    public synchronized String holder(String player) {
        return leases.get(player);
    }

    /** A load gets its own thread, as it may wait for the lease. */
    private void serve(Socket socket) {
        try (socket) {
            for (Request r; (r = Request.parseDelimitedFrom(socket.getInputStream())) != null; ) {
                Request request = r;
                if (!token.equals(r.getToken())) send(socket, Response.newBuilder().setError("access denied"), r.getId());
                else if (r.hasLoad()) daemon(() -> send(socket, load(request.getLoad(), socket), request.getId()));
                else if (r.hasSave()) send(socket, save(r.getSave(), socket), r.getId());
                else send(socket, Response.newBuilder().setInfo(Info.newBuilder().setVersion(VERSION)), r.getId());
            }
        } catch (IOException ignored) {
        }
        sockets.remove(socket);
        synchronized (this) {
            servers.values().remove(socket);
            notifyAll();
        }
    }

    private static void send(Socket socket, Response.Builder response, long id) {
        synchronized (socket) {
            try {
                response.setId(id).build().writeDelimitedTo(socket.getOutputStream());
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized Response.Builder load(Load load, Socket socket) {
        String player = load.getPlayer();
        servers.put(load.getServer(), socket);
        long end = System.currentTimeMillis() + load.getLeaseWaitMs();
        for (boolean asked = false; ; asked = true) {
            String holder = leases.get(player);
            if (holder == null || holder.equals(load.getServer()) || !servers.containsKey(holder)) {
                leases.put(player, load.getServer());
                return Response.newBuilder().setRecord(records.getOrDefault(player, PlayerRecord.getDefaultInstance()));
            }
            if (!asked) send(servers.get(holder), Response.newBuilder().setHandover(player), 0);
            long left = end - System.currentTimeMillis();
            if (left <= 0) return Response.newBuilder().setError(player + " is held by " + holder);
            try {
                wait(left);
            } catch (InterruptedException e) {
                return Response.newBuilder().setError("interrupted");
            }
        }
    }

    private synchronized Response.Builder save(Save save, Socket socket) {
        String player = save.getPlayer();
        servers.put(save.getServer(), socket);
        if (!save.getServer().equals(leases.get(player))) {
            return Response.newBuilder().setError(save.getServer() + " does not hold the lease of " + player);
        }
        if (save.hasRecord()) records.put(player, save.getRecord());
        if (save.getRelease()) leases.remove(player);
        notifyAll();
        return Response.newBuilder();
    }

    public void close() throws IOException {
        listener.close();
        for (Socket s : sockets) s.close();
    }

    public static void main(String[] args) throws Exception {
        new FenneMexServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("FenneMex " + VERSION + " listening on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }
}
