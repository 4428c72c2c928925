package oracle.jms;

/**
 * The properties a destination is created or altered with: its queue type (0 a normal queue,
 * 1 an exception queue). Handed to the queuing admin API, which keeps it with the queue.
 */
public class AQjmsDestinationProperty
{
  public static final int NORMAL_QUEUE = 0;
  public static final int EXCEPTION_QUEUE = 1;

  int queue_type;

  public AQjmsDestinationProperty()
  {
    // A new destination defaults to a normal queue.
    queue_type = NORMAL_QUEUE;
  }

  /**
   * A copy of the property that the queuing admin API keeps with a queue
   * (AQOracleQueue.getProperty).
   */
  public AQjmsDestinationProperty(Object queue_property)
  {
    // Anything but an AQjmsDestinationProperty raises ClassCastException; only the queue type is
    // copied.
    queue_type = ((AQjmsDestinationProperty) queue_property).queue_type;
  }

  public int getQueueType()
  {
    return queue_type;
  }
}
