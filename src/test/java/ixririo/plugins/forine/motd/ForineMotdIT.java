/*
 * Integration tests that copy the packaged plug-in jar, named by the forine.jar property, into
 * plugins/, point its database at a named in-memory H2 database, and start the proxy once for
 * every test. They drive the plug-in only by dispatching commands, calling ping, rewriting
 * config.yml and querying the weekend table directly. The proxy, the database connection and the
 * config file are shared static state that persists across tests, so tests that depend on the
 * current motd first rewrite and reload config.yml through load. Replies are captured from a
 * Mockito mock sender, and awaitRow polls the table because the plug-in writes weekend rows
 * asynchronously.
 */
package ixririo.plugins.forine.motd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * Runs the packaged plug-in in the stand-in host, and reaches it only through commands, pings,
 * config.yml and the database.
 */
class ForineMotdIT {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open, so
     * the test's connection and the plug-in's connection see the same tables within this JVM.
     */
    private static final String DB = "jdbc:h2:mem:forine;DB_CLOSE_DELAY=-1";
    /**
     * This path is relative to the working directory, which is also the parent of the proxy's
     * plugins folder.
     */
    private static final Path CONFIG = Paths.get("plugins/ForineMOTD/config.yml");
    /**
     * An untimed motd entry, indented to sit under the motd: key, with an & colour code that the
     * ping test expects to come back converted to §.
     */
    private static final String DEFAULT = "  default:\n    first: '&aHello'\n    second: World\n";

    private static BungeeCord proxy;
    private static Connection db;
    /**
     * Captured right after enabling, before any test overwrites the file.
     */
    private static String firstConfig;

