/*
 * Stand-in for the database driver's connection class (oracle.jdbc.driver), which can't be had
 * here: only the member the code calls, served by package standin.db. Every connection of the
 * stand-in driver is one.
 */
package oracle.jdbc.driver;

import java.sql.SQLException;

public interface OracleConnection extends oracle.jdbc.internal.OracleConnection
{
  /** "thin", or "oci8" for a connection opened with an oci/oci8 URL. */
  String getProtocolType() throws SQLException;
}
