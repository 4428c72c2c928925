/*
 * Stand-in for the database driver's result set interface (oracle.jdbc), which can't be had
 * here: only the members the code calls, served by package standin.db.
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.ORADataFactory;

public interface OracleResultSet extends ResultSet
{
  CLOB getCLOB(int columnIndex) throws SQLException;

  BLOB getBLOB(int columnIndex) throws SQLException;

  /** factory.create(value, type code) for an object column; SQL NULL gives null. */
  Object getORAData(int columnIndex, ORADataFactory factory) throws SQLException;
}
