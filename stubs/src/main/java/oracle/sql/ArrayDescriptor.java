/*
 * Stand-in for the database driver's ArrayDescriptor (oracle.sql), which can't be had here: only the members
 * the code calls, over in-memory values of the stand-in database (package standin.db).
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

/** Names the SQL collection type of an ARRAY. */
public class ArrayDescriptor
{
  private final String name;

  private ArrayDescriptor(String name)
  {
    this.name = name;
  }

  /**
   * No type look-up, unlike the driver.
   */
  public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException
  {
    return new ArrayDescriptor(name);
  }

  public String getName()
  {
    return name;
  }
}
