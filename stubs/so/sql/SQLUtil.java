/*
 * Stand-in for so.sql.SQLUtil, the database module that so.util.sql.SQLUtilProxy loads by name.
 * Test class path only. Each method does its plain JDBC work on what it is given.
 */
package so.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SQLUtil {

    public SQLUtil() {
    }

    public int getDataInt(ResultSet rs, int column) throws SQLException {
        return rs.getInt(column);
    }

    public void setDataInt(PreparedStatement ps, int column, int data) throws SQLException {
        ps.setInt(column, data);
    }

    public String getDataString(ResultSet rs, int column) throws SQLException {
        return rs.getString(column);
    }

    public void setDataString(PreparedStatement ps, int column, String data) throws SQLException {
        ps.setString(column, data);
    }

    public boolean getDataBoolean(ResultSet rs, int column) throws SQLException {
        return rs.getBoolean(column);
    }

    public void setDataBoolean(PreparedStatement ps, int column, boolean data) throws SQLException {
        ps.setBoolean(column, data);
    }

    public void setDataGeneric(PreparedStatement ps, int type, int column, Object data) throws SQLException {
        if (data == null) {
            ps.setNull(column, type);
        } else {
            ps.setObject(column, data, type);
        }
    }

    public Object getDataGeneric(ResultSet rs, int type, int column) throws SQLException {
        return rs.getObject(column);
    }

    public void setDataTimestamp(PreparedStatement ps, int column, Timestamp data) throws SQLException {
        ps.setTimestamp(column, data);
    }

    public void setDataLongBytes(PreparedStatement ps, int column, byte[] data) throws SQLException {
        ps.setBytes(column, data);
    }

    public byte[] getDataLongBytes(ResultSet rs, int column) throws SQLException {
        return rs.getBytes(column);
    }

    public String getSchema(Connection conn) throws SQLException {
        return conn.getSchema();
    }
}
