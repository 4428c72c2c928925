/*
 * Stand-in for the database driver (oracle.jdbc.driver), which can't be had here. It takes
 * jdbc:oracle:thin:[user/password]@HOST:PORT:SID, jdbc:oracle:thin:@//HOST:PORT/SID and the
 * oci/oci8 forms, including @(DESCRIPTION=...(SID=x)) or (SERVICE_NAME=x). Nothing is contacted
 * on the network: the SID names an in-memory database in this JVM (package standin.db); host
 * and port are ignored; a bare @NAME names the SID too.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.db.JdbcConnection;

public class OracleDriver implements Driver
{
  private static final Pattern URL =
    Pattern.compile("(?i)jdbc:oracle:(thin|oci8|oci):(?:([^/@]*)(?:/([^@]*))?)?@(.*)");
  private static final Pattern DESCRIPTION_SID =
    Pattern.compile("(?i)\\((?:SID|SERVICE_NAME)\\s*=\\s*([^)\\s]+)\\s*\\)");
  private static final Pattern HOST_PORT_SID = Pattern.compile("(?://)?(?:[^:/]*(?::\\d+)?[:/])?([^:/\\s]+)");

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public OracleDriver()
  {
  }

  public boolean acceptsURL(String url)
  {
    return url != null && URL.matcher(url.trim()).matches();
  }

  /**
   * Opens a connection; user and password come from info ("user", "password") or else from the
   * URL. A wrong user or password gives error 1017. null for a URL of another driver.
   */
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    Matcher m = URL.matcher(url.trim());
    m.matches();
    String protocol = m.group(1).equalsIgnoreCase("thin") ? "thin" : "oci8";
    String target = m.group(4).trim();
    Matcher sid = (target.startsWith("(") ? DESCRIPTION_SID : HOST_PORT_SID).matcher(target);
    if (target.startsWith("(") ? !sid.find() : !sid.matches())
      throw new SQLException("Invalid URL (no SID): " + url, "08001", 17067);
    String user = info == null ? null : info.getProperty("user");
    String password = info == null ? null : info.getProperty("password");
    if (user == null && m.group(2) != null && m.group(2).length() > 0)
    {
      user = m.group(2);
      password = m.group(3);
    }
    return JdbcConnection.open(url.trim(), protocol, sid.group(1), user, password);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[] { new DriverPropertyInfo("user", info == null ? null : info.getProperty("user")),
                                      new DriverPropertyInfo("password", null) };
  }

  public int getMajorVersion()
  {
    return 9;
  }

  public int getMinorVersion()
  {
    return 2;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("no logger in the stand-in driver");
  }
}
