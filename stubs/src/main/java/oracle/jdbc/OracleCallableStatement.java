/*
 * Stand-in for the database driver's callable statement interface (oracle.jdbc), which can't be
 * had here: only the members the code calls, served by package standin.db.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.CustomDatumFactory;
import oracle.sql.ORADataFactory;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
  /** factory.create(value, type code) for an object out value; SQL NULL gives null. */
  Object getORAData(int parameterIndex, ORADataFactory factory) throws SQLException;

  /** factory.create(value, type code) for an object out value; SQL NULL gives null. */
  Object getCustomDatum(int parameterIndex, CustomDatumFactory factory) throws SQLException;

  /**
   * The object embedded in an ANYDATA out value, built by the class the connection's type map
   * names for its SQL type (through that class's static getFactory()); an unmapped type gives the
   * oracle.sql.STRUCT itself.
   */
  Object getAnyDataEmbeddedObject(int parameterIndex) throws SQLException;
}
