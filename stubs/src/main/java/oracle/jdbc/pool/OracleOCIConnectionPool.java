/*
 * Stand-in for the database driver's OCI connection pool (oracle.jdbc.pool), which can't be had
 * here: it hands out connections of one account to the in-memory database of package
 * standin.db, at most CONNPOOL_MAX_LIMIT open at a time, and closes those still open when it
 * is closed.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class OracleOCIConnectionPool extends OracleDataSource
{
  /** Keys of the pool configuration (setPoolConfig); values are whole numbers as text. */
  public static final String CONNPOOL_MIN_LIMIT = "connpool_min_limit";
  public static final String CONNPOOL_MAX_LIMIT = "connpool_max_limit";
  public static final String CONNPOOL_INCREMENT = "connpool_increment";

  /**
   * The minimum and increment are only checked and stored, so no connections are opened ahead. The
   * real pool keeps the minimum open and grows by the increment.
   */
  private int min_limit = 1, max_limit = 1, increment = 1;
  private final List<Connection> handed_out = new ArrayList<Connection>();
  private boolean closed;

  /** Creates the pool and logs on once to check the account (error 1017 if it is wrong). */
  public OracleOCIConnectionPool(String user, String password, String url, Properties info) throws SQLException
  {
    setURL(url);
    setUser(user);
    setPassword(password);
    if (info != null)
      setPoolConfig(info);
    super.getConnection(user, password).close();
  }

  /** The pool serves the OCI driver type. */
  public String getDriverType()
  {
    return "oci8";
  }

  /** Reads CONNPOOL_MIN_LIMIT, CONNPOOL_MAX_LIMIT and CONNPOOL_INCREMENT; other keys are ignored. */
  public synchronized void setPoolConfig(Properties info) throws SQLException
  {
    int min = number(info, CONNPOOL_MIN_LIMIT, min_limit);
    int max = number(info, CONNPOOL_MAX_LIMIT, Math.max(max_limit, min));
    int inc = number(info, CONNPOOL_INCREMENT, increment);
    if (min < 0 || max < 1 || max < min || inc < 0)
      throw new SQLException("invalid connection pool configuration: min " + min + ", max " + max
                             + ", increment " + inc, "99999", 17068);
    min_limit = min;
    max_limit = max;
    increment = inc;
  }

  private static int number(Properties info, String key, int otherwise) throws SQLException
  {
    Object v = info.get(key);
    try
    {
      return v == null ? otherwise : Integer.parseInt(v.toString().trim());
    }
    catch (NumberFormatException e)
    {
      throw new SQLException("invalid connection pool setting " + key + "=" + v, "99999", 17068);
    }
  }

  public synchronized Connection getConnection(String user, String password) throws SQLException
  {
    if (closed)
      throw new SQLException("connection pool closed", "08003", 17008);
    for (Iterator<Connection> i = handed_out.iterator(); i.hasNext(); )
      if (i.next().isClosed())
        i.remove();
    if (handed_out.size() >= max_limit)
      throw new SQLException("connection pool exhausted: " + max_limit + " connections open", "08004", 24401);
    Connection c = super.getConnection(user, password);
    handed_out.add(c);
    return c;
  }

  /** Closes the pool and every connection of it still open. */
  public synchronized void close() throws SQLException
  {
    closed = true;
    for (Connection c : handed_out)
      c.close();
    handed_out.clear();
  }
}
