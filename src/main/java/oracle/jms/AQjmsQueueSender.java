package oracle.jms;

import javax.jms.QueueSender;

/**
 * Queue sender that can apply a named transformation.
 */
public interface AQjmsQueueSender extends QueueSender
{
  /**
   * The transformation accessors declare no JMSException.
   */
  void setTransformation(String transformation);

  String getTransformation();
}
