/*
 * Part of the stand-in database driver (package standin.db): one statement of a connection -
 * plain, prepared and callable alike. It is the Call of each of its executions: the queue
 * engine serves the statements QueueEngine.handles() claims, DriverAdmin the driver's own ones,
 * and anything else is refused. The java.sql object handed out is a proxy (JdbcProxy)
 * implementing oracle.jdbc.OracleCallableStatement over this object.
 */
package standin.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

final class JdbcStatement implements Call
{
  final JdbcConnection conn;
  final OracleCallableStatement proxy;
  private final String prepared_sql;
  private final Object run_lock = new Object();
  private final Map<Integer, Object> ins = new HashMap<Integer, Object>();
  private final Map<Integer, Object> outs = new HashMap<Integer, Object>();
  private volatile String current_sql;
  private volatile boolean executing, cancelled, closed;
  private List<Object[]> rows;
  private ResultSet result;
  private int query_timeout;
  private boolean was_null;

  /** sql is null for a plain Statement. */
  JdbcStatement(JdbcConnection conn, String sql)
  {
    this.conn = conn;
    this.prepared_sql = sql;
    this.proxy = JdbcProxy.wrap(this, OracleCallableStatement.class);
  }

  public String toString()
  {
    return "stand-in statement: " + (prepared_sql == null ? current_sql : prepared_sql);
  }

  // ---- Call --------------------------------------------------------------------------------

  public String sql()
  {
    return current_sql;
  }

  public Object in(int index)
  {
    return ins.get(index);
  }


  public void out(int index, Object value)
  {
    outs.put(index, value);
  }

  public void rows(List<Object[]> rows)
  {
    this.rows = rows;
  }

  public ServerSession session()
  {
    return conn.session;
  }

  public boolean cancelled()
  {
    return cancelled;
  }

  // ---- execution ---------------------------------------------------------------------------

  private void checkOpen() throws SQLException
  {
    if (closed)
      throw new SQLException("Closed Statement", "99999", 17009);
    conn.checkOpen();
  }

  private static int index(int i) throws SQLException
  {
    if (i < 1)
      throw new SQLException("Invalid column index " + i, "99999", 17003);
    return i;
  }

  /** Runs one execution; afterwards result holds the rows (none for a PL/SQL block). */
  private void run(String sql) throws SQLException
  {
    checkOpen();
    if (sql == null)
      throw new SQLException("SQL string is null", "42000", 17104);
    synchronized (run_lock)
    {
      current_sql = sql;
      outs.clear();
      rows = null;
      result = null;
      cancelled = false;
      executing = true;
      try
      {
        if (QueueEngine.handles(sql))
          QueueEngine.execute(this);
        else
          DriverAdmin.execute(this);
        if (conn.autoCommit())
          conn.session.commit();
      }
      catch (SQLException e)
      {
        if (conn.autoCommit())
          conn.session.rollback();
        throw e;
      }
      finally
      {
        executing = false;
      }
      result = JdbcProxy.wrap(new JdbcResultSet(this, rows), OracleResultSet.class);
    }
  }

  public boolean execute() throws SQLException
  {
    run(prepared_sql);
    return rows != null;
  }

  public ResultSet executeQuery() throws SQLException
  {
    run(prepared_sql);
    return result;
  }

  public int executeUpdate() throws SQLException
  {
    run(prepared_sql);
    // Returns 0 whatever the execution did, where JDBC returns the number of rows a DML statement
    // changed.
    return 0;
  }

  /**
   * The forms taking SQL text also run on a prepared or callable statement, replacing its prepared
   * text for that one execution, whereas JDBC requires a SQLException there.
   */
  public boolean execute(String sql) throws SQLException
  {
    run(sql);
    return rows != null;
  }

  public ResultSet executeQuery(String sql) throws SQLException
  {
    run(sql);
    return result;
  }

  public int executeUpdate(String sql) throws SQLException
  {
    run(sql);
    return 0;
  }

  public ResultSet getResultSet() throws SQLException
  {
    checkOpen();
    return rows == null ? null : result;
  }

