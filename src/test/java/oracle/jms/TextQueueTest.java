package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;

import org.junit.Test;

public class TextQueueTest
{
  @Test
  public void textMessagesGoThroughAQueueInOrder() throws Exception
  {
    QueueConnectionFactory factory =
      AQjmsFactory.getQueueConnectionFactory("localhost", "TEXTQ", 1521, "thin");
    QueueConnection connection = factory.createQueueConnection("scott", "tiger");
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    AQQueueTable table = ((AQjmsSession) session).createQueueTable("scott", "text_qt",
      new AQQueueTableProperty("SYS.AQ$_JMS_TEXT_MESSAGE"));
    javax.jms.Queue queue = ((AQjmsSession) session).createQueue(table, "text_q",
      new AQjmsDestinationProperty());
    ((AQjmsDestination) queue).start(session, true, true);

    QueueSender sender = session.createSender(queue);
    sender.send(session.createTextMessage("first"));
    sender.send(session.createTextMessage("second"));
    connection.start();
    QueueReceiver receiver = session.createReceiver(queue);
    assertEquals("first", ((TextMessage) receiver.receive(1000)).getText());
    assertEquals("second", ((TextMessage) receiver.receive(1000)).getText());
    assertNull(receiver.receive(100));
    connection.close();
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception
  {
    try
    {
      AQjmsFactory.getQueueConnectionFactory("localhost", "TEXTQ", 1521, "thin")
        .createQueueConnection("scott", "wrong");
      fail();
    }
    catch (JMSSecurityException e)
    {
    }
  }
}
