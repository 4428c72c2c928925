/*
 * Stand-in for the queuing admin API's session (oracle.AQ), which can't be had here: queue
 * tables and queues in the catalogue of the stand-in database (package standin.db) that the
 * given JDBC connection of the stand-in driver is connected to. Closing the session leaves the
 * JDBC connection open.
 */
package oracle.AQ;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jms.AQjmsDestinationProperty;
import standin.db.Catalog;
import standin.db.QueueInfo;
import standin.db.ServerSession;
import standin.db.TableInfo;

public class AQOracleSession
{
  /** Error number of a closed connection, session or queue handle. */
  static final int CLOSED = 17008;

  private final ServerSession server;
  private volatile boolean closed;

  public AQOracleSession(Connection conn) throws AQException
  {
    try
    {
      if (conn == null || conn.isClosed())
        throw new SQLException("Closed Connection", "08003", CLOSED);
      server = ServerSession.of(conn);
    }
    catch (SQLException e)
    {
      throw wrap(e);
    }
  }

  static AQException wrap(SQLException e)
  {
    return new AQException(e.getMessage(), e.getErrorCode(), e);
  }

  /** The catalogue of the connection's database, while this session and the connection are open. */
  Catalog catalog() throws AQException
  {
    if (closed)
      throw new AQException("queuing session closed", CLOSED, null);
    if (server.closed())
      throw new AQException("Closed Connection", CLOSED, null);
    return server.database().catalog();
  }

  /** The given owner, or the connected user for null. */
  String owner(String owner)
  {
    return owner == null ? server.user() : owner;
  }

  /** Creates a queue table (owner null = the connected user). */
  public AQQueueTable createQueueTable(String owner, String name, AQQueueTableProperty property) throws AQException
  {
    if (property == null)
      throw new AQException("no queue table property given", Catalog.BAD_ARGUMENT, null);
    try
    {
      TableInfo t = catalog().createTable(owner(owner), name, property.payload_type, property.multi_consumer,
                                          property.sort_order, false);
      return new AQOracleQueueTable(this, t);
    }
    catch (SQLException e)
    {
      throw wrap(e);
    }
  }

  /** The queue table OWNER.NAME (owner null = the connected user); error 24002 if there is none. */
  public AQQueueTable getQueueTable(String owner, String name) throws AQException
  {
    TableInfo t = catalog().table(owner(owner), name);
    if (t == null)
      throw new AQException("queue table " + (owner(owner) + "." + name).toUpperCase() + " does not exist",
                            Catalog.NO_SUCH_TABLE, null);
    return new AQOracleQueueTable(this, t);
  }

  /**
   * Creates a queue, stopped, in a queue table and the table's schema; a copy of the property
   * (null = a normal queue) is kept with it.
   */
  public AQOracleQueue createQueue(AQQueueTable table, String name, AQjmsDestinationProperty property)
    throws AQException
  {
    if (!(table instanceof AQOracleQueueTable))
      throw new AQException("not a queue table of this database: " + table, Catalog.BAD_ARGUMENT, null);
    AQjmsDestinationProperty kept =
      property == null ? new AQjmsDestinationProperty() : new AQjmsDestinationProperty(property);
    try
    {
      QueueInfo q = catalog().createQueue(((AQOracleQueueTable) table).info, name, kept.getQueueType(), kept);
      return new AQOracleQueue(this, q);
    }
    catch (SQLException e)
    {
      throw wrap(e);
    }
  }

  /** The queue OWNER.NAME (owner null = the connected user); error 24010 if there is none. */
  public AQOracleQueue getQueue(String owner, String name) throws AQException
  {
    QueueInfo q = catalog().queue(owner(owner), name);
    if (q == null)
      throw new AQException("queue " + (owner(owner) + "." + name).toUpperCase() + " does not exist",
                            Catalog.NO_SUCH_QUEUE, null);
    return new AQOracleQueue(this, q);
  }

  /** Closes this session only; the JDBC connection stays open. */
  public void close() throws AQException
  {
    closed = true;
  }
}
