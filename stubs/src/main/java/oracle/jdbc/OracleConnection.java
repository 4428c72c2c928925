/*
 * Stand-in for the database driver's connection interface (oracle.jdbc), which can't be had
 * here: only the members the code calls. Connections come from the in-memory database of
 * package standin.db (see oracle.jdbc.driver.OracleDriver).
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  /** The connected user, upper case. */
  String getUserName() throws SQLException;

  /** Whether the connection takes part in a distributed (XA) transaction; never here. */
  boolean getUsingXAFlag();

  /** The physical connection behind a logical (pooled) one, or null for a physical connection. */
  Connection _getPC();
}
