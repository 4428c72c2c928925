/*
 * Stand-in for the database driver's ORADataFactory (oracle.sql), which can't be had here: only the members
 * the code calls, over in-memory values of the stand-in database (package standin.db).
 */
package oracle.sql;

import java.sql.SQLException;

/** Builds the Java object for a Datum the driver read; a null Datum gives null. */
public interface ORADataFactory
{
  ORAData create(Datum d, int sql_type) throws SQLException;
}
