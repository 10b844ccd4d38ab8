/*
 * Stand-in for the maker's SQL plug-in, which no registry serves. It opens a real JDBC connection
 * to the URL in the system property forine.sql.url, by default an H2 file database in the working
 * folder.
 */
package ixririo.plugins.forine.sql.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.md_5.bungee.api.plugin.Plugin;

public class SQLConnectionAPI {

    public static Connection getConnection(Plugin plugin) {
        try {
            return DriverManager.getConnection(System.getProperty("forine.sql.url", "jdbc:h2:./forine"));
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }
}
