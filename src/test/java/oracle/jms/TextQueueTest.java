/*
 * Checks plain queue delivery on the TEXTQ database: send order, time-to-live, priority ordering
 * with a delay and an exception queue, and a refused login. Each test opens and closes its own
 * connection, and queue tables are created per test under distinct names.
 */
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

import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;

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
    // Messages sent before start are delivered once the connection starts, in the order sent; a
    // third receive times out with null.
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
    // Priority 4 and a time-to-live of 1 ms; by the time of the receive it has expired, so only
    // "stays" is delivered.
    sender.send(session.createTextMessage("expires"), DeliveryMode.PERSISTENT, 4, 1);
    sender.send(session.createTextMessage("stays"));
    connection.start();
    QueueReceiver receiver = session.createReceiver(queue);
    assertEquals("stays", ((TextMessage) receiver.receive(1000)).getText());
    assertNull(receiver.receiveNoWait());
    connection.close();
  }

  @Test
  public void priorityDelayAndExceptionQueueRuleDelivery() throws Exception
  {
    QueueConnection connection = TestDb.queueConnection("TEXTQ");
    AQjmsSession session = (AQjmsSession) connection.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
    AQQueueTableProperty property = new AQQueueTableProperty("SYS.AQ$_JMS_TEXT_MESSAGE");
    // The table sorts by priority and then enqueue time, so "sooner" at priority 2 is dequeued
    // before "later" at 5, and both before the two sent at 9.
    property.setSortOrder("PRIORITY,ENQ_TIME");
    AQQueueTable table = session.createQueueTable("scott", "prio_qt", property);
    javax.jms.Queue queue = session.createQueue(table, "prio_q", new AQjmsDestinationProperty());
    javax.jms.Queue exceptions = session.createQueue(table, "prio_ex", new AQjmsDestinationProperty());
    ((AQjmsDestination) queue).start(session, true, true);
    ((AQjmsDestination) exceptions).start(session, true, true);
    QueueSender sender = session.createSender(queue);
    sender.send(session.createTextMessage("later"), DeliveryMode.PERSISTENT, 5, -1);
    sender.send(session.createTextMessage("sooner"), DeliveryMode.PERSISTENT, 2, -1);
    // poison names prio_ex as its exception queue; delayed stays invisible for 1 second after
    // enqueue.
    AQjmsTextMessage poison = (AQjmsTextMessage) session.createTextMessage("poison");
    poison.setExceptionQueue("SCOTT.PRIO_EX");
    sender.send(poison, DeliveryMode.PERSISTENT, 9, -1);
    AQjmsTextMessage delayed = (AQjmsTextMessage) session.createTextMessage("delayed");
    delayed.setDelay(1);
    sender.send(delayed, DeliveryMode.PERSISTENT, 9, -1);
    session.commit();
    connection.start();
    QueueReceiver receiver = session.createReceiver(queue);
    assertEquals("sooner", ((TextMessage) receiver.receiveNoWait()).getText());
    assertEquals("later", ((TextMessage) receiver.receiveNoWait()).getText());
    session.commit();
    // attempt runs 0 through 5, so poison is received and rolled back six times; after that it no
    // longer appears in prio_q.
    for (int attempt = 0; attempt <= 5; attempt++)
    {
      assertEquals("poison", ((TextMessage) receiver.receiveNoWait()).getText());
      session.rollback();
    }
    // poison has left the queue and delayed is still within its delay, so nothing is available.
    assertNull(receiver.receiveNoWait());
    Thread.sleep(1100);
    assertEquals("delayed", ((TextMessage) receiver.receiveNoWait()).getText());
    // The rolled-back message now sits in the exception queue.
    assertEquals("poison", ((TextMessage) session.createReceiver(exceptions).receiveNoWait()).getText());
    connection.close();
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception
  {
    try
    {
      // A wrong password must be refused with JMSSecurityException, not a general JMSException.
      AQjmsFactory.getQueueConnectionFactory("localhost", "TEXTQ", 1521, "thin")
        .createQueueConnection("scott", "wrong");
      fail();
    }
    catch (JMSSecurityException e)
    {
    }
  }
}
