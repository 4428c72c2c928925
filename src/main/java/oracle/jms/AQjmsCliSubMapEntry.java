package oracle.jms;

import javax.jms.Topic;

/**
 * What the client subscriber map remembers of one durable subscription: its topic, selector,
 * noLocal flag, connection and transformation, and whether a subscriber on it is open.
 */
class AQjmsCliSubMapEntry
{
  Topic   m_topic;
  String  m_selector;
  boolean m_noLocal;
  String  m_connectionID;
  String  m_transformation;
  boolean m_active;

  AQjmsCliSubMapEntry(Topic topic, String selector, boolean noLocal, String connectionID,
                      String transformation)
  {
    m_topic = topic;
    m_selector = selector;
    m_noLocal = noLocal;
    m_connectionID = connectionID;
    m_transformation = transformation;
    // A new entry stands for a subscriber being opened, so it starts active;
    // deactivateClientSubscriber and recoverClientSubscriber clear the flag.
    m_active = true;
  }
}
