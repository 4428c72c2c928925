/*
 * Stand-in for the queuing admin API's message signature (oracle.AQ), which can't be had here:
 * a SYS.AQ$_SIG_PROP value and the factory the driver reads it with.
 */
package oracle.AQ;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class AQSignature implements ORAData
{
  private static final ORADataFactory FACTORY = new ORADataFactory()
  {
    public ORAData create(Datum d, int sql_type) throws SQLException
    {
      return d == null ? null : new AQSignature((STRUCT) d);
    }
  };

  private final STRUCT value;

  protected AQSignature(STRUCT value)
  {
    this.value = value;
  }

  /** The factory for SYS.AQ$_SIG_PROP values; SQL NULL gives null. */
  public static ORADataFactory getFactory()
  {
    return FACTORY;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    return value;
  }
}
