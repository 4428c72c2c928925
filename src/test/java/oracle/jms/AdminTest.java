/*
 * Exercises the administrative calls of AQjmsSession and AQjmsDestination against the test
 * database. Each test gets a fresh, started queue connection to ADMIN from open and loses it in
 * close. Expected failures go through error, which returns the vendor error number, so each case
 * is checked by number rather than by message text.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdminTest
{
  /**
   * This is the payload type of JMS text messages, so queues created with it accept the messages
   * that send builds.
   */
  private static final String TEXT = "SYS.AQ$_JMS_TEXT_MESSAGE";
  private QueueConnection connection;
  private AQjmsSession session;

  @Before
  public void open() throws Exception
  {
    connection = TestDb.queueConnection("ADMIN");
    session = (AQjmsSession) connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    // The connection is started here because a stopped JMS connection delivers no messages, and
    // every receive would then return null.
    connection.start();
  }

  @After
  public void close() throws Exception
  {
    connection.close();
  }

  /** Runs r and returns the vendor error number of the JMSException it must throw. */
  private static int error(Action r) throws Exception
  {
    try
    {
      r.run();
    }
    catch (AQjmsException e)
    {
      // Only AQjmsException is caught; any other exception leaves error and fails the test with
      // its own type.
      return e.getErrorNumber();
    }
    fail("no JMSException");
    return 0;
  }

  /**
   * Unlike Runnable, run may throw checked exceptions, so lambdas can wrap JMS and AQ calls
   * directly.
   */
  private interface Action
  {
    void run() throws Exception;
  }

  private void send(Queue q, String text) throws JMSException
  {
    session.createSender(q).send(session.createTextMessage(text));
  }

  private String receive(Queue q) throws JMSException
  {
    // A fresh receiver per call, closed at once, takes at most one message. receiveNoWait gives
    // null when none is ready, and the cast fails on a non-text message.
    QueueReceiver r = session.createReceiver(q);
    TextMessage m = (TextMessage) r.receiveNoWait();
    r.close();
    return m == null ? null : m.getText();
  }

  @Test
  public void queueTablesAndQueuesAreCreatedAndFoundByName() throws Exception
  {
    final AQQueueTableProperty single = new AQQueueTableProperty(TEXT);
    session.createQueueTable("scott", "adm_qt", single);
    // Names given in lower case are found by their upper-case form, which is also what
    // getQueueName and toString return below.
    final AQQueueTable found = session.getQueueTable("SCOTT", "ADM_QT");
    Queue created = session.createQueue(found, "adm_q", new AQjmsDestinationProperty());
    assertEquals("ADM_Q", created.getQueueName());
    assertEquals("SCOTT.ADM_Q", session.createQueue("adm_q").toString());
    // The queue is found again by OWNER.NAME and started for enqueue and dequeue before the round
    // trip. The two booleans mean enqueue and dequeue, in that order, as the stop test shows.
    Queue byOwner = session.createQueue("SCOTT.ADM_Q");
    ((AQjmsDestination) byOwner).start(session, true, true);
    send(created, "hello");
    assertEquals("hello", receive(byOwner));
    // An unknown name yields null rather than an exception.
    assertNull(session.createQueue("no_such_q"));

    // Each of these fails with its own number: creating the same table again, looking up a missing
    // table, creating adm_q again, passing no table, and putting a topic into a single-consumer
    // table.
    assertEquals(24001, error(() -> session.createQueueTable("scott", "adm_qt", single)));
    assertEquals(24002, error(() -> session.getQueueTable("scott", "no_such_qt")));
    assertEquals(24006, error(() -> session.createQueue(found, "adm_q", new AQjmsDestinationProperty())));
    assertEquals(187, error(() -> session.createQueue(null, "x", new AQjmsDestinationProperty())));
    assertEquals(142, error(() -> session.createTopic(found, "adm_t", new AQjmsDestinationProperty())));
    final AQQueueTableProperty multi = new AQQueueTableProperty(TEXT);
    multi.setMultiConsumer(true);
    final AQQueueTable mtable = session.createQueueTable("scott", "adm_mqt", multi);
    assertEquals(144, error(() -> session.createQueue(mtable, "adm_q2", new AQjmsDestinationProperty())));
    session.createTopic(mtable, "adm_t", new AQjmsDestinationProperty());
    // Lookup by name also checks the kind of destination, so a name of the wrong kind gives null.
    assertNull("a topic is no queue", session.createQueue("adm_t"));
    assertNull("a queue is no topic", session.createTopic("adm_q"));
    assertNotNull(session.createTopic("scott.adm_t"));
    final AQjmsDestinationProperty exception = new AQjmsDestinationProperty();
    exception.queue_type = AQjmsDestinationProperty.EXCEPTION_QUEUE;
    assertEquals(151, error(() -> session.createTopic(mtable, "adm_t2", exception)));
  }

  @Test
  public void destinationsKeepTheQueuePayloadType() throws Exception
  {
    Queue created = TestDb.queue(session, "ptype_q", TEXT);
    // The created object and a fresh lookup by owner and name must report the same payload type
    // code.
    assertEquals(1, ((AQjmsDestination) created).getPloadType());
    assertEquals(1, ((AQjmsDestination) session.getQueue("scott", "ptype_q")).getPloadType());
  }

  @Test
  public void aStoppedQueueRefusesSendsUntilStartedAgain() throws Exception
  {
    final Queue q = TestDb.queue(session, "stop_q", TEXT);
    ((AQjmsDestination) q).stop(session, true, false, true);
    // After stopping enqueue only, sends fail with 25207 while dequeue stays open.
    assertEquals(25207, error(() -> send(q, "refused")));
    ((AQjmsDestination) q).start(session, true, false);
    send(q, "accepted");
    ((AQjmsDestination) q).stop(session, false, true, false);
    // With dequeue stopped, receive fails with 120, the Dequeue failed error. The message sent
    // above is still there once dequeue restarts.
    assertEquals(120, error(() -> receive(q)));
    ((AQjmsDestination) q).start(session, false, true);
    assertEquals("accepted", receive(q));
  }

  @Test
  public void aQueueIsAlteredAndDroppedOnlyWhenStopped() throws Exception
  {
    final AQjmsDestination q = (AQjmsDestination) TestDb.queue(session, "drop_q", TEXT);
    send(q, "dropped with the queue");
    // Altering with default properties is allowed while the queue runs; changing it to an
    // exception queue is refused.
    q.alter(session, new AQjmsDestinationProperty());
    final AQjmsDestinationProperty exception = new AQjmsDestinationProperty();
    exception.queue_type = AQjmsDestinationProperty.EXCEPTION_QUEUE;
    assertEquals(24019, error(() -> q.alter(session, exception)));
    // Dropping a started queue fails with 24011, so it is stopped in both directions first.
    assertEquals(24011, error(() -> q.drop(session)));
    q.stop(session, true, true, true);
    q.drop(session);
    assertNull(session.createQueue("drop_q"));
    // The Java object outlives the dropped queue, and starting it fails with 24010.
    assertEquals(24010, error(() -> q.start(session, true, true)));
    // The test expects TestDb.queue to have named the table drop_q_qt and expects the table to
    // outlast the queue; a missing table would throw 24002 here.
    AQQueueTable table = session.getQueueTable("scott", "drop_q_qt");
    Queue again = session.createQueue(table, "drop_q", new AQjmsDestinationProperty());
    ((AQjmsDestination) again).start(session, true, true);
    // The message sent before the drop went with the old queue, so the new one is empty.
    assertNull(receive(again));
  }

  @Test
  public void queueAndSystemPrivilegesLetAnotherUserSend() throws Exception
  {
    final AQjmsDestination q = (AQjmsDestination) TestDb.queue(session, "priv_q", TEXT);
    // This second connection runs as the database user aquser, which at first has no rights on
    // scott.priv_q.
    QueueConnection other = AQjmsFactory.getQueueConnectionFactory("localhost", "ADMIN", 1521, "thin")
      .createQueueConnection("aquser", "aquser");
    final QueueSession os = other.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    final Queue oq = os.createQueue("scott.priv_q");
    Action otherSends = () -> os.createSender(oq).send(os.createTextMessage("from aquser"));
    try
    {
      // Without a privilege the send fails with 1031. The queue grant, and later the ENQUEUE_ANY
      // system grant, each let it through until revoked. Revoking twice and granting to nobody
      // fail with their own numbers.
      assertEquals(1031, error(otherSends));
      q.grantQueuePrivilege(session, "ENQUEUE", "aquser", false);
      otherSends.run();
      q.revokeQueuePrivilege(session, "ENQUEUE", "aquser");
      assertEquals(1031, error(otherSends));
      assertEquals(1927, error(() -> q.revokeQueuePrivilege(session, "ENQUEUE", "aquser")));
      assertEquals(1917, error(() -> q.grantQueuePrivilege(session, "ALL", "nobody", false)));

      session.grantSystemPrivilege("ENQUEUE_ANY", "aquser", false);
      otherSends.run();
      session.revokeSystemPrivilege("ENQUEUE_ANY", "aquser");
      assertEquals(1031, error(otherSends));
      assertEquals(1952, error(() -> session.revokeSystemPrivilege("ENQUEUE_ANY", "aquser")));
      assertEquals(24019, error(() -> session.grantSystemPrivilege("DROP_ANY", "aquser", false)));
    }
    finally
    {
      other.close();
    }
    // Exactly two sends got through, one under each grant, so the queue holds two messages.
    assertEquals("from aquser", receive(q));
    assertEquals("from aquser", receive(q));
  }

  @Test
  public void propagationSchedulesAreSetAlteredSwitchedAndRemoved() throws Exception
  {
    final AQjmsDestination q = (AQjmsDestination) TestDb.queue(session, "prop_q", TEXT);
    q.schedulePropagation(session, "remote_db", new Date(), 60.0, null, 5.0);
    // Scheduling the same destination twice fails with 24041. Disabling twice, enabling an enabled
    // schedule and unscheduling twice also fail, so each state change is checked once allowed and
    // once repeated.
    assertEquals(24041, error(() -> q.schedulePropagation(session, "remote_db", null, null, null, null)));
    q.alterPropagationSchedule(session, "remote_db", 30.0, "SYSDATE + 1", 1.0);
    q.disablePropagationSchedule(session, "remote_db");
    assertEquals(24065, error(() -> q.disablePropagationSchedule(session, "remote_db")));
    q.enablePropagationSchedule(session, "remote_db");
    assertEquals(24064, error(() -> q.enablePropagationSchedule(session, "remote_db")));
    q.unschedulePropagation(session, "remote_db");
    assertEquals(24042, error(() -> q.unschedulePropagation(session, "remote_db")));
  }

  @Test
  public void aBrowserEnumeratesInOrderWithoutRemoving() throws Exception
  {
    Queue q = TestDb.queue(session, "browse_q", TEXT);
    for (String s : new String[] { "one", "two", "three" })
      send(q, s);
    QueueBrowser browser = session.createBrowser(q);
    StringBuilder seen = new StringBuilder();
    for (Enumeration e = browser.getEnumeration(); e.hasMoreElements(); )
      seen.append(((TextMessage) e.nextElement()).getText()).append(' ');
    assertEquals("one two three ", seen.toString());
    // A second enumeration from the same browser is already empty, so messages it has shown are
    // not shown again.
    assertFalse(browser.getEnumeration().hasMoreElements());
    browser.close();
    // Browsing removed nothing: all three are still received in send order, and then none.
    assertEquals("one", receive(q));
    assertEquals("two", receive(q));
    assertEquals("three", receive(q));
    assertNull(receive(q));
  }

  @Test
  public void aTemporaryTopicCarriesMessagesUntilDeleted() throws Exception
  {
    TopicConnection tc = TestDb.topicConnection("ADMIN");
    String name;
    try
    {
      TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      TemporaryTopic t = ts.createTemporaryTopic();
      name = t.getTopicName();
      assertTrue(name.startsWith("TMPQ_"));
      // The connection is started before subscribing, so the subscriber created next receives the
      // publish within the 1000 ms wait.
      tc.start();
      TopicSubscriber sub = ts.createSubscriber(t);
      ts.createPublisher(t).publish(ts.createTextMessage("temp"));
      assertEquals("temp", ((TextMessage) sub.receive(1000)).getText());
      sub.close();
      // While it exists, the temporary topic is found by name like any topic; after delete it is
      // not.
      assertNotNull(ts.createTopic(name));
      t.delete();
      assertNull(ts.createTopic(name));
      // A second temporary topic is left undeleted, so the check after the connection closes shows
      // that closing drops it.
      name = ts.createTemporaryTopic().getTopicName();
    }
    finally
    {
      tc.close();
    }
    assertNull("closing the connection drops its temporary topics", session.createTopic(name));
  }
}
