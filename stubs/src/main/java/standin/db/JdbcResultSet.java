/*
 * Part of the stand-in database driver (package standin.db): the rows of one execution. The
 * java.sql object handed out is a proxy (JdbcProxy) implementing oracle.jdbc.OracleResultSet
 * over this object.
 */
package standin.db;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.ORADataFactory;

/**
 * Only the methods defined here are served, and they read columns by index only: a getter by
 * column label, getMetaData or another JDBC method raises SQLFeatureNotSupportedException through
 * JdbcProxy, whereas a real JDBC driver supports them.
 */
final class JdbcResultSet
{
  private final JdbcStatement statement;
  private final List<Object[]> rows;
  private int row = -1;
  private boolean closed, was_null;

  /** rows null means none (a PL/SQL block). */
  JdbcResultSet(JdbcStatement statement, List<Object[]> rows)
  {
    this.statement = statement;
    this.rows = rows == null ? Collections.<Object[]>emptyList() : rows;
  }

  private void checkOpen() throws SQLException
  {
    if (closed)
      throw new SQLException("Closed Resultset", "99999", 17010);
  }

  private Object value(int column) throws SQLException
  {
    checkOpen();
    if (row < 0 || row >= rows.size())
      throw new SQLException("Exhausted Resultset or no current row", "99999", 17011);
    Object[] r = rows.get(row);
    if (column < 1 || column > r.length)
      throw new SQLException("Invalid column index " + column, "99999", 17003);
    Object v = r[column - 1];
    was_null = v == null;
    return v;
  }

  public boolean next() throws SQLException
  {
    checkOpen();
    if (row < rows.size())
      row++;
    return row < rows.size();
  }

  public void close()
  {
    closed = true;
  }

  public boolean isClosed()
  {
    return closed;
  }

  public boolean wasNull() throws SQLException
  {
    checkOpen();
    return was_null;
  }

  public Statement getStatement()
  {
    return statement.proxy;
  }

  public Object getObject(int column) throws SQLException
  {
    return value(column);
  }

  public String getString(int column) throws SQLException
  {
    return JdbcValues.asString(value(column));
  }

  public int getInt(int column) throws SQLException
  {
    // A value outside the int range wraps in this stub, e.g. 2147483648 reads as -2147483648,
    // whereas the Oracle driver raises a numeric overflow error.
    return (int) JdbcValues.asLong(value(column));
  }

  public long getLong(int column) throws SQLException
  {
    return JdbcValues.asLong(value(column));
  }

  public byte[] getBytes(int column) throws SQLException
  {
    return JdbcValues.asBytes(value(column));
  }

  public Timestamp getTimestamp(int column) throws SQLException
  {
    return JdbcValues.asTimestamp(value(column));
  }

  public CLOB getCLOB(int column) throws SQLException
  {
    Object v = value(column);
    if (v == null || v instanceof CLOB)
      return (CLOB) v;
    throw JdbcValues.invalidType(v, "CLOB");
  }

  public BLOB getBLOB(int column) throws SQLException
  {
    Object v = value(column);
    if (v == null || v instanceof BLOB)
      return (BLOB) v;
    throw JdbcValues.invalidType(v, "BLOB");
  }

  public Object getORAData(int column, ORADataFactory factory) throws SQLException
  {
    return JdbcValues.asORAData(value(column), factory);
  }
}
