/*
 * Stand-in for the queuing admin API's queue table properties (oracle.AQ), which can't be had
 * here: payload type, sort order and multi-consumer flag of a queue table to create.
 */
package oracle.AQ;

import standin.db.Catalog;

public class AQQueueTableProperty
{
  final String payload_type;
  String sort_order;
  boolean multi_consumer;

  /** payloadType: an object type name (e.g. "SYS.AQ$_JMS_MESSAGE", "SYS.ANYDATA", an own type) or "RAW". */
  public AQQueueTableProperty(String payloadType) throws AQException
  {
    if (payloadType == null || payloadType.trim().length() == 0)
      throw new AQException("invalid value for payload type: empty", Catalog.BAD_ARGUMENT, null);
    payload_type = payloadType;
  }

  /** "enq_time" (the default) or "priority,enq_time"; checked when the table is created. */
  public void setSortOrder(String sortOrder) throws AQException
  {
    sort_order = sortOrder;
  }

  public void setMultiConsumer(boolean enable) throws AQException
  {
    multi_consumer = enable;
  }
}
