package ixririo.plugins.forine.motd.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps the weekend state in one row of the weekend table: whether it is active and its countdown
 * length in milliseconds.
 */
public class WeekendDatabase {

    private static Connection connection;

    public static void setConnection(Connection connection) {
        WeekendDatabase.connection = connection;
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS weekend (active BOOLEAN NOT NULL, countdown BIGINT NOT NULL)");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the async scheduler, so a failure is only printed.
     */
    public static synchronized void setWeekend(boolean active, long countdown) {
        try (Statement delete = connection.createStatement();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO weekend (active, countdown) VALUES (?, ?)")) {
            delete.executeUpdate("DELETE FROM weekend");
            insert.setBoolean(1, active);
            insert.setLong(2, countdown);
            insert.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
