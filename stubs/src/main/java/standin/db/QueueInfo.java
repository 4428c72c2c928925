/*
 * Part of the stand-in database server (package standin.db), which replaces the real database
 * here: a queue of the catalogue. A dropped and re-created queue is a new object.
 */
package standin.db;

public final class QueueInfo
{
  /** Upper case. */
  public String owner, name;
  public TableInfo table;
  /** 0 a normal queue, 1 an exception queue. */
  public int queueType;
  /** Queues are created stopped. */
  public boolean enqueueEnabled, dequeueEnabled;
  /** The property object the queuing admin API created or altered the queue with (opaque here). */
  public Object property;

  /** OWNER.NAME */
  public String fullName()
  {
    return owner + "." + name;
  }

  public String toString()
  {
    return fullName();
  }
}