  /** Marks the running execution cancelled and wakes whatever waits on the database. */
  public void cancel() throws SQLException
  {
    if (executing)
    {
      cancelled = true;
      Object lock = conn.session.database().lock;
      synchronized (lock)
      {
        lock.notifyAll();
      }
    }
  }

  public void close() throws SQLException
  {
    // The current result set stays open here, unlike JDBC, where closing a statement also closes
    // its current ResultSet.
    closed = true;
    ins.clear();
  }

  public boolean isClosed()
  {
    return closed;
  }

  public Connection getConnection() throws SQLException
  {
    checkOpen();
    return conn.proxy;
  }

  public void setQueryTimeout(int seconds) throws SQLException
  {
    checkOpen();
    // The timeout is only stored and returned, since run never reads it, so no execution is ever
    // cut off, unlike JDBC, where the driver cancels a statement after that many seconds.
    query_timeout = seconds;
  }

  public int getQueryTimeout() throws SQLException
  {
    checkOpen();
    return query_timeout;
  }

  // ---- binding -----------------------------------------------------------------------------

  private void bind(int i, Object x, Integer sqlType) throws SQLException
  {
    checkOpen();
    ins.put(index(i), JdbcValues.bind(x, sqlType, conn.proxy));
  }

  public void clearParameters() throws SQLException
  {
    checkOpen();
    ins.clear();
  }

  public void setString(int i, String x) throws SQLException
  {
    bind(i, x, null);
  }

  public void setInt(int i, int x) throws SQLException
  {
    bind(i, x, null);
  }

  public void setLong(int i, long x) throws SQLException
  {
    bind(i, x, null);
  }

  public void setBytes(int i, byte[] x) throws SQLException
  {
    bind(i, x, null);
  }

  public void setObject(int i, Object x) throws SQLException
  {
    bind(i, x, null);
  }

  public void setObject(int i, Object x, int sqlType) throws SQLException
  {
    bind(i, x, sqlType);
  }

  public void setNull(int i, int sqlType) throws SQLException
  {
    // The SQL type is ignored, and the parameter is bound as a plain null.
    bind(i, null, null);
  }

  public void setNull(int i, int sqlType, String typeName) throws SQLException
  {
    bind(i, null, null);
  }

  public void setORAData(int i, ORAData x) throws SQLException
  {
    bind(i, x, null);
  }

  public void setCustomDatum(int i, CustomDatum x) throws SQLException
  {
    bind(i, x, null);
  }

  public void registerOutParameter(int i, int sqlType) throws SQLException
  {
    checkOpen();
    // Only the index is checked. The SQL type and type name are not recorded, so out values come
    // back in whatever form the engine stored, whereas the Oracle driver converts them to the
    // registered type.
    index(i);
  }

  public void registerOutParameter(int i, int sqlType, String typeName) throws SQLException
  {
    checkOpen();
    index(i);
  }

  // ---- out values --------------------------------------------------------------------------

  private Object value(int i) throws SQLException
  {
    checkOpen();
    Object v = outs.get(index(i));
    was_null = v == null;
    return v;
  }

  public boolean wasNull() throws SQLException
  {
    checkOpen();
    return was_null;
  }

  public Object getObject(int i) throws SQLException
  {
    return value(i);
  }

  public String getString(int i) throws SQLException
  {
    return JdbcValues.asString(value(i));
  }

  public int getInt(int i) throws SQLException
  {
    return (int) JdbcValues.asLong(value(i));
  }

  public long getLong(int i) throws SQLException
  {
    return JdbcValues.asLong(value(i));
  }

  public byte[] getBytes(int i) throws SQLException
  {
    return JdbcValues.asBytes(value(i));
  }

  public Timestamp getTimestamp(int i) throws SQLException
  {
    return JdbcValues.asTimestamp(value(i));
  }

  public Object getORAData(int i, ORADataFactory factory) throws SQLException
  {
    return JdbcValues.asORAData(value(i), factory);
  }

  public Object getCustomDatum(int i, CustomDatumFactory factory) throws SQLException
  {
    return JdbcValues.asCustomDatum(value(i), factory);
  }

  public Object getAnyDataEmbeddedObject(int i) throws SQLException
  {
    return JdbcValues.embedded(value(i), conn.getTypeMap());
  }
}
