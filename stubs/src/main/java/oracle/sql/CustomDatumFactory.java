/*
 * Stand-in for the database driver's CustomDatumFactory (oracle.sql), which can't be had here: only the members
 * the code calls, over in-memory values of the stand-in database (package standin.db).
 */
package oracle.sql;

import java.sql.SQLException;

/** The older form of ORADataFactory. */
public interface CustomDatumFactory
{
  CustomDatum create(Datum d, int sql_type) throws SQLException;
}
