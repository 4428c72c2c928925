/*
 * Stand-in for the queuing admin API's queue table (oracle.AQ), which can't be had here.
 */
package oracle.AQ;

public interface AQQueueTable
{
  /** Whether the queue table is secure (its queues check the agents that use them). */
  boolean isSecure() throws AQException;
}
