/*
 * Stand-in for the database driver's REF (oracle.sql), which can't be had here: only the members
 * the code calls, over in-memory values of the stand-in database (package standin.db).
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

/** A reference to a stored object value. */
public class REF extends Datum
{
  private STRUCT value;
  private final Connection conn;

  public REF(STRUCT value, Connection conn)
  {
    this.value = value;
    this.conn = conn;
  }

  public STRUCT getValue() throws SQLException
  {
    return value;
  }

  /**
   * Writes nothing back, unlike the driver.
   */
  public void setValue(STRUCT value) throws SQLException
  {
    this.value = value;
  }

  public Connection getConnection() throws SQLException
  {
    return conn;
  }
}
