/*
 * Stand-in for the database driver's CustomDatum (oracle.sql), which can't be had here: only the members
 * the code calls, over in-memory values of the stand-in database (package standin.db).
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

/** The older form of ORAData: a Java object that the driver binds by turning it into a Datum. */
public interface CustomDatum
{
  Datum toDatum(Connection c) throws SQLException;
}
