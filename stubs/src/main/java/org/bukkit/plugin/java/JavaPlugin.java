// Stand-in for Paper's JavaPlugin.
package org.bukkit.plugin.java;

import com.fennemex.stubs.PaperHost;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.*;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    private Map<String, Object> description;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    public void init(Map<String, Object> description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {}

    public void onDisable() {}

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public Logger getLogger() {
        return Logger.getLogger((String) description.get("name"));
    }

    public PaperHost getServer() {
        return Bukkit.getServer();
    }

    public PluginMeta getPluginMeta() {
        return () -> String.valueOf(description.get("version"));
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        // A missing bundled config.yml makes Files.copy throw NullPointerException, where Paper
        // throws IllegalArgumentException.
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config != null) return config;
        // Reads only the file on disk; Paper also adds the jar's config.yml as defaults, which are
        // missing here.
        try (Reader in = new FileReader(new File(dataFolder, "config.yml"))) {
            return config = new FileConfiguration(new Yaml().load(in));
        } catch (IOException e) {
            return config = new FileConfiguration(null);
        }
    }
}
