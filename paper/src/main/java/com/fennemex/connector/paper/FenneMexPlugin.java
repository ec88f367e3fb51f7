package com.fennemex.connector.paper;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;
import com.fennemex.connector.api.FenneMex;
import com.fennemex.connector.api.FenneMexException;
import com.fennemex.connector.api.ServerInfo;
import com.fennemex.connector.core.ConnectionSettings;
import com.fennemex.connector.core.FenneMexClient;
import com.fennemex.connector.core.cache.FenneMexService;
import com.fennemex.connector.core.schema.Codecs;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper connector for FenneMex. It installs the service into {@link com.fennemex.connector.api.FenneMex}
 * on enable.
 *
 * <p>Joining players are loaded in the asynchronous pre-login event, which can refuse the player
 * if the load fails. The remaining handlers track the connection and release the load when the
 * player leaves or the login is refused.
 */
public final class FenneMexPlugin extends JavaPlugin implements Listener {

    /** Loads older than this are released if their player is not online. */
    private static final long ABANDONED_LOGIN_MILLIS = TimeUnit.SECONDS.toMillis(60);

    private FenneMexClient client;
    private FenneMexService service;
    /** Handshakes each connecting player still has open; see {@link #onPreLoginResult}. */
    private final Map<UUID, Integer> connections = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        FileConfiguration config = getConfig();

        ConnectionSettings settings;
        try {
            settings = new ConnectionSettings(
                    config.getString("server.host", "127.0.0.1"), config.getInt("server.port", 7420),
                    config.getBoolean("server.tls", false), config.getString("server.token", ""),
                    Duration.ofMillis(config.getLong("server.request-timeout-ms", 5000L)));
        } catch (IllegalArgumentException e) {
            getLogger().severe("Invalid FenneMex settings in config.yml: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // A missing token disables the plugin before any connection is made. Handlers are never
        // registered in that case.
        if (settings.token() == null) {
            getLogger().severe("No access token configured. Create one with "
                    + "'fennemex token create -name <server> -role server' and put it in "
                    + "plugins/FenneMex/config.yml under server.token.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        client = FenneMexClient.connect(settings, "fennemex-paper/" + getPluginMeta().getVersion());
        try {
            // Bounded by the request timeout: startup must never hang on a down server.
            ServerInfo info = client.fetchServerInfo().get(
                    settings.requestTimeout().toMillis() + 1000, TimeUnit.MILLISECONDS);
            getLogger().info("Connected to FenneMex " + info.serverVersion()
                    + " at " + settings.host() + ":" + settings.port());
        } catch (Exception e) {
            // Not fatal: players are refused at pre-login until FenneMex is reachable.
            getLogger().log(Level.SEVERE, "Could not reach FenneMex at "
                    + settings.host() + ":" + settings.port()
                    + " yet. Players cannot join until it is reachable. Cause: " + rootMessage(e));
        }

        Codecs codecs = Codecs.withDefaults();
        // Must run before the service is built, so item, inventory and location fields already
        // have codecs.
        MinecraftCodecs.registerAll(codecs);

        String serverName = config.getString("server-name", "");
        if (serverName == null || serverName.isBlank()) {
            // For example, a server on port 25565 becomes "paper-25565".
            serverName = "paper-" + Bukkit.getPort();
        }
        var platform = new PaperPlatform(this);
        // Paper's idle-time task queue runs saves as soon as the main thread is idle. Otherwise
        // the plain scheduler is kept, which saves at the next tick.
        platform.useIdleQueueIfItWorks();
        service = new FenneMexService(client, codecs, getLogger(), platform,
                new FenneMexService.Settings(serverName,
                        Duration.ofMillis(config.getLong("load-timeout-ms", 5000L)),
                        Duration.ofMillis(config.getLong("lease-wait-ms", 10000L)),
                        Duration.ofMillis(config.getLong("handover-grace-ms", 35000L)),
                        getDataFolder().toPath().resolve("recovery")));
        service.start();
        // Installed only after start, so API users never see a service that is not running.
        FenneMex.install(service);

        // A configured 0 or negative interval becomes 1 tick. The default of 20 ticks is about one
        // second.
        long flushTicks = Math.max(1, config.getLong("save-interval-ticks", 20L));
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(this,
                task -> service.flushTick(), flushTicks, flushTicks);
        // 600 ticks is about 30 seconds, so a load is released within roughly 90 seconds after it
        // was last touched.
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(this,
                task -> cleanUpAbandonedLogins(), 600L, 600L);

        // Registered last, so no handler runs while service is still null.
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        // service is null if onEnable stopped early. The service shuts down before the client is
        // closed, because the final saves still need the client.
        if (service != null) {
            getLogger().info("Saving all player data...");
            service.shutdown(Duration.ofSeconds(10));
            FenneMex.install(null);
            service = null;
        }
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * HIGHEST lets refusals from handlers of lower priority take effect first. The MONITOR handler
     * below sees the final outcome.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            // Already refused: nothing to load.
            return;
        }
        try {
            service.loadPlayer(event.getUniqueId(), event.getName());
        } catch (FenneMexException e) {
            getLogger().warning("Refused login of " + event.getName() + ": " + rootMessage(e));
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    Component.text("Your data could not be loaded right now. Please try again in a moment."));
        }
    }

    /**
     * Counts every handshake allowed to proceed, so its connection close can release the load. A
     * refused handshake releases the load right away, unless the player is online or still has
     * another handshake open.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLoginResult(AsyncPlayerPreLoginEvent event) {
        UUID uuid = event.getUniqueId();
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            // A player can have more than one handshake in flight. Each one is counted, so the
            // load is released only when the last one closes.
            connections.merge(uuid, 1, Integer::sum);
        } else if (Bukkit.getPlayer(uuid) == null && !connections.containsKey(uuid)) {
            service.unloadPlayer(uuid);
        }
    }

    /**
     * Releases one handshake; once none is left and the player is not online, the load is released.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onConnectionClose(PlayerConnectionCloseEvent event) {
        UUID uuid = event.getPlayerUniqueId();
        // A count of 2 becomes 1. A count of 1 removes the entry. left is also null when no
        // handshake was ever counted for this player.
        Integer left = connections.computeIfPresent(uuid, (u, n) -> n > 1 ? n - 1 : null);
        // An online player's load is released by onQuit instead.
        if (left == null && Bukkit.getPlayer(uuid) == null) {
            service.unloadPlayer(uuid);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLogin(PlayerLoginEvent event) {
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            // The login was refused after pre-login had loaded the player.
            service.unloadPlayer(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        service.playerJoined(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        service.unloadPlayer(event.getPlayer().getUniqueId());
    }

    /**
     * Releases loads older than {@link #ABANDONED_LOGIN_MILLIS} for players who are not online —
     * the safety net behind {@link #onConnectionClose}.
     */
    private void cleanUpAbandonedLogins() {
        long now = System.currentTimeMillis();
        service.loadedPlayers().forEach((uuid, loadedAt) -> {
            // loadedAt is compared with System.currentTimeMillis, so it has to be epoch
            // milliseconds.
            if (now - loadedAt > ABANDONED_LOGIN_MILLIS && Bukkit.getPlayer(uuid) == null) {
                service.unloadPlayer(uuid);
            }
        });
    }

    /** The message of the innermost cause. */
    private static String rootMessage(Throwable t) {
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        // May be null when the innermost cause has no message.
        return t.getMessage();
    }
}
