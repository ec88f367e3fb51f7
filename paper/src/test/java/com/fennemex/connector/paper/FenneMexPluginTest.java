/*
 * Boots the plugin in an in-process Paper host against an in-memory FenneMex server on a free
 * loopback port and checks startup, refused logins, saving, handover, recovery and shutdown. Each
 * test gets a new server and temporary folder; start writes config.yml with that server's port and
 * token and boots a host whose plugin comes from the test class loader. Messages of the FenneMex
 * logger are collected in LOG.
 */
package com.fennemex.connector.paper;

import static org.junit.jupiter.api.Assertions.*;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;
import com.fennemex.connector.api.*;
import com.fennemex.connector.core.*;
import com.fennemex.connector.core.schema.Codecs;
import com.fennemex.proto.v1.Value;
import com.fennemex.stubs.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

public class FenneMexPluginTest {

    static final Logger PLUGIN_LOG = Logger.getLogger("FenneMex");
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    static final UUID ALICE = PaperHost.offlineUuid("Alice");
    /**
     * NO_FLUSH sets save-interval-ticks to 100000, 5,000,000 ms at 50 ms a tick, so those tests
     * rely on final and handover saves.
     */
    static final String A = ALICE.toString(), NO_FLUSH = "save-interval-ticks: 100000\n";

    static {
        PLUGIN_LOG.addHandler(new StreamHandler() {
            public void publish(LogRecord r) {
                LOG.add(r.getMessage());
            }
        });
    }

    @TempDir
    Path dir;
    FenneMexServer fennemex;
    PaperHost host;

    @BeforeEach
    void startFenneMex() throws Exception {
        fennemex = new FenneMexServer(0, "secret");
    }

    @AfterEach
    void stop() throws Exception {
        if (host != null) host.stop();
        fennemex.close();
    }

    void start(String config) throws Exception {
        if (host != null) host.stop();
        Path folder = Files.createDirectories(dir.resolve("plugins/FenneMex"));
        // Null writes no config.yml; extra lines are appended under server, and in the enable test
        // the later port: 0 is what the plugin reads.
        if (config != null) Files.writeString(folder.resolve("config.yml"), "server:\n  port: " + fennemex.getPort() + "\n  token: secret\n" + config);
        host = new PaperHost(dir.toFile(), 25565, getClass().getClassLoader());
    }

    void startWithCoins(String config) throws Exception {
        start(config);
        host.join("Alice");
        FenneMex.get().set(ALICE, "coins", Long.class, 7L);
    }

