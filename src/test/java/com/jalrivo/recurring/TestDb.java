/*
 * Runs SQL updates for test setup on the connection from RUtil.getPDC4UDBConnection, in the order
 * given, and closes the connection even when a statement fails; clear empties the five tables the
 * tests seed.
 */
package com.jalrivo.recurring;

import java.sql.Connection;
import java.sql.Statement;

/** Runs statements against the database of parameters.properties, for setting up tests. */
class TestDb {

    static void execute(String... sql) throws Exception {
        Connection conn = RUtil.getPDC4UDBConnection();
        try (Statement statement = conn.createStatement()) {
            for (String s : sql) {
                statement.executeUpdate(s);
            }
        } finally {
            conn.close();
        }
    }

    static void clear() throws Exception {
        execute("DELETE FROM recur_schedules", "DELETE FROM recur_ach", "DELETE FROM recur_creditcard",
                "DELETE FROM 4ucust", "DELETE FROM recur_customer_agreements");
    }
}
