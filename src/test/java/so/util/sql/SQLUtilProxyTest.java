/*
 * Round-trips one row through the typed setter and getter wrappers on an in-memory H2 database,
 * then checks the schema lookup. The row covers ints, strings, booleans, timestamps, byte arrays
 * and the generic Types-based path. The named in-memory database lasts only while this connection
 * is open.
 */
package so.util.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

/** Through the so.sql.SQLUtil stand-in in stubs/, on an in-memory database. */
public class SQLUtilProxyTest {

    @Test
    public void rowRoundTrips() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:proxy")) {
            // Column order matches the parameter and column indices 1 to 6 used below.
            conn.createStatement().execute("CREATE TABLE t (i INT, s VARCHAR(20), b BOOLEAN, ts TIMESTAMP, data VARBINARY(10), g INT)");
            Timestamp ts = Timestamp.valueOf("2024-02-29 12:30:00");
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?, ?)")) {
                SQLUtilProxy.setDataInt(ps, 1, 7);
                SQLUtilProxy.setDataString(ps, 2, "seven");
                SQLUtilProxy.setDataBoolean(ps, 3, true);
                SQLUtilProxy.setDataTimestamp(ps, 4, ts);
                SQLUtilProxy.setDataLongBytes(ps, 5, new byte[] {1, 2});
                // The generic setter takes the java.sql.Types code before the index, unlike the
                // typed setters.
                SQLUtilProxy.setDataGeneric(ps, Types.INTEGER, 6, 42);
                ps.executeUpdate();
            }
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM t")) {
                assertTrue(rs.next());
                assertEquals(7, SQLUtilProxy.getDataInt(rs, 1));
                assertEquals("seven", SQLUtilProxy.getDataString(rs, 2));
                assertTrue(SQLUtilProxy.getDataBoolean(rs, 3));
                // The timestamp is read back through the generic path with TIMESTAMP and must
                // equal the value that was set.
                assertEquals(ts, SQLUtilProxy.getDataGeneric(rs, Types.TIMESTAMP, 4));
                assertArrayEquals(new byte[] {1, 2}, SQLUtilProxy.getDataLongBytes(rs, 5));
                assertEquals(42, SQLUtilProxy.getDataGeneric(rs, Types.INTEGER, 6));
                try {
                    // An index beyond the six columns must surface as SQLException.
                    SQLUtilProxy.getDataInt(rs, 99);
                    fail();
                } catch (SQLException expected) {
                }
            }
            // H2's default schema is PUBLIC.
            assertEquals("PUBLIC", SQLUtilProxy.getSchema(conn));
        }
    }
}
