/*
 * Stand-in for the database driver's STRUCT (oracle.sql), which can't be had here: only the members
 * the code calls, over in-memory values of the stand-in database (package standin.db).
 */
package oracle.sql;

/** A value of an SQL object type: its type name and its attributes in the type's order. */
public class STRUCT extends Datum
{
  private final String sql_type_name;
  private final Object[] attributes;

  public STRUCT(String sql_type_name, Object[] attributes)
  {
    this.sql_type_name = sql_type_name;
    this.attributes = attributes;
  }

  public String getSQLTypeName()
  {
    return sql_type_name;
  }

  public Object[] getAttributes()
  {
    return attributes;
  }
}