    /**
     * Polls up to 100 times 50 ms, about 5 s, then asserts once more.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    long savedCoins() {
        return fennemex.record(A).getFieldsOrThrow("coins").getValue().getIntValue();
    }

    @Test
    void enableNeedsValidSettingsAndAToken() throws Exception {
        LOG.clear();
        // Three boots log in turn: no config.yml, an invalid port, then a valid config, which fill
        // LOG slots 0, 1 and 2.
        start(null);
        start("  port: 0\n");
        assertThrows(IllegalStateException.class, FenneMex::get);
        start("");
        assertTrue(LOG.get(0).startsWith("No access token configured."));
        assertEquals("Invalid FenneMex settings in config.yml: server.port 0 is not 1 to 65535", LOG.get(1));
        assertEquals("Connected to FenneMex " + FenneMexServer.VERSION + " at 127.0.0.1:" + fennemex.getPort(), LOG.get(2));
    }

    @Test
    void loginIsRefusedWhileFenneMexIsDown() throws Exception {
        // Closed before boot; getPort still reports the bound port, so the same port is reused
        // below.
        fennemex.close();
        start("");
        host.join("Alice");
        assertNull(Bukkit.getPlayer(ALICE));
        fennemex = new FenneMexServer(fennemex.getPort(), "secret");
        host.join("Alice");
        // The next join reconnects and takes the lease as paper-25565, a name carrying the host's
        // port.
        assertEquals("paper-25565", fennemex.holder(A));
    }

    @Test
    @SuppressWarnings("unchecked")
    void fieldsOfEveryTypeComeBackAfterRejoining() throws Exception {
        startWithCoins("");
        ItemStack[] inventory = {new ItemStack(Material.STONE, 64), null};
        // 1L << 40 needs all 64 bits of the Long codec, and the inventory keeps a null slot.
        Map<String, Object> values = Map.of("s", "text", "i", 7, "l", 1L << 40, "d", 2.5, "b", true,
                "item", inventory[0], "loc", new Location(Bukkit.getWorld("world"), 1, 2, 3, 90, 10));
        PlayerStore store = FenneMex.get();
        // Each value is stored under its runtime class, e.g. 7 as Integer.
        values.forEach((k, v) -> store.set(ALICE, k, (Class<Object>) v.getClass(), v));
        store.set(ALICE, "inventory", ItemStack[].class, inventory);
        // Quitting drops the fields from memory, so the rejoin reads them back from FenneMex.
        host.quit("Alice");
        host.join("Alice");
        values.forEach((k, v) -> assertEquals(v, store.get(ALICE, k, v.getClass())));
        assertArrayEquals(inventory, store.get(ALICE, "inventory", ItemStack[].class));
        assertThrows(IllegalArgumentException.class, () -> store.get(ALICE, "s", Integer.class));
    }

    @Test
    void changedFieldsAreSavedWhileOnline() throws Exception {
        startWithCoins("");
        waitFor(() -> fennemex.record(A) != null);
        assertEquals(7L, savedCoins());
    }

    @Test
    void quitAndClosedHandshakeSaveAndRelease() throws Exception {
        startWithCoins("");
        host.quit("Alice");
        waitFor(() -> fennemex.holder(A) == null);
        assertEquals(7L, savedCoins());
        // Pre-login alone takes the lease, and a closed connection without a join must release it.
        host.callEvent(new AsyncPlayerPreLoginEvent("Alice", ALICE));
        assertNotNull(fennemex.holder(A));
        host.callEvent(new PlayerConnectionCloseEvent(ALICE));
        waitFor(() -> fennemex.holder(A) == null);
    }

    @Test
    void serverSwitchHandsOverUnsavedFieldsAndDisconnectsLater() throws Exception {
        startWithCoins(NO_FLUSH + "handover-grace-ms: 200\n");
        // A second client named b plays another server taking Alice over.
        var other = FenneMexClient.connect(new ConnectionSettings("127.0.0.1", fennemex.getPort(), false, "secret", Duration.ofSeconds(5)), "b");
        // The load waits for the host's handover, whose final save carries coins 7 despite
        // NO_FLUSH.
        assertEquals(7L, other.load(ALICE, "b", Duration.ofSeconds(5)).get().getFieldsOrThrow("coins").getValue().getIntValue());
        waitFor(() -> Bukkit.getPlayer(ALICE) == null);
    }

    @Test
    void failedFinalSaveIsRecoveredAtTheNextStart() throws Exception {
        startWithCoins(NO_FLUSH);
        // FenneMex is down at quit, so the final save fails and goes to the recovery file.
        fennemex.close();
        host.quit("Alice");
        Path file = dir.resolve("plugins/FenneMex/recovery/" + A + ".bin");
        waitFor(() -> Files.exists(file));
        fennemex = new FenneMexServer(fennemex.getPort(), "secret");
        // The new host replays the file in the background at start, deleting it once saved.
        start("");
        waitFor(() -> !Files.exists(file));
        assertEquals(7L, savedCoins());
    }

    @Test
    void disableSavesEveryone() throws Exception {
        startWithCoins(NO_FLUSH);
        host.stop();
        // No waitFor: stopping the host returns only after the final save reached FenneMex.
        assertEquals(7L, savedCoins());
        assertThrows(IllegalStateException.class, FenneMex::get);
    }

    @Test
    void idleQueueIsUsedOnlyWhenItRunsTasksOnTheMainThreadAndCodecsCheckKinds() throws Exception {
        assertEquals("this server has no CraftServer#getServer", IdleQueue.find(new Object(), false).reason());
        assertEquals("CraftServer#getServer is not a task queue here", IdleQueue.find(new FenneMexPlugin(), false).reason());
        assertEquals("Folia has no idle-time task queue", IdleQueue.find(new Object(), true).reason());
        Executor direct = Runnable::run, rejecting = task -> {
            throw new RejectedExecutionException();
        };
        Duration timeout = Duration.ofMillis(200);
        // check reports true when the executor runs the task and the condition holds; an executor
        // that never runs it gives false after the 200 ms timeout.
        assertTrue(IdleQueue.check(direct, () -> true, timeout).get());
        assertFalse(IdleQueue.check(direct, () -> false, timeout).get());
        assertFalse(IdleQueue.check(task -> {}, () -> true, timeout).get());
        List<Runnable> fallback = new ArrayList<>();
        Runnable task = () -> {};
        IdleQueue.execute(rejecting, task, () -> true, fallback::add);
        assertEquals(List.of(task), fallback);
        Codecs codecs = Codecs.withDefaults();
        MinecraftCodecs.registerAll(codecs);
        for (Class<?> type : List.of(Long.class, ItemStack.class, ItemStack[].class, Location.class)) {
            // The default Value has no kind, so every codec, Minecraft ones included, rejects it.
            assertThrows(IllegalArgumentException.class, () -> codecs.get(type).decode(Value.getDefaultInstance()));
        }
    }
}
