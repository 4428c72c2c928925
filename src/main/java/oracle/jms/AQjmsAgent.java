package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * An agent of the queuing system (SYS.AQ$_AGENT): a name, an address (a queue, "OWNER.QUEUE"
 * possibly with a database link) and a protocol number, 0 being the database itself. Used for
 * message senders, reply-to agents, recipients and subscribers. One shared instance acts as the
 * factory that builds agents from the STRUCTs the driver reads.
 */
public class AQjmsAgent implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_AGENT";
  public static final int _SQL_TYPECODE = 2002;

  /**
   * The shared factory has no name or address; it only builds new agents through create.
   */
  static final AQjmsAgent _AQjmsAgentFactory = new AQjmsAgent(0);

  String name;
  String address;
  int protocol;

  public static ORADataFactory getFactory()
  {
    return _AQjmsAgentFactory;
  }

  /**
   * Leaves name and address null.
   */
  private AQjmsAgent(int protocol)
  {
    this.protocol = protocol;
  }

  public AQjmsAgent() throws SQLException
  {
    this(0);
  }

  public AQjmsAgent(String name, String address, int protocol) throws SQLException
  {
    this(protocol);
    this.name = name;
    this.address = address;
  }

  /* ORAData interface: the attributes in the order NAME, ADDRESS, PROTOCOL */
  public Datum toDatum(Connection c) throws SQLException
  {
    // The attribute order must match SYS.AQ$_AGENT; create reads the same order at indices 0, 1
    // and 2.
    return new STRUCT(_SQL_NAME, new Object[] { name, address, Integer.valueOf(protocol) });
  }

  /* ORADataFactory interface: a null datum gives null */
  public ORAData create(Datum d, int sql_type) throws SQLException
  {
    if (d == null)
      return null;
    Object[] attrs = ((STRUCT) d).getAttributes();
    // A NULL protocol reads as 0, the database itself; any Number is accepted for the NUMBER
    // attribute.
    return new AQjmsAgent((String) attrs[0], (String) attrs[1],
                          attrs[2] == null ? 0 : ((Number) attrs[2]).intValue());
  }

  /**
   * The agent for an attribute value as read from a STRUCT: an agent already built by a type map
   * is taken as it is.
   */
  static AQjmsAgent fromAttribute(Object attr) throws SQLException
  {
    // A null attribute stays null, and an agent that a type map already built passes through
    // unchanged.
    if (attr == null || attr instanceof AQjmsAgent)
      return (AQjmsAgent) attr;
    // Anything else must be a STRUCT, or the cast fails with ClassCastException.
    return (AQjmsAgent) _AQjmsAgentFactory.create((Datum) attr, _SQL_TYPECODE);
  }

  public String getName() throws SQLException
  {
    return name;
  }

  public void setName(String name) throws SQLException
  {
    this.name = name;
  }

  public String getAddress() throws SQLException
  {
    return address;
  }

  public void setAddress(String address) throws SQLException
  {
    this.address = address;
  }

  public int getProtocol() throws SQLException
  {
    return protocol;
  }

  public void setProtocol(int protocol) throws SQLException
  {
    this.protocol = protocol;
  }

  public String toString()
  {
    return "AQjmsAgent[" + name + ", " + address + ", " + protocol + "]";
  }
}
