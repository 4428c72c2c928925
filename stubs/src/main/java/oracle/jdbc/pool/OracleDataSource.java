/*
 * Stand-in for the database driver's data source (oracle.jdbc.pool), which can't be had here:
 * connections through oracle.jdbc.driver.OracleDriver to the in-memory database of package
 * standin.db, from a URL and an account.
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.driver.OracleDriver;

public class OracleDataSource implements DataSource
{
  String url, user, password, driver_type;
  private PrintWriter log_writer;
  private int login_timeout;

  public OracleDataSource() throws SQLException
  {
  }

  public void setURL(String url)
  {
    this.url = url;
  }

  public String getURL()
  {
    return url;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getUser()
  {
    return user;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public void setDriverType(String driver_type)
  {
    this.driver_type = driver_type;
  }

  /** The driver type set, or else the one of the URL: "thin", or "oci8" for the oci forms. */
  public String getDriverType()
  {
    if (driver_type != null || url == null)
      return driver_type;
    String u = url.trim().toLowerCase();
    return u.startsWith("jdbc:oracle:thin:") ? "thin" : u.startsWith("jdbc:oracle:oci") ? "oci8" : null;
  }

  public Connection getConnection() throws SQLException
  {
    return getConnection(user, password);
  }

  public Connection getConnection(String user, String password) throws SQLException
  {
    Properties info = new Properties();
    if (user != null)
      info.setProperty("user", user);
    if (password != null)
      info.setProperty("password", password);
    // With no URL set this always fails, unlike the real data source, which builds a URL from its
    // server name, port, database name and driver type.
    Connection c = url == null ? null : new OracleDriver().connect(url, info);
    if (c == null)
      throw new SQLException("Invalid URL: " + url, "08001", 17067);
    return c;
  }

  public PrintWriter getLogWriter()
  {
    return log_writer;
  }

  public void setLogWriter(PrintWriter out)
  {
    log_writer = out;
  }

  public void setLoginTimeout(int seconds)
  {
    login_timeout = seconds;
  }

  public int getLoginTimeout()
  {
    return login_timeout;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("no logger in the stand-in driver");
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("not a wrapper for " + iface.getName(), "99999", 17001);
  }

  public boolean isWrapperFor(Class<?> iface)
  {
    return iface.isInstance(this);
  }
}
