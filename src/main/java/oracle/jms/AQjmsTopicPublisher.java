/*
 * Extends the JMS TopicPublisher with publish forms that take an explicit array of AQjmsAgent
 * recipients, optionally with a topic and a per-call delivery mode, priority and time to live,
 * plus a setter and getter for a transformation name.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public interface AQjmsTopicPublisher extends TopicPublisher
{

  void publish(Message msg, AQjmsAgent []recipient_list) throws JMSException;

  void publish(Message msg, AQjmsAgent[] recipient_list, int delivery_mode,
               int priority, long time_to_live) throws JMSException;

  void publish(Topic topic, Message msg, AQjmsAgent []recipient_list) 
    throws JMSException;

  void publish(Topic topic, Message msg, AQjmsAgent[] recipient_list,
               int delivery_mode, int priority, long time_to_live) 
     throws JMSException;

  void setTransformation(String transformation);

  String getTransformation();
}
