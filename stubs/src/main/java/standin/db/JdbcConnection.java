/*
 * Part of the stand-in database driver (package standin.db): one JDBC connection to the
 * in-memory database of a SID, with its server session (one transaction at a time). The
 * java.sql.Connection handed out is a proxy (JdbcProxy) implementing
 * oracle.jdbc.driver.OracleConnection over this object.
 */
package standin.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;

public final class JdbcConnection
{
  /** The version number the server reports (9.2). */
  static final short VERSION = 9200;

  final ServerSession session;
  final Connection proxy;
  private final String url;
  private final String protocol;
  private final Hashtable<String, Class<?>> type_map = new Hashtable<String, Class<?>>();
  private volatile boolean auto_commit = true;
  private volatile boolean closed;

  private JdbcConnection(ServerSession session, String url, String protocol)
  {
    this.session = session;
    this.url = url;
    this.protocol = protocol;
    this.proxy = JdbcProxy.wrap(this, oracle.jdbc.driver.OracleConnection.class);
  }

  /**
   * Logs on to the database of sid (error 1017 for a wrong user or password) and returns the
   * connection. protocol is "thin" or "oci8".
   */
  public static Connection open(String url, String protocol, String sid, String user, String password)
    throws SQLException
  {
    ServerSession s = Database.get(sid).logon(user, password);
    return new JdbcConnection(s, url, protocol).proxy;
  }

  void checkOpen() throws SQLException
  {
    if (closed)
      throw new SQLException("Closed Connection", "08003", 17008);
  }

  boolean autoCommit()
  {
    return auto_commit;
  }

  public String toString()
  {
    return "stand-in connection " + session.user() + "@" + session.database().sid();
  }

  // ---- java.sql.Connection -----------------------------------------------------------------

  public Statement createStatement() throws SQLException
  {
    checkOpen();
    return new JdbcStatement(this, null).proxy;
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    return prepareCall(sql);
  }

  public CallableStatement prepareCall(String sql) throws SQLException
  {
    checkOpen();
    if (sql == null)
      throw new SQLException("SQL string is null", "42000", 17104);
    return new JdbcStatement(this, sql).proxy;
  }

  public void setAutoCommit(boolean on) throws SQLException
  {
    checkOpen();
    if (on && !auto_commit)
      session.commit();
    auto_commit = on;
  }

  public boolean getAutoCommit() throws SQLException
  {
    checkOpen();
    return auto_commit;
  }

  public void commit() throws SQLException
  {
    checkOpen();
    session.commit();
  }

  public void rollback() throws SQLException
  {
    checkOpen();
    session.rollback();
  }

  /** Rolls back the open transaction and closes. */
  public void close() throws SQLException
  {
    synchronized (this)
    {
      if (closed)
        return;
      closed = true;
    }
    session.close();
  }

  public boolean isClosed()
  {
    return closed;
  }

  /**
   * This stub ignores the timeout and never contacts the server. java.sql.Connection.isValid
   * throws SQLException for a negative timeout, but this one does not.
   */
  public boolean isValid(int timeout)
  {
    return !closed;
  }

  /** The live type map: the same Hashtable every time, used for later conversions. */
  public Map<String, Class<?>> getTypeMap() throws SQLException
  {
    checkOpen();
    return type_map;
  }

  public void setTypeMap(Map<String, Class<?>> map) throws SQLException
  {
    checkOpen();
    type_map.clear();
    type_map.putAll(map);
  }

  public DatabaseMetaData getMetaData() throws SQLException
  {
    checkOpen();
    return JdbcProxy.wrap(new MetaData(), DatabaseMetaData.class);
  }

  public SQLWarning getWarnings() throws SQLException
  {
    checkOpen();
    return null;
  }

  public void clearWarnings() throws SQLException
  {
    checkOpen();
  }

  /** unwrap(ServerSession.class) gives the server session behind this connection. */
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    if (iface == ServerSession.class)
      return iface.cast(session);
    if (iface.isInstance(proxy))
      return iface.cast(proxy);
    throw new SQLException("not a wrapper for " + iface.getName(), "99999", 17001);
  }

  public boolean isWrapperFor(Class<?> iface)
  {
    return iface == ServerSession.class || iface.isInstance(proxy);
  }

  // ---- the driver's own connection interfaces ----------------------------------------------

  public String getUserName() throws SQLException
  {
    return session.user();
  }

  public boolean getUsingXAFlag()
  {
    return false;
  }

  public Connection _getPC()
  {
    return null;
  }

  public short getVersionNumber() throws SQLException
  {
    return VERSION;
  }

  public String getURL() throws SQLException
  {
    return url;
  }

  public String getProtocolType() throws SQLException
  {
    return protocol;
  }

  /** The metadata: only the connected user and the URL. */
  public final class MetaData
  {
    public String getUserName()
    {
      return session.user();
    }

    public String getURL()
    {
      return url;
    }

    public Connection getConnection()
    {
      return proxy;
    }
  }
}
