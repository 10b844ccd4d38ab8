/*
 * Stand-in for the BungeeCord proxy, which no registry serves (only its API is): no network, no
 * protocol, no players. It loads the plug-ins in plugins/ through the API's own PluginManager and
 * takes console lines on standard input: "ping" fires a ProxyPingEvent as a client's server-list
 * ping would and prints the description, any other line runs as a console command.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager;
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final TaskScheduler scheduler = new Scheduler();
    private final CommandSender console = new Console();

    public BungeeCord() {
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    public static void main(String[] args) throws Exception {
        BungeeCord proxy = new BungeeCord();
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("ping")) {
                System.out.println(proxy.ping());
            } else if (!line.trim().isEmpty()) {
                proxy.dispatch(proxy.console, line);
            }
        }
        proxy.async.shutdown();
        proxy.async.awaitTermination(1, TimeUnit.MINUTES);
    }

    /**
     * Creates plugins/ if missing, then detects, loads and enables the plug-ins in it.
     */
    public void start() {
        // Unlike the real proxy's start, this only loads and enables plug-ins; it reads no proxy
        // config and binds no listeners.
        getPluginsFolder().mkdirs();
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /**
     * Fires a ProxyPingEvent and returns the description that comes back.
     */
    public String ping() {
        ServerPing response = new ServerPing();
        response.setDescription("");
        // The event has a null connection, unlike the real proxy, which passes the pinging
        // client's connection.
        pluginManager.callEvent(new ProxyPingEvent(null, response, (result, error) -> { }));
        return response.getDescription();
    }

    /**
     * Runs a command line: first word the command's name, the rest its arguments. An exception
     * thrown by the command is logged.
     */
    public void dispatch(CommandSender sender, String line) {
        // Unlike PluginManager.dispatchCommand, this matches the name case-sensitively and skips
        // the command's getPermission check, so each command must check permissions itself.
        String[] split = line.trim().split(" +");
        for (Map.Entry<String, Command> command : pluginManager.getCommands()) {
            if (command.getKey().equals(split[0])) {
                try {
                    command.getValue().execute(sender, Arrays.copyOfRange(split, 1, split.length));
                } catch (RuntimeException ex) {
                    logger.log(Level.WARNING, "Error in dispatching command " + line, ex);
                }
                return;
            }
        }
        sender.sendMessage("Unknown command: " + split[0]);
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not in the stand-in host");
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public Logger getLogger() { return logger; }
    @Override public File getPluginsFolder() { return new File("plugins"); }
    @Override public CommandSender getConsole() { return console; }

    /**
     * From here on, these methods throw UnsupportedOperationException where the real proxy returns
     * values or acts.
     */
    @Override public String getName() { throw unsupported(); }
    @Override public String getVersion() { throw unsupported(); }
    @Override public String getTranslation(String name, Object... args) { throw unsupported(); }
    @Override public Collection<ProxiedPlayer> getPlayers() { throw unsupported(); }
    @Override public ProxiedPlayer getPlayer(String name) { throw unsupported(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported(); }
    @Override public Map<String, ServerInfo> getServers() { throw unsupported(); }
    @Override public ServerInfo getServerInfo(String name) { throw unsupported(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
    @Override public ReconnectHandler getReconnectHandler() { throw unsupported(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
    @Override public void stop() { throw unsupported(); }
    @Override public void stop(String reason) { throw unsupported(); }
    @Override public void registerChannel(String channel) { throw unsupported(); }
    @Override public void unregisterChannel(String channel) { throw unsupported(); }
    @Override public Collection<String> getChannels() { throw unsupported(); }
    @Override public String getGameVersion() { throw unsupported(); }
    @Override public int getProtocolVersion() { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public int getOnlineCount() { throw unsupported(); }
    @Override public void broadcast(String message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent... message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent message) { throw unsupported(); }
    @Override public Collection<String> getDisabledCommands() { throw unsupported(); }
    @Override public ProxyConfig getConfig() { throw unsupported(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw unsupported(); }
    @Override public Title createTitle() { throw unsupported(); }
    @Override public ProxyServer.Unsafe unsafe() { throw unsupported(); }

    private class Scheduler implements TaskScheduler {
        /**
         * This returns null instead of the ScheduledTask the real scheduler returns, so the task
         * cannot be cancelled.
         */
        @Override public ScheduledTask runAsync(Plugin owner, Runnable task) { async.execute(task); return null; }
        @Override public void cancel(int id) { throw unsupported(); }
        @Override public void cancel(ScheduledTask task) { throw unsupported(); }
        @Override public int cancel(Plugin plugin) { throw unsupported(); }
        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { throw unsupported(); }
        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) { throw unsupported(); }
        @Override public TaskScheduler.Unsafe unsafe() { throw unsupported(); }
    }

    /**
     * The console: every permission, and its messages printed.
     */
    private static class Console implements CommandSender {
        @Override public String getName() { return "CONSOLE"; }
        /**
         * This prints to standard output, whereas the real console sender logs through the proxy
         * logger.
         */
        @Override public void sendMessage(String message) { System.out.println(message); }
        @Override public void sendMessages(String... messages) { for (String message : messages) sendMessage(message); }
        @Override public void sendMessage(BaseComponent... message) { sendMessage(BaseComponent.toLegacyText(message)); }
        @Override public void sendMessage(BaseComponent message) { sendMessage(message.toLegacyText()); }
        @Override public Collection<String> getGroups() { return Collections.emptySet(); }
        @Override public void addGroups(String... groups) { throw unsupported(); }
        @Override public void removeGroups(String... groups) { throw unsupported(); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void setPermission(String permission, boolean value) { throw unsupported(); }
        @Override public Collection<String> getPermissions() { return Collections.emptySet(); }
    }
}
