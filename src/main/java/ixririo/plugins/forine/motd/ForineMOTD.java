/*
 * Runs a BungeeCord plugin that answers each proxy ping with a two-line message chosen from named
 * entries in config.yml. On enable it hands a SQL connection to WeekendDatabase, loads the
 * entries, and registers the admin command and the ping listener. reloadMotd must run before any
 * ping is served, since the listener reads current without a null check. The selected entry is
 * held in current. setCurrent mirrors weekend activation to the database off the calling thread
 * and restarts the new entry's countdown. The command class and Motd reach this state through the
 * static instance.
 */
package ixririo.plugins.forine.motd;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

import ixririo.plugins.forine.motd.commands.ForineMotdCommand;
import ixririo.plugins.forine.motd.data.Motd;
import ixririo.plugins.forine.motd.db.WeekendDatabase;
import ixririo.plugins.forine.sql.api.SQLConnectionAPI;

public class ForineMOTD extends Plugin {

    public static final String CHANNEL = "ForineMOTD";

    /**
     * Set in onEnable; getInstance returns null before that.
     */
    private static ForineMOTD instance;

    @Getter
    private Configuration config;

    /**
     * Keyed by the section name under motd; replaced as a whole by reloadMotd.
     */
    @Getter
    private final Map<String, Motd> motd = new HashMap<>();
    @Getter
    private Motd current;
    @Getter
    private Motd defaultMotd;
    @Getter
    private Motd weekend;

    public void setCurrent(Motd current) {
        // Compared before assignment, so this tests the outgoing entry: leaving weekend clears the
        // database flag.
        if (this.current == weekend) {
            BungeeCord.getInstance().getScheduler().runAsync(this, () -> WeekendDatabase.setWeekend(false, 0));
        }
        this.current = current;
        // Entering weekend stores the flag with the countdown length; both database writes run
        // asynchronously through the scheduler, so the caller does not wait on them.
        if (this.current == weekend) {
            BungeeCord.getInstance().getScheduler().runAsync(this, () -> WeekendDatabase.setWeekend(true, current.getCountdownTime()));
        }
        // Called even when the new entry is the same as the old one; for a timed entry this resets
        // expires and saves the config.
        current.startTimer();
    }

    @Override
    public void onEnable() {
        instance = this;

        // The connection must be set before any setCurrent call reaches WeekendDatabase.
        WeekendDatabase.setConnection(SQLConnectionAPI.getConnection(this));

        reloadMotd();

        BungeeCord.getInstance().getPluginManager().registerCommand(this, new ForineMotdCommand());

        BungeeCord.getInstance().getPluginManager().registerListener(this, new PingListener());
    }

    /**
     * synchronized serializes concurrent reloads.
     */
    public synchronized void reloadMotd() {
        loadConfig();

        // Entries are built into a local map and the three lookups below are checked first, so a
        // missing entry throws before the plugin's motd map and fields change; this.config is
        // already replaced by loadConfig at that point.
        Map<String, Motd> map = new HashMap<>();
        Configuration motd = this.config.getSection("motd");
        for (String key : motd.getKeys()) {
            map.put(key, new Motd(key, motd.getSection(key)));
        }

        // The starting entry comes from the config key current. Unlike setCurrent, no timer is
        // started here, so a timed entry keeps the expires value read from its section.
        Motd current = map.get(this.config.getString("current"));
        if (current == null) {
            throw new IllegalStateException("No " + this.config.getString("current") + " motd in config");
        }

        Motd weekend = map.get("weekend");
        if (weekend == null) {
            throw new IllegalStateException("No weekend motd in config");
        }

        Motd defaultMotd = map.get("default");
        if (defaultMotd == null) {
            throw new IllegalStateException("No default motd in config");
        }

        this.motd.clear();
        this.motd.putAll(map);
        this.current = current;
        this.defaultMotd = defaultMotd;
        this.weekend = weekend;
    }

    private void loadConfig() {
        // mkdir creates only the final folder, not missing parents.
        if (!getDataFolder().exists() && !getDataFolder().mkdir()) {
            throw new RuntimeException("Can't create data folder!");
        }

        File file = new File(getDataFolder(), "config.yml");
        ConfigurationProvider provider = ConfigurationProvider.getProvider(YamlConfiguration.class);

        // An existing file is used as is; otherwise the bundled config.yml is copied out, and a
        // failure to save that copy is only printed, leaving the in-memory config in use.
        if (file.exists()) {
            try {
                this.config = provider.load(file);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            this.config = provider.load(this.getResourceAsStream("config.yml"));
            try {
                provider.save(this.config, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the in-memory config, including expires values set by Motd.startTimer; IO errors are
     * printed, not thrown.
     */
    public void saveConfig() {
        File file = new File(getDataFolder(), "config.yml");
        ConfigurationProvider provider = ConfigurationProvider.getProvider(YamlConfiguration.class);
        try {
            provider.save(this.config, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public class RedisListener implements Listener {
        @EventHandler
        public void onProxyPing(ProxyPingEvent e) {
            Motd current = ForineMOTD.this.current;
            if (current.isHasTimer() && current.isExpired()) {
                setCurrent(defaultMotd);
                current = defaultMotd;
            }
            e.getResponse().setDescription(current.getMotd());
        }
    }

    /**
     * Registered in onEnable. The fallback to default goes through setCurrent, so leaving weekend
     * this way also clears the database flag.
     */
    public class PingListener implements Listener {
        @EventHandler
        public void onProxyPing(ProxyPingEvent e) {
            Motd current = ForineMOTD.this.current;
            // Expiry is only checked when a ping arrives, and an expired timed motd falls back to
            // default, which already answers this ping.
            if (current.isHasTimer() && current.isExpired()) {
                setCurrent(defaultMotd);
                current = defaultMotd;
            }
            e.getResponse().setDescription(current.getMotd());
        }
    }

    public static ForineMOTD getInstance() {
        return instance;
    }
}
