/*
 * Stand-in for the database driver's internal connection interface (oracle.jdbc.internal),
 * which can't be had here: only the members the code calls, served by package standin.db.
 */
package oracle.jdbc.internal;

import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends oracle.jdbc.OracleConnection
{
  /** The server version as a number, e.g. 9200 for 9.2. */
  short getVersionNumber() throws SQLException;

  /** The URL the connection was opened with. */
  String getURL() throws SQLException;

  /** The native access handles; the stand-in driver has no native layer and refuses. */
  Properties getDBAccessProperties() throws SQLException;
}
