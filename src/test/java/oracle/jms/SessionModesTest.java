/*
 * Exercises session modes of the queue API against the TXLISTEN database: transacted commit and
 * rollback, client acknowledgement with recover, listeners on receivers and on sessions, temporary
 * queues, and refusals after close. Each test gets its sessions from open, which creates one
 * QueueConnection lazily and shares it across all sessions of that test; the @After method closes
 * it. Tests that close or hand off the connection themselves set the field to null so it is not
 * closed twice. Recorder collects listener deliveries and lets the test thread wait on a latch
 * between steps.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.IllegalStateException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Test;

public class SessionModesTest
{
  /**
   * SID names the database every connection here uses; TEXT is the payload type of every queue
   * table the tests create.
   */
  static final String SID = "TXLISTEN", TEXT = "SYS.AQ$_JMS_TEXT_MESSAGE";
  /**
   * Null until the first open in a test, and set back to null by tests that close the connection
   * on their own.
   */
  QueueConnection connection;

  @After
  public void close() throws Exception
  {
    if (connection != null)
      connection.close();
  }

  /**
   * Because the connection is created once and reused, every session of a test shares it, so a
   * single connection.start() enables delivery for all of them.
   */
  QueueSession open(boolean transacted, int ack_mode) throws Exception
  {
    if (connection == null)
      connection = TestDb.queueConnection(SID);
    return connection.createQueueSession(transacted, ack_mode);
  }

  static String text(Message m) throws Exception
  {
    // A null from a timed-out receive passes through as null so assertEquals and assertNull can
    // compare it; any message that is not a TextMessage fails the cast.
    return m == null ? null : ((TextMessage) m).getText();
  }

  @Test
  public void transactedSessionCommitsAndRollsBack() throws Exception
  {
    QueueSession tx = open(true, Session.AUTO_ACKNOWLEDGE);
    // A transacted session reports SESSION_TRANSACTED even though AUTO_ACKNOWLEDGE was passed.
    assertEquals(Session.SESSION_TRANSACTED, tx.getAcknowledgeMode());
    QueueSession other = open(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = TestDb.queue(other, "tx_q", TEXT);
    connection.start();
    QueueSender sender = tx.createSender(queue);
    QueueReceiver seen = other.createReceiver(queue);

    sender.send(tx.createTextMessage("dropped"));
    // A send in a transacted session stays invisible to other sessions until commit, so the other
    // session's receiveNoWait returns null here and again after the second send.
    assertNull(seen.receiveNoWait());
    tx.rollback();
    sender.send(tx.createTextMessage("kept"));
    assertNull(seen.receiveNoWait());
    tx.commit();
    // Only "kept" arrives: "dropped" was discarded by the rollback.
    assertEquals("kept", text(seen.receive(1000)));

    sender.send(tx.createTextMessage("again"));
    tx.commit();
    QueueReceiver receiver = tx.createReceiver(queue);
    // Receiving in the transacted session and then rolling back puts the message back; the second
    // delivery must carry JMSRedelivered true and a JMSXDeliveryCount one higher, 1 then 2.
    Message first = receiver.receive(1000);
    assertFalse(first.getJMSRedelivered());
    assertEquals(1, first.getIntProperty("JMSXDeliveryCount"));
    tx.rollback();
    Message second = receiver.receive(1000);
    assertEquals("again", text(second));
    assertTrue(second.getJMSRedelivered());
    assertEquals(2, second.getIntProperty("JMSXDeliveryCount"));
    tx.commit();
    // The commit after the second receive consumed "again", so nothing is left for the other
    // session.
    assertNull(seen.receiveNoWait());

    // A second thread sends and commits after 300 ms while this thread blocks in receive(3000);
    // the time check below requires the waiting receive to wake on that commit instead of running
    // out its timeout.
    new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(300);
          sender.send(tx.createTextMessage("late"));
          tx.commit();
        }
        catch (Exception e)
        {
        }
      }
    }.start();
    long t0 = System.currentTimeMillis();
    assertEquals("late", text(seen.receive(3000)));
    // 300 ms delay plus overhead stays under 2000 ms, while a receive that returned only at its
    // 3000 ms timeout would not.
    assertTrue(System.currentTimeMillis() - t0 < 2000);
  }

  @Test
  public void clientAcknowledgeRedeliversUnacknowledged() throws Exception
  {
    // In CLIENT_ACKNOWLEDGE mode a received message stays unacknowledged until acknowledge is
    // called, and recover hands unacknowledged messages back to the consumer.
    QueueSession session = open(false, Session.CLIENT_ACKNOWLEDGE);
    Queue queue = TestDb.queue(session, "ack_q", TEXT);
    connection.start();
    QueueSender sender = session.createSender(queue);
    QueueReceiver receiver = session.createReceiver(queue);
    sender.send(session.createTextMessage("one"));
    assertEquals("one", text(receiver.receive(1000)));
    // recover returns "one" again, this time flagged as redelivered.
    session.recover();
    Message again = receiver.receive(1000);
    assertEquals("one", text(again));
    assertTrue(again.getJMSRedelivered());
    // Once acknowledged, the message is settled, so the next recover has nothing to give back and
    // receiveNoWait yields null.
    again.acknowledge();
    session.recover();
    assertNull(receiver.receiveNoWait());
    sender.send(session.createTextMessage("two"));
    Message two = receiver.receive(1000);
    // Acknowledging a message after its session closed must throw IllegalStateException; reaching
    // fail() means no exception was thrown.
    session.close();
    try
    {
      two.acknowledge();
      fail();
    }
    catch (IllegalStateException e)
    {
    }
  }

  /** A listener that records the texts it gets and counts them down on a latch. */
  static class Recorder implements MessageListener
  {
    /**
     * Vector methods are synchronized, so adds on the delivery thread and toString on the test
     * thread do not interleave.
     */
    final List<String> got = new Vector<String>();
    /**
     * Volatile because await replaces the latch on the test thread while onMessage counts it down
     * on the delivery thread.
     */
    volatile CountDownLatch latch;

    Recorder(int count)
    {
      latch = new CountDownLatch(count);
    }

    public void onMessage(Message m)
    {
      try
      {
        got.add(text(m));
      }
      catch (Exception e)
      {
        // The exception text is recorded in place of the message text, so a failed delivery shows
        // up in the asserted string.
        got.add(e.toString());
      }
      // Counted down on success and on failure alike, so await does not wait out its timeout when
      // a message could not be read.
      latch.countDown();
    }

    /**
     * Waits up to 5 s for the current latch, then arms a new latch of count for the next step and
     * returns the texts so far; e.g. Recorder(2) followed by await(1) first waits for two
     * deliveries, and each later step waits for one.
     */
    String await(int count) throws Exception
    {
      assertTrue(latch.await(5, TimeUnit.SECONDS));
      latch = new CountDownLatch(count);
      return got.toString();
    }
  }

  @Test
  public void queueListenerGetsWaitingAndLaterMessages() throws Exception
  {
    QueueSession session = open(false, Session.AUTO_ACKNOWLEDGE);
    QueueSession sending = open(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = TestDb.queue(sending, "lsn_q", TEXT);
    QueueSender sender = sending.createSender(queue);
    // "before" is already queued when the listener is set, so the listener must pick up waiting
    // messages and not only new ones.
    sender.send(sending.createTextMessage("before"));
    Recorder recorder = new Recorder(1);
    QueueReceiver receiver = session.createReceiver(queue);
    receiver.setMessageListener(recorder);
    // Delivery to the listener begins only here, after the listener is in place.
    connection.start();
    assertEquals("[before]", recorder.await(1));
    Thread.sleep(300);
    sender.send(sending.createTextMessage("after"));
    assertEquals("[before, after]", recorder.await(1));
    // While the connection is stopped the send must not reach the listener: after 300 ms the
    // recorder still holds 2 texts, and "stopped" arrives only after the restart.
    connection.stop();
    sender.send(sending.createTextMessage("stopped"));
    Thread.sleep(300);
    assertEquals(2, recorder.got.size());
    connection.start();
    assertEquals("[before, after, stopped]", recorder.await(1));
    Thread.sleep(300);
    TextMessage restarted = sending.createTextMessage("restarted");
    restarted.setJMSCorrelationID("caf\u00e9");   // bytes above 0x7f in its notification
    sender.send(restarted);
    assertEquals("[before, after, stopped, restarted]", recorder.await(1));
    sender.send(sending.createTextMessage("next"));
    assertEquals("[before, after, stopped, restarted, next]", recorder.await(1));
    // a peer that connects to the listener and goes away ends its connection thread
    Socket peer = new Socket(InetAddress.getLoopbackAddress(), ((AQjmsConnection) connection).eventListener.getPort());
    // The expected thread name is built from the peer's local address and port; after the peer
    // closes and 500 ms pass, no live thread may carry that name.
    String served = "Server.Connection:" + peer.getLocalAddress().getHostAddress() + ":" + peer.getLocalPort();
    peer.close();
    Thread.sleep(500);
    for (Thread t : Thread.getAllStackTraces().keySet())
      assertFalse(served.equals(t.getName()));
    // Closing the receiver detaches its listener: "closed" goes to a plain receiver instead, and
    // the recorder stays at 5 texts.
    receiver.close();
    sender.send(sending.createTextMessage("closed"));
    assertEquals("closed", text(sending.createReceiver(queue).receive(1000)));
    assertEquals(5, recorder.got.size());
  }

  @Test
  public void closingATransactedSessionRollsItBack() throws Exception
  {
    QueueSession plain = open(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = TestDb.queue(plain, "close_tx_q", TEXT);
    connection.start();
    plain.createSender(queue).send(plain.createTextMessage("stored"));
    // tx takes "stored" and sends "uncommitted" without committing; closing tx must undo both, so
    // "stored" comes back flagged as redelivered and "uncommitted" never appears.
    QueueSession tx = open(true, Session.SESSION_TRANSACTED);
    tx.createSender(queue).send(tx.createTextMessage("uncommitted"));
    assertEquals("stored", text(tx.createReceiver(queue).receive(1000)));
    tx.close();
    QueueReceiver receiver = plain.createReceiver(queue);
    Message back = receiver.receive(1000);
    assertEquals("stored", text(back));
    assertTrue(back.getJMSRedelivered());
    assertNull(receiver.receiveNoWait());
    // commit and rollback on a non-transacted session must each throw IllegalStateException.
    try
    {
      plain.commit();
      fail();
    }
    catch (IllegalStateException e)
    {
    }
    try
    {
      plain.rollback();
      fail();
    }
    catch (IllegalStateException e)
    {
    }
  }

  @Test
  public void listenerOfATransactedSessionRollsBackAndGetsTheMessageAgain() throws Exception
  {
    final QueueSession tx = open(true, Session.SESSION_TRANSACTED);
    QueueSession sending = open(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = TestDb.queue(sending, "lsn_tx_q", TEXT);
    // The listener rolls back the first delivery and commits the redelivered one; Recorder(2)
    // makes the first await wait for both, giving "m false, m true" and an empty queue afterwards.
    Recorder recorder = new Recorder(2)
    {
      public void onMessage(Message m)
      {
        try
        {
          got.add(text(m) + " " + m.getJMSRedelivered());
          if (m.getJMSRedelivered())
            tx.commit();
          else
            tx.rollback();
        }
        catch (Exception e)
        {
          got.add(e.toString());
        }
        latch.countDown();
      }
    };
    tx.createReceiver(queue).setMessageListener(recorder);
    connection.start();
    sending.createSender(queue).send(sending.createTextMessage("m"));
    assertEquals("[m false, m true]", recorder.await(1));
    assertNull(sending.createReceiver(queue).receiveNoWait());
  }

  @Test
  public void sessionListenerGetsMessagesOfItsConsumers() throws Exception
  {
    QueueSession session = open(false, Session.AUTO_ACKNOWLEDGE);
    QueueSession sending = open(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = TestDb.queue(sending, "slsn_q", TEXT);
    QueueReceiver receiver = session.createReceiver(queue);
    Recorder recorder = new Recorder(1);
    // A session-level listener receives for every consumer of the session, so "pushed" reaches the
    // recorder though the receiver has no listener of its own.
    session.setMessageListener(recorder);
    connection.start();
    sending.createSender(queue).send(sending.createTextMessage("pushed"));
    assertEquals("[pushed]", recorder.await(1));
    try
    {
      // With a session listener set, a synchronous receive on that session's consumer must fail
      // with error code 198.
      receiver.receiveNoWait();
      fail();
    }
    catch (javax.jms.JMSException e)
    {
      assertEquals("198", e.getErrorCode());
    }
  }

  @Test
  public void temporaryQueueCarriesMessagesUntilDeleted() throws Exception
  {
    QueueSession session = open(false, Session.AUTO_ACKNOWLEDGE);
    TemporaryQueue temp = session.createTemporaryQueue();
    connection.start();
    session.createSender(temp).send(session.createTextMessage("temp"));
    QueueReceiver receiver = session.createReceiver(temp);
    assertEquals("temp", text(receiver.receive(1000)));
    receiver.close();
    String name = temp.getQueueName();
    // Looking the temporary queue up by name finds it while it exists and returns null once delete
    // has run.
    assertTrue(((AQjmsSession) session).createQueue(name) != null);
    temp.delete();
    assertNull(((AQjmsSession) session).createQueue(name));
  }

  @Test(timeout = 10000)
  public void temporaryQueueBelongsToItsConnection() throws Exception
  {
    QueueSession session = open(false, Session.AUTO_ACKNOWLEDGE);
    final TemporaryQueue temp = session.createTemporaryQueue();
    String name = temp.getQueueName();
    // A session on a second connection must be refused a consumer on this connection's temporary
    // queue.
    QueueConnection other = TestDb.queueConnection(SID);
    QueueSession other_session = other.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    try
    {
      other_session.createReceiver(temp);
      fail();
    }
    catch (javax.jms.JMSException e)
    {
    }
    Thread delete = new Thread()
    {
      public void run()
      {
        try
        {
          temp.delete();
        }
        catch (javax.jms.JMSException e)
        {
        }
      }
    };
    // The field is cleared first so the @After method does not close this connection a second
    // time.
    QueueConnection closing = connection;
    connection = null;
    synchronized (closing)   // as a close under way on another thread holds it
    {
      // delete starts while this thread holds the connection's monitor, then close runs; the join
      // and isAlive check require delete to end within 2 s instead of blocking, and afterwards the
      // queue is gone when looked up from the other connection.
      delete.start();
      Thread.sleep(200);
      closing.close();
    }
    delete.join(2000);
    assertFalse(delete.isAlive());
    assertNull(((AQjmsSession) other_session).createQueue(name));
    other.close();
  }

  @Test
  public void closedSessionAndConnectionRefuseWork() throws Exception
  {
    QueueSession session = open(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = TestDb.queue(session, "closed_q", TEXT);
    QueueReceiver receiver = session.createReceiver(queue);
    session.createSender(queue).send(session.createTextMessage("waiting"));
    long t0 = System.currentTimeMillis();
    // The connection is not started, so receive(3000) returns null at once, in under 1 s, though
    // "waiting" is queued; receiveNoData then fails with code 113.
    assertNull(receiver.receive(3000));
    assertTrue(System.currentTimeMillis() - t0 < 1000);
    try
    {
      ((AQjmsConsumer) receiver).receiveNoData();
      fail();
    }
    catch (javax.jms.JMSException e)
    {
      assertEquals("113", e.getErrorCode());
    }
    QueueSession second = open(false, Session.AUTO_ACKNOWLEDGE);
    second.close();
    try
    {
      // A closed session refuses to create messages with IllegalStateException.
      second.createTextMessage("x");
      fail();
    }
    catch (IllegalStateException e)
    {
    }
    connection.start();
    // After start the message queued earlier arrives normally.
    assertEquals("waiting", text(receiver.receive(1000)));
    // After close, both the connection and its existing sessions refuse new work with
    // IllegalStateException.
    connection.close();
    try
    {
      connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      fail();
    }
    catch (IllegalStateException e)
    {
    }
    try
    {
      session.createSender(queue);
      fail();
    }
    catch (IllegalStateException e)
    {
    }
    // Already closed above, so the field is cleared to keep @After from closing it again.
    connection = null;
  }
}
