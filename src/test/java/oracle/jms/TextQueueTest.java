package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.jms.DeliveryMode;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Test;

public class TextQueueTest
{
  @Test
  public void textMessagesGoThroughAQueueInOrder() throws Exception
  {
    QueueConnection connection = TestDb.queueConnection("TEXTQ");
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    javax.jms.Queue queue = TestDb.queue(session, "text_q", "SYS.AQ$_JMS_TEXT_MESSAGE");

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
  public void expiredMessageIsNotReceived() throws Exception
  {
    QueueConnection connection = TestDb.queueConnection("TEXTQ");
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    javax.jms.Queue queue = TestDb.queue(session, "ttl_q", "SYS.AQ$_JMS_TEXT_MESSAGE");
    QueueSender sender = session.createSender(queue);
    sender.send(session.createTextMessage("expires"), DeliveryMode.PERSISTENT, 4, 1);
    sender.send(session.createTextMessage("stays"));
    connection.start();
    QueueReceiver receiver = session.createReceiver(queue);
    assertEquals("stays", ((TextMessage) receiver.receive(1000)).getText());
    assertNull(receiver.receiveNoWait());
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
