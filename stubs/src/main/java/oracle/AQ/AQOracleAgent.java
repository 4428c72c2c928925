/*
 * Stand-in for the queuing admin API's agent (oracle.AQ), which can't be had here: a name,
 * address and protocol that the driver binds as a SYS.AQ$_AGENT object value.
 */
package oracle.AQ;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import standin.db.Types;

public class AQOracleAgent implements ORAData
{
  private static final String TYPE = "SYS.AQ$_AGENT";

  private final String name;
  private final String address;
  private final int protocol;

  public AQOracleAgent(String name, String address, int protocol)
  {
    this.name = name;
    this.address = address;
    this.protocol = protocol;
  }

  /** A SYS.AQ$_AGENT value: NAME, ADDRESS, PROTOCOL (a number). */
  public Datum toDatum(Connection c) throws SQLException
  {
    Object[] attributes = new Object[Types.attributes(TYPE).size()];
    attributes[Types.indexOf(TYPE, "NAME")] = name;
    attributes[Types.indexOf(TYPE, "ADDRESS")] = address;
    attributes[Types.indexOf(TYPE, "PROTOCOL")] = BigDecimal.valueOf(protocol);
    return new STRUCT(TYPE, attributes);
  }

  public String toString()
  {
    return "AQOracleAgent(" + name + ", " + address + ", " + protocol + ")";
  }
}
