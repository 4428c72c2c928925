package oracle.jms;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;

import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;

/**
 * Connections to the stand-in database and destinations in it, as a program makes them: a
 * factory from AQjmsFactory, then the session's admin calls. Each SID is a database of its own.
 */
class TestDb
{
  /**
   * Port 1521 with the thin driver. Tests sharing a SID share one database, so destination names
   * differ between them.
   */
  static QueueConnection queueConnection(String sid) throws Exception
  {
    return AQjmsFactory.getQueueConnectionFactory("localhost", sid, 1521, "thin")
      .createQueueConnection("scott", "tiger");
  }

  static TopicConnection topicConnection(String sid) throws Exception
  {
    return AQjmsFactory.getTopicConnectionFactory("localhost", sid, 1521, "thin")
      .createTopicConnection("scott", "tiger");
  }

  /** A started queue (single-consumer table of the payload type) named name, its table name_qt. */
  static Queue queue(Session session, String name, String payload_type) throws Exception
  {
    AQjmsSession s = (AQjmsSession) session;
    AQQueueTable table = s.createQueueTable("scott", name + "_qt", new AQQueueTableProperty(payload_type));
    Queue queue = s.createQueue(table, name, new AQjmsDestinationProperty());
    ((AQjmsDestination) queue).start(session, true, true);
    return queue;
  }

  /** A started topic (multi-consumer table of the payload type) named name, its table name_qt. */
  static Topic topic(Session session, String name, String payload_type) throws Exception
  {
    AQjmsSession s = (AQjmsSession) session;
    AQQueueTableProperty property = new AQQueueTableProperty(payload_type);
    // Topics need a multi-consumer table; createTopic refuses a single-consumer table.
    property.setMultiConsumer(true);
    AQQueueTable table = s.createQueueTable("scott", name + "_qt", property);
    Topic topic = s.createTopic(table, name, new AQjmsDestinationProperty());
    ((AQjmsDestination) topic).start(session, true, true);
    return topic;
  }
}
