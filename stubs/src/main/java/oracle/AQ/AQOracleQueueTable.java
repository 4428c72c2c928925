/*
 * Stand-in for the queuing admin API's queue table (oracle.AQ), which can't be had here: a
 * queue table of the stand-in database's catalogue (standin.db.TableInfo).
 */
package oracle.AQ;

import standin.db.TableInfo;

public class AQOracleQueueTable implements AQQueueTable
{
  private final AQOracleSession session;
  final TableInfo info;

  AQOracleQueueTable(AQOracleSession session, TableInfo info)
  {
    this.session = session;
    this.info = info;
  }

  /** True for a multi-consumer table (topics), false for a single-consumer one (queues). */
  public boolean isMulticonsumerEnabled() throws AQException
  {
    return info.multiConsumer;
  }

  public boolean isSecure() throws AQException
  {
    return info.secure;
  }

  /** The session this queue table was created or looked up with. */
  public AQOracleSession getAQSession() throws AQException
  {
    return session;
  }

  public String toString()
  {
    return "queue table " + info.fullName();
  }
}