    @BeforeAll
    static void startHost() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // Deleting the file first makes the plug-in write its bundled config on enable, which the
        // first test checks.
        Files.deleteIfExists(CONFIG);
        Files.copy(Paths.get(System.getProperty("forine.jar")), Paths.get("plugins/ForineMOTD.jar"), StandardCopyOption.REPLACE_EXISTING);
        // This must be set before start, because the plug-in opens its connection while it is
        // being enabled.
        System.setProperty("forine.sql.url", DB);
        db = DriverManager.getConnection(DB);
        proxy = new BungeeCord();
        proxy.start();
        firstConfig = new String(Files.readAllBytes(CONFIG), StandardCharsets.UTF_8);
    }

    /**
     * Builds a timed entry; expires is an epoch time in milliseconds, and %timer% is the
     * placeholder for the countdown.
     */
    private static String weekend(String countdownTime, long expires) {
        return "  weekend:\n    first: '&dWeekend'\n    second: 'Ends in %timer%'\n    countdownTime: " + countdownTime + "\n    expires: " + expires + "\n";
    }

    /** Writes config.yml and reloads it; returns the reply, empty when the reload was refused. */
    private static String load(String current, String... motds) throws Exception {
        // The motd entries are joined with no separator because each one already ends with a
        // newline.
        Files.write(CONFIG, ("current: " + current + "\nmotd:\n" + String.join("", motds)).getBytes(StandardCharsets.UTF_8));
        return run("forine-motd reload", true);
    }

    /** Runs a console line as a sender with or without forine.admin; returns its messages. */
    private static String run(String line, boolean admin) {
        CommandSender sender = mock(CommandSender.class);
        when(sender.hasPermission("forine.admin")).thenReturn(admin);
        proxy.dispatch(sender, line);
        ArgumentCaptor<String> messages = ArgumentCaptor.forClass(String.class);
        // atLeast(0) lets verify pass when nothing was sent, and the captor then holds every
        // message, giving an empty string when there were none.
        verify(sender, atLeast(0)).sendMessage(messages.capture());
        return String.join("\n", messages.getAllValues());
    }

    /** Waits up to five seconds for the async weekend write, then returns the table's rows. */
    private static String awaitRow(String expected) throws Exception {
        String rows = "";
        // Tries at most 100 times at 50 ms intervals, about five seconds. It returns the last read
        // even on a mismatch, so the assertion shows the actual rows. Rows are concatenated with
        // no separator, so a second row, as in "true 1false 0", can never equal a one-row
        // expectation.
        for (int i = 0; i < 100 && !rows.equals(expected); i++) {
            Thread.sleep(50);
            rows = "";
            try (ResultSet result = db.createStatement().executeQuery("SELECT active, countdown FROM weekend")) {
                while (result.next()) {
                    rows += result.getBoolean(1) + " " + result.getLong(2);
                }
            }
        }
        return rows;
    }

    @Test
    void enablingWritesTheBundledConfigAndRegistersTheCommand() {
        assertTrue(firstConfig.startsWith("current: default\n") && firstConfig.contains("countdownTime: 2d"), firstConfig);
        assertTrue(proxy.getPluginManager().getCommands().stream().anyMatch(command -> command.getKey().equals("forine-motd")));
    }

    @Test
    void pingAnswersTheCurrentMotdWithColoursAndTimer() throws Exception {
        // 90_061_900 ms is 1d 1h 1m 1s (90_061_000) plus 900 ms of slack, so the seconds still
        // read 01 if the ping happens within 900 ms.
        load("weekend", DEFAULT, weekend("2d", System.currentTimeMillis() + 90_061_900));
        String motd = proxy.ping();
        assertTrue(motd.contains("§dWeekend\n") && motd.endsWith("Ends in 01:01:01:01") && !motd.contains("&"), motd);
    }

    @Test
    void anExpiredTimedMotdFallsBackToDefaultAndClearsTheWeekendRow() throws Exception {
        // Emptying the table first means awaitRow can only match the write that this expiry
        // triggers.
        db.createStatement().executeUpdate("DELETE FROM weekend");
        load("weekend", DEFAULT, weekend("2d", System.currentTimeMillis() - 1));
        assertTrue(proxy.ping().contains("§aHello"));
        assertEquals("false 0", awaitRow("false 0"));
    }

    @Test
    void reloadPicksUpTheEditedConfigAndKeepsThePreviousSetWhenDefaultIsMissing() throws Exception {
        String extra = "  extra:\n    first: Extra\n    second: Two\n";
        // The reply counts the three entries: default, weekend and extra.
        assertEquals("§aPlugin config reloaded, 3 motd loaded", load("extra", DEFAULT, weekend("2d", 0), extra));
        // Without a default entry the reload is refused and gives no reply. The ping and the set
        // listing below then show that the previous set, including extra and default, is still in
        // use.
        assertEquals("", load("weekend", weekend("2d", 0), extra));
        assertTrue(proxy.ping().contains("Extra"));
        assertTrue(run("forine-motd set", true).contains("default"));
    }

    @Test
    void setSwitchesAndSavesTheTimedExpiry() throws Exception {
        load("default", DEFAULT, weekend("2d", 0));
        assertEquals("§cДоступные motd: [default, weekend]", run("forine-motd set", true));
        // An unknown name gives the same list as a missing argument.
        assertEquals("§cДоступные motd: [default, weekend]", run("forine-motd set nosuch", true));
        assertEquals("§eУже установлено motd default", run("forine-motd set default", true));
        long before = System.currentTimeMillis();
        assertEquals("§aMotd weekend установлено", run("forine-motd set weekend", true));
        assertTrue(proxy.ping().contains("§dWeekend"));
        Matcher expires = Pattern.compile("expires: (\\d+)").matcher(new String(Files.readAllBytes(CONFIG), StandardCharsets.UTF_8));
        // 2d is 172_800_000 ms, so the saved expiry must be at least the time before the switch
        // plus that amount.
        assertTrue(expires.find() && Long.parseLong(expires.group(1)) >= before + 172_800_000L);
    }

    @Test
    void weekendSwitchesAndWritesTheRow() throws Exception {
        load("default", DEFAULT, weekend("2d", 0));
        assertEquals("§eWeekend режим уже отключен", run("forine-motd weekend off", true));
        assertEquals("§aРежим weekend активирован", run("forine-motd weekend", true));
        // The 2d countdown is stored as 172800000 ms.
        assertEquals("true 172800000", awaitRow("true 172800000"));
        assertEquals("§eWeekend режим уже активен", run("forine-motd weekend on", true));
        assertEquals("§aРежим weekend выключен, установлено motd 'default'", run("forine-motd weekend off", true));
        assertEquals("false 0", awaitRow("false 0"));
    }

    @Test
    void withoutForineAdminNothingRunsAndWithoutArgumentsTheUsage() {
        assertEquals("§cНет прав", run("forine-motd weekend", false));
        assertEquals("/forine-motd <set <motd>/weekend>", run("forine-motd", true));
    }

    @Test
    void countdownTimeIsDaysHoursOrMilliseconds() throws Exception {
        // The test expects days and hours to be converted, while 90s is stored as the bare number
        // 90.
        String[][] cases = {{"3d", "259200000"}, {"12h", "43200000"}, {"90s", "90"}};
        for (String[] c : cases) {
            load("default", DEFAULT, weekend(c[0], 0));
            run("forine-motd weekend on", true);
            assertEquals("true " + c[1], awaitRow("true " + c[1]));
        }
    }

    @Test
    void configWithATooShortCountdownATimedDefaultOrAnUntimedWeekendIsRefused() throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard error is captured to check the refusal message and is restored in the finally
        // block even if the assertion fails.
        System.setErr(new PrintStream(printed, true));
        try {
            assertEquals("", load("default", DEFAULT, weekend("'5'", 0)));
        } finally {
            System.setErr(stderr);
        }
        assertEquals("Motd weekend has invalid non null cd: 5", printed.toString().trim());
        // A default entry that uses %timer% and sets countdownTime is refused.
        assertEquals("", load("default", DEFAULT.replace("World", "'%timer%'") + "    countdownTime: 1h\n", weekend("2d", 0)));
        // A weekend entry that keeps countdownTime but drops %timer% is refused.
        assertEquals("", load("default", DEFAULT, weekend("2d", 0).replace("%timer%", "soon")));
    }

    @Test
    void timerIsDaysHoursMinutesSeconds() throws Exception {
        // 36_005_900 ms is 10h 5s plus 900 ms of slack, which the timer shows as 00:10:00:05.
        load("weekend", DEFAULT, weekend("2d", System.currentTimeMillis() + 36_005_900));
        assertTrue(proxy.ping().endsWith("Ends in 00:10:00:05"));
    }
}
