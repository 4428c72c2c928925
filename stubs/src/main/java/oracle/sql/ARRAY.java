/*
 * Stand-in for the database driver's ARRAY (oracle.sql), which can't be had here: only the members
 * the code calls, over in-memory values of the stand-in database (package standin.db).
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

/** A value of an SQL collection type: its type name and its elements. */
public class ARRAY extends Datum
{
  private final String sql_type_name;
  private final Object[] elements;

  public ARRAY(ArrayDescriptor type, Connection conn, Object[] elements) throws SQLException
  {
    this.sql_type_name = type.getName();
    // Keeps elements unconverted; the driver converts them.
    this.elements = elements;
  }

  public String getSQLTypeName()
  {
    return sql_type_name;
  }

  public Object[] getArray() throws SQLException
  {
    return elements;
  }
}
