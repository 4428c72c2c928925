package oracle.jms;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Looks at the messages of a durable subscriber on a topic without removing them.
 */
public interface TopicBrowser
{
  Topic getTopic() throws JMSException;

  String getMessageSelector() throws JMSException;

  /**
   * Each call gives an enumeration of the subscriber's messages. Browsing leaves them in place.
   */
  Enumeration getEnumeration();

  void purgeSeen() throws JMSException;

  String getTransformation();

  void setTransformation(String transformation);

  void close();
}
