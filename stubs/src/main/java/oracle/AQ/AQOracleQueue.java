/*
 * Stand-in for the queuing admin API's queue (oracle.AQ), which can't be had here: a handle on a
 * queue of the stand-in database's catalogue (package standin.db), found by owner and name at
 * each call - the administration calls (start, stop, alter, drop, privileges, propagation
 * schedules) and the getters all read and change the catalogue.
 */
package oracle.AQ;

import java.sql.SQLException;
import java.util.Date;

import javax.jms.JMSException;

import oracle.jms.AQjmsDestinationProperty;
import oracle.jms.AQjmsSession;
import standin.db.Catalog;
import standin.db.QueueInfo;

public class AQOracleQueue
{
  private final AQOracleSession session;
  private final boolean own_session;
  private final String owner, name;
  private volatile boolean closed;

  /**
   * A handle on the queue OWNER.NAME (owner null = the connected user) of the database the JMS
   * session's connection is connected to. The table, property, payload type and secure flag
   * given are those the caller knows; the catalogue's are the ones that count.
   */
  public AQOracleQueue(AQjmsSession jms_session, String owner, String name, String table,
                       AQjmsDestinationProperty property, int payloadType, String payloadTypeName,
                       boolean secure) throws AQException
  {
    try
    {
      this.session = new AQOracleSession(jms_session.getDBConnection());
    }
    catch (JMSException e)
    {
      int code = 0;
      try
      {
        code = Integer.parseInt(e.getErrorCode());
      }
      catch (NumberFormatException nfe)
      {
        // no number: stays 0
      }
      throw new AQException(e.getMessage(), code, e);
    }
    this.own_session = true;
    this.owner = session.owner(owner);
    this.name = name;
    if (name == null)
      throw new AQException("invalid value for queue name: empty", Catalog.BAD_ARGUMENT, null);
  }

  AQOracleQueue(AQOracleSession session, QueueInfo q)
  {
    this.session = session;
    this.own_session = false;
    this.owner = q.owner;
    this.name = q.name;
  }

  private Catalog catalog() throws AQException
  {
    if (closed)
      throw new AQException("queue handle closed", AQOracleSession.CLOSED, null);
    return session.catalog();
  }

  /** The queue in the catalogue; error 24010 if it does not exist (any more). */
  private QueueInfo info() throws AQException
  {
    QueueInfo q = catalog().queue(owner, name);
    if (q == null)
      throw new AQException("queue " + owner.toUpperCase() + "." + name.toUpperCase() + " does not exist",
                            Catalog.NO_SUCH_QUEUE, null);
    return q;
  }

  /** Keeps a copy of the property with the queue; the queue type cannot change. */
  public void alterQueue(AQjmsDestinationProperty property) throws AQException
  {
    if (property == null)
      throw new AQException("no queue property given", Catalog.BAD_ARGUMENT, null);
    AQjmsDestinationProperty kept = new AQjmsDestinationProperty(property);
    try
    {
      catalog().alterQueue(info(), kept.getQueueType(), kept);
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }

  public void schedulePropagation(String destination, Date startTime, Double duration, String nextTime,
                                  Double latency) throws AQException
  {
    try
    {
      catalog().schedule(info(), destination, startTime, duration, nextTime, latency);
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }

  public void alterPropagationSchedule(String destination, Double duration, String nextTime, Double latency)
    throws AQException
  {
    try
    {
      catalog().alterSchedule(info(), destination, duration, nextTime, latency);
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }

  public void enablePropagationSchedule(String destination) throws AQException
  {
    try
    {
      catalog().enableSchedule(info(), destination, true);
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }

  public void disablePropagationSchedule(String destination) throws AQException
  {
    try
    {
      catalog().enableSchedule(info(), destination, false);
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }

  public void unschedulePropagation(String destination) throws AQException
  {
    try
    {
      catalog().unschedule(info(), destination);
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }

  /** privilege: ENQUEUE, DEQUEUE or ALL. */
  public void grantQueuePrivilege(String privilege, String grantee, boolean grantOption) throws AQException
  {
    try
    {
      catalog().grantQueue(info(), privilege, grantee, grantOption);
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }

  public void revokeQueuePrivilege(String privilege, String grantee) throws AQException
  {
    try
    {
      catalog().revokeQueue(info(), privilege, grantee);
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }

  /** Enables enqueue and/or dequeue; false leaves that side as it is. */
  public void start(boolean enqueue, boolean dequeue) throws AQException
  {
    try
    {
      catalog().startQueue(info(), enqueue, dequeue);
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }

  /**
   * Disables enqueue and/or dequeue; false leaves that side as it is. wait is accepted but not
   * needed: transactions already under way keep what they did.
   */
  public void stop(boolean enqueue, boolean dequeue, boolean wait) throws AQException
  {
    try
    {
      catalog().stopQueue(info(), enqueue, dequeue);
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }

  /** Drops the queue (it must be stopped) with its messages; error 24011 if it is not stopped. */
  public void drop() throws AQException
  {
    try
    {
      catalog().dropQueue(info());
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }

  /** Closes this handle (and the session it opened itself); the queue stays. */
  public void close() throws AQException
  {
    closed = true;
    if (own_session)
      session.close();
  }

  /** A copy of the property kept with the queue. */
  public AQjmsDestinationProperty getProperty(boolean refresh) throws AQException
  {
    Object p = info().property;
    return p == null ? new AQjmsDestinationProperty() : new AQjmsDestinationProperty(p);
  }

  public String getOwner() throws AQException
  {
    return info().owner;
  }

  public String getName() throws AQException
  {
    return info().name;
  }

  /** 2 for a RAW payload (no type name), 1 for an object type. */
  public int getPayloadType() throws AQException
  {
    return "RAW".equals(info().table.payloadType) ? 2 : 1;
  }

  /** The full payload type name, e.g. "SYS.AQ$_JMS_TEXT_MESSAGE", or "RAW". */
  public String getObjectPayloadType() throws AQException
  {
    return info().table.payloadType;
  }

  /** The queue table's name (without owner). */
  public String getQueueTableName() throws AQException
  {
    return info().table.name;
  }

  public boolean isMultiConsumer() throws AQException
  {
    return info().table.multiConsumer;
  }

  public boolean isSecure() throws AQException
  {
    return info().table.secure;
  }

  public String toString()
  {
    return "queue " + owner + "." + name;
  }
}
