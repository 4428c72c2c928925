/*
 * Stand-in for the database driver's prepared statement interface (oracle.jdbc), which can't be
 * had here: only the members the code calls, served by package standin.db.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

public interface OraclePreparedStatement extends PreparedStatement
{
  /** Binds x.toDatum(connection), or SQL NULL for null. */
  void setORAData(int parameterIndex, ORAData x) throws SQLException;

  /** Binds x.toDatum(connection), or SQL NULL for null. */
  void setCustomDatum(int parameterIndex, CustomDatum x) throws SQLException;
}
