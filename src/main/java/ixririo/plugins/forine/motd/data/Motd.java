/*
 * Holds one named two-line message read from a config section, with an optional countdown rendered
 * into a %timer% placeholder. The constructor parses the section and enforces that default has no
 * timer and weekend has one. startTimer sets a deadline and persists it through the plugin config.
 * isExpired compares the clock against that deadline. getMotd renders the text with the time left
 * at call time.
 */
package ixririo.plugins.forine.motd.data;

import java.util.concurrent.TimeUnit;

import lombok.Data;
import net.md_5.bungee.config.Configuration;

import ixririo.plugins.forine.motd.ForineMOTD;

@Data
public class Motd {

    private String id;

    private String first;
    private String second;
    /**
     * Countdown length in milliseconds after parsing.
     */
    private long countdownTime;

    private boolean hasTimer;

    /**
     * Deadline in epoch milliseconds; 0 when the section has no expires key, which isExpired
     * treats as already past.
     */
    private long expires;

    public Motd(String id, Configuration config) {
        this.id = id;
        // & becomes the section sign used by Minecraft color codes.
        this.first = config.getString("first").replace('&', '§');
        this.second = config.getString("second").replace('&', '§');
        // countdownTime is a number followed by a unit suffix: 'd' for days, 'h' for hours
        String cd = config.getString("countdownTime", null);
        if (cd != null) {
            if (cd.length() < 2) {
                System.err.println("Motd " + id + " has invalid non null cd: " + cd);
            } else {
                // Example: 3d parses 3 and becomes 259200000 ms, and 12h becomes 43200000. Any
                // other suffix leaves the number as raw milliseconds, and a non-numeric prefix
                // throws NumberFormatException.
                long value = Long.parseLong(cd.substring(0, cd.length() - 1));
                switch (cd.charAt(cd.length() - 1)) {
                    case 'd':
                        value = TimeUnit.DAYS.toMillis(value);
                        break;
                    case 'h':
                        value = TimeUnit.HOURS.toMillis(value);
                        break;
                }
                this.countdownTime = value;
                // A timer needs both a parsed countdown and the placeholder in either line; a
                // countdown without %timer% is stored but inactive.
                this.hasTimer = first.contains("%timer%") || second.contains("%timer%");
            }
        }

        // Throwing here aborts the whole reloadMotd, since its map is built before any plugin
        // field is replaced.
        if (hasTimer) {
            if (id.equals("default")) {
                throw new IllegalArgumentException("'default' should not have timer");
            }
        } else {
            if (id.equals("weekend")) {
                throw new IllegalArgumentException("'weekend' should have timer");
            }
        }

        expires = config.getLong("expires", 0);
    }

    public void startTimer() {
        if (hasTimer) {
            // Writing the deadline to motd.<id>.expires and saving lets it survive a reload or
            // restart, because the constructor reads it back.
            expires = System.currentTimeMillis() + countdownTime;
            ForineMOTD.getInstance().getConfig().set("motd." + id + ".expires", expires);
            ForineMOTD.getInstance().saveConfig();
        }
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    /**
     * The two lines are joined with a newline into one description string.
     */
    public String getMotd() {
        String first = this.first;
        String second = this.second;

        if (hasTimer) {
            String time = getRemainingTime();
            first = first.replace("%timer%", time);
            second = second.replace("%timer%", time);
        }

        return first + "\n" + second;
    }

    // Formats the remaining time as dd:hh:mm:ss
    private String getRemainingTime() {
        StringBuilder result = new StringBuilder();

        // Example: 90061000 ms left gives 1 day, 1 hour, 1 minute and 1 second, shown as
        // 01:01:01:01. Any sub-second remainder is dropped, and 100 or more days print three
        // digits.
        long interval = expires - System.currentTimeMillis();
        // A passed deadline shows all zeros rather than negative parts.
        if (interval <= 0) {
            return "00:00:00:00";
        }

        if (interval >= 24 * 60 * 60 * 1000) {
            long days = interval / (24 * 60 * 60 * 1000);
            interval = interval % (24 * 60 * 60 * 1000);
            result.append(days < 10 ? "0" + days : days).append(":");
        } else {
            result.append("00:");
        }

        if (interval >= 60 * 60 * 1000) {
            long hours = interval / (60 * 60 * 1000);
            interval = interval % (60 * 60 * 1000);
            result.append(hours < 10 ? "0" + hours : hours).append(":");
        } else {
            result.append("00:");
        }

        if (interval >= 60 * 1000) {
            long mins = interval / (60 * 1000);
            interval = interval % (60 * 1000);
            result.append(mins < 10 ? "0" + mins : mins).append(":");
        } else {
            result.append("00:");
        }

        if (interval >= 1000) {
            long sec = interval / 1000;
            result.append(sec < 10 ? "0" + sec : sec);
        } else {
            result.append("00");
        }

        return result.toString();
    }

}
