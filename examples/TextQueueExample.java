/*
 * Sets up a queue table whose payload type is the JMS text-message object type, creates and starts
 * a queue in it, sends two text messages, then starts the connection and receives and prints both.
 * The admin steps must run in this order before any send: first the table, then the queue in it,
 * then starting that queue.
 */
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;
import oracle.jms.AQjmsDestination;
import oracle.jms.AQjmsDestinationProperty;
import oracle.jms.AQjmsFactory;
import oracle.jms.AQjmsSession;

/**
 * Connects to the database with a factory from AQjmsFactory, creates a queue table and a queue,
 * sends two text messages and receives them.
 */
public class TextQueueExample
{
  public static void main(String[] args) throws Exception
  {
    QueueConnectionFactory factory =
      AQjmsFactory.getQueueConnectionFactory("localhost", "EXAMPLE", 1521, "thin");
    QueueConnection connection = factory.createQueueConnection("scott", "tiger");
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

    // Both admin calls need the provider session, so the plain JMS session is cast to it.
    AQQueueTable table = ((AQjmsSession) session).createQueueTable("scott", "example_qt",
      new AQQueueTableProperty("SYS.AQ$_JMS_TEXT_MESSAGE"));
    javax.jms.Queue queue = ((AQjmsSession) session).createQueue(table, "example_queue",
      new AQjmsDestinationProperty());
    ((AQjmsDestination) queue).start(session, true, true);

    QueueSender sender = session.createSender(queue);
    sender.send(session.createTextMessage("hello"));
    sender.send(session.createTextMessage("world"));

    // Receivers get messages only once the connection is started, while the sends above work
    // without it.
    connection.start();
    QueueReceiver receiver = session.createReceiver(queue);
    for (int i = 0; i < 2; i++)
    {
      TextMessage message = (TextMessage) receiver.receive(1000);
      System.out.println(message.getText());
    }
    connection.close();
  }
}
