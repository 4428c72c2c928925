package oracle.jms;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Topic;

/**
 * A receiver of the messages addressed to it by name on a topic (through a recipient list),
 * without a subscription.
 */
public interface TopicReceiver extends MessageConsumer
{
  /**
   * The topic whose recipient-list messages this receiver takes.
   */
  Topic getTopic() throws JMSException;
}
