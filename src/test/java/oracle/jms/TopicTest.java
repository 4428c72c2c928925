/*
 * Checks topic behaviour on the TOPICS database: durable and nondurable subscribers, listeners,
 * recipient lists, browsers, selectors and no-local, transactions, and refused calls. open makes a
 * fresh connection and non-transacted session, starts it, and optionally creates a topic through
 * TestDb; the @After method closes whichever connection open made last. Listener tests reuse
 * SessionModesTest.Recorder.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;

import org.junit.After;
import org.junit.Test;

public class TopicTest
{
  static final String TEXT = "SYS.AQ$_JMS_TEXT_MESSAGE";
  TopicConnection connection;
  TopicSession session;

  /**
   * Each call overwrites both fields, so a test calling it twice must close the first connection
   * itself; a null name opens the connection only, for tests that look up or create destinations
   * on their own.
   */
  Topic open(String topic_name) throws Exception
  {
    connection = TestDb.topicConnection("TOPICS");
    session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    connection.start();
    return topic_name == null ? null : TestDb.topic(session, topic_name, TEXT);
  }

  @After
  public void close() throws Exception
  {
    if (connection != null)
      connection.close();
  }

  static String text(MessageConsumer c) throws JMSException
  {
    // Waits up to 1 s and returns null on timeout; a non-text message fails the cast.
    TextMessage m = (TextMessage) c.receive(1000);
    return m == null ? null : m.getText();
  }

  void publish(Topic topic, String... texts) throws JMSException
  {
    TopicPublisher p = session.createPublisher(topic);
    for (String t : texts)
      p.publish(session.createTextMessage(t));
  }

  @Test
  public void twoDurableSubscribersEachGetEveryMessageInOrder() throws Exception
  {
    Topic topic = open("two_t");
    TopicSubscriber a = session.createDurableSubscriber(topic, "a");
    TopicSubscriber b = session.createDurableSubscriber(topic, "b");
    publish(topic, "one", "two", "three");
    // Each durable subscriber gets its own copy of every publication, in publish order, and
    // nothing more.
    for (TopicSubscriber s : new TopicSubscriber[] { a, b })
    {
      assertEquals("one", text(s));
      assertEquals("two", text(s));
      assertEquals("three", text(s));
      assertNull(s.receiveNoWait());
    }
  }

  @Test
  public void subscriberListenersGetPublishedMessages() throws Exception
  {
    Topic topic = open("lsn_t");
    // Recorder(2) makes the first await wait for both publications.
    SessionModesTest.Recorder durable = new SessionModesTest.Recorder(2);
    SessionModesTest.Recorder plain = new SessionModesTest.Recorder(2);
    session.createDurableSubscriber(topic, "d").setMessageListener(durable);
    session.createSubscriber(topic).setMessageListener(plain);
    publish(topic, "one", "two");
    assertEquals("[one, two]", durable.await(1));
    assertEquals("[one, two]", plain.await(1));
  }

  @Test
  public void durableSubscriptionKeepsMessagesUntilUnsubscribed() throws Exception
  {
    Topic topic = open("keep_t");
    // The subscription outlives the closed subscriber and the closed connection: reconnecting
    // under the same name, with the topic looked up by name, still yields "while closed".
    session.createDurableSubscriber(topic, "keeper").close();
    publish(topic, "while closed");
    connection.close();
    open(null);
    topic = session.createTopic("keep_t");
    TopicSubscriber s = session.createDurableSubscriber(topic, "keeper");
    assertEquals("while closed", text(s));
    s.close();
    // After unsubscribe the subscription is gone: lookup returns null and a second unsubscribe
    // throws.
    session.unsubscribe("keeper");
    publish(topic, "after");
    assertNull(((AQjmsSession) session).getDurableSubscriber(topic, "keeper"));
    try
    {
      session.unsubscribe("keeper");
      fail();
    }
    catch (JMSException e)
    {
    }
  }

  @Test
  public void nondurableSubscriberLivesWhileOpen() throws Exception
  {
    Topic topic = open("nd_t");
    TopicSubscriber s = session.createSubscriber(topic);
    publish(topic, "live");
    assertEquals("live", text(s));
    // A nondurable subscriber is registered under the generated name cons_name while open and
    // removed when closed.
    String name = ((AQjmsConsumer) s).cons_name;
    assertNotNull(((AQjmsSession) session).getDurableSubscriber(topic, name));
    s.close();
    assertNull(((AQjmsSession) session).getDurableSubscriber(topic, name));
  }

  @Test
  public void publishingWithNoSubscribersSucceeds() throws Exception
  {
    Topic topic = open("none_t");
    // Publishing with no subscriber does not throw, and a subscriber created later does not see
    // the earlier message.
    publish(topic, "nobody");
    TopicSubscriber s = session.createDurableSubscriber(topic, "late");
    assertNull(s.receiveNoWait());
  }

  @Test
  public void recipientListReachesOnlyTheNamedReceiver() throws Exception
  {
    Topic topic = open("rcpt_t");
    TopicSubscriber other = session.createDurableSubscriber(topic, "other");
    AQjmsTopicPublisher p = (AQjmsTopicPublisher) session.createPublisher(topic);
    // The recipient list addresses only agent "rcv"; a topic receiver under that name gets the
    // message while durable subscriber "other" gets nothing.
    p.publish(session.createTextMessage("direct"), new AQjmsAgent[] { new AQjmsAgent("rcv", null, 0) });
    AQjmsTopicReceiver r = ((AQjmsSession) session).createTopicReceiver(topic, "rcv", null);
    assertEquals("direct", text(r));
    assertNull(other.receiveNoWait());
  }

  @Test
  public void topicBrowserSeesWithoutRemovingAndPurgesSeen() throws Exception
  {
    Topic topic = open("brw_t");
    TopicSubscriber s = session.createDurableSubscriber(topic, "watched");
    publish(topic, "x", "y");
    // This browser leaves messages in place: after reading "x" more remain.
    Enumeration e = ((AQjmsSession) session).createBrowser(topic, "watched").getEnumeration();
    assertEquals("x", ((TextMessage) e.nextElement()).getText());
    assertTrue(e.hasMoreElements());
    // The browser made with true can purge: purgeSeen removes for that subscriber what its
    // enumeration returned, x and y, while "z", published after browsing, stays and is the only
    // message s receives.
    TopicBrowser browser = ((AQjmsSession) session).createBrowser(topic, "watched", true);
    e = browser.getEnumeration();
    assertEquals("x", ((TextMessage) e.nextElement()).getText());
    assertEquals("y", ((TextMessage) e.nextElement()).getText());
    assertFalse(e.hasMoreElements());
    publish(topic, "z");
    browser.purgeSeen();
    assertEquals("z", text(s));
    assertNull(s.receiveNoWait());
  }

  @Test
  public void getDurableSubscriberFindsAnExistingSubscription() throws Exception
  {
    Topic topic = open("get_t");
    session.createDurableSubscriber(topic, "there").close();
    publish(topic, "kept");
    // An existing subscription is found and its pending message received; an unknown name yields
    // null.
    TopicSubscriber s = ((AQjmsSession) session).getDurableSubscriber(topic, "there");
    assertEquals("kept", text(s));
    assertNull(((AQjmsSession) session).getDurableSubscriber(topic, "missing"));
  }

  @Test
  public void destinationsAreRefusedInTheWrongKindOfTable() throws Exception
  {
    open(null);
    AQjmsSession s = (AQjmsSession) session;
    AQQueueTable single = s.createQueueTable("scott", "single_qt", new AQQueueTableProperty(TEXT));
    AQQueueTableProperty p = new AQQueueTableProperty(TEXT);
    p.setMultiConsumer(true);
    AQQueueTable multi = s.createQueueTable("scott", "multi_qt", p);
    try
    {
      // A topic in a single-consumer table is refused with code 142, a queue in a multi-consumer
      // table with 144.
      s.createTopic(single, "bad_t", new AQjmsDestinationProperty());
      fail();
    }
    catch (JMSException e)
    {
      assertEquals("142", e.getErrorCode());
    }
    try
    {
      s.createQueue(multi, "bad_q", new AQjmsDestinationProperty());
      fail();
    }
    catch (JMSException e)
    {
      assertEquals("144", e.getErrorCode());
    }
    // Looking up names that do not exist returns null instead of throwing.
    assertNull(s.createTopic("no_such_t"));
    assertNull(s.createQueue("no_such_q"));
  }

  TextMessage colored(String text, String color) throws JMSException
  {
    TextMessage m = session.createTextMessage(text);
    m.setStringProperty("color", color);
    return m;
  }

  @Test
  public void selectorsNoLocalAndAlteredSubscriptionsFilterPublications() throws Exception
  {
    Topic topic = open("sel_t");
    // red selects color 'red'; remote has no-local set, so publications from this connection never
    // reach it.
    TopicSubscriber red = session.createDurableSubscriber(topic, "red", "color = 'red'", false);
    TopicSubscriber remote = session.createDurableSubscriber(topic, "remote", null, true);
    TopicPublisher p = session.createPublisher(topic);
    p.publish(colored("r1", "red"));
    p.publish(colored("b1", "blue"));
    assertEquals("r1", text(red));
    assertNull(red.receiveNoWait());
    assertNull(remote.receiveNoWait());
    red.close();
    // Reopening "red" with another selector alters the subscription, so of r2 and b2 only b2
    // arrives.
    red = session.createDurableSubscriber(topic, "red", "color = 'blue'", false);
    p.publish(colored("r2", "red"));
    p.publish(colored("b2", "blue"));
    assertEquals("b2", text(red));
    assertNull(red.receiveNoWait());
    // A publication over a second connection is not local, so remote receives it.
    TopicConnection other = TestDb.topicConnection("TOPICS");
    TopicSession os = other.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    os.createPublisher(topic).publish(os.createTextMessage("from afar"));
    other.close();
    assertEquals("from afar", text(remote));
  }

  @Test
  public void browsersAndTopicReceiversApplyTheirSelectorsAtDequeue() throws Exception
  {
    Topic topic = open("bsel_t");
    session.createDurableSubscriber(topic, "all").close();
    AQjmsTopicPublisher p = (AQjmsTopicPublisher) session.createPublisher(topic);
    p.publish(colored("r", "red"));
    p.publish(colored("b", "blue"));
    // Browser selectors apply at dequeue: of r and b only b is enumerated; the topic receiver's
    // selector likewise skips r2.
    Enumeration e = ((AQjmsSession) session).createBrowser(topic, "all", "color = 'blue'").getEnumeration();
    assertEquals("b", ((TextMessage) e.nextElement()).getText());
    assertFalse(e.hasMoreElements());
    AQjmsAgent[] to = { new AQjmsAgent("rcv", null, 0) };
    p.publish(colored("r2", "red"), to);
    p.publish(colored("b2", "blue"), to);
    AQjmsTopicReceiver r = ((AQjmsSession) session).createTopicReceiver(topic, "rcv", "color = 'blue'");
    assertEquals("b2", text(r));
    assertNull(r.receiveNoWait());
  }

  @Test
  public void topicBrowserByOldStyleMessageIdKeepsItsMatchWhenAskedTwice() throws Exception
  {
    Topic topic = open("msgid_t");
    session.createDurableSubscriber(topic, "all").close();
    TextMessage x = session.createTextMessage("x");
    session.createPublisher(topic).publish(x);
    AQjmsSelector by_id = new AQjmsSelector("JMSMessageID = '" + x.getJMSMessageID() + "'", 10, 1, false);
    Enumeration e = new AQjmsTopicBrowser(session, topic, 20, 1, "all", by_id, null).getEnumeration();
    // Asking hasMoreElements twice must not consume the match: nextElement still returns "x", and
    // then the enumeration is empty.
    assertTrue(e.hasMoreElements());
    assertTrue(e.hasMoreElements());
    assertEquals("x", ((TextMessage) e.nextElement()).getText());
    assertFalse(e.hasMoreElements());
  }

  @Test
  public void transactedPublishAndReceiveFollowCommitAndRollback() throws Exception
  {
    Topic topic = open("tx_t");
    TopicSubscriber s = session.createDurableSubscriber(topic, "txs");
    // A transacted session on the same connection: its publications are invisible until commit,
    // and rollback discards "dropped".
    TopicSession tx = connection.createTopicSession(true, Session.SESSION_TRANSACTED);
    TopicPublisher p = tx.createPublisher(topic);
    p.publish(tx.createTextMessage("dropped"));
    tx.rollback();
    p.publish(tx.createTextMessage("kept"));
    assertNull(s.receiveNoWait());
    tx.commit();
    // The transacted session takes over the same subscription and the first subscriber is closed;
    // rolling back after the receive redelivers "kept" flagged as redelivered, and the commit
    // consumes it.
    TopicSubscriber ts = ((AQjmsSession) tx).getDurableSubscriber(topic, "txs");
    s.close();
    assertEquals("kept", text(ts));
    tx.rollback();
    TextMessage again = (TextMessage) ts.receive(1000);
    assertEquals("kept", again.getText());
    assertTrue(again.getJMSRedelivered());
    tx.commit();
    assertNull(ts.receiveNoWait());
  }

  @Test
  public void subscriptionCallsRefuseBadNamesAndDestinations() throws Exception
  {
    Topic topic = open("err_t");
    AQjmsSession s = (AQjmsSession) session;
    javax.jms.Queue queue = TestDb.queue(session, "err_q", TEXT);
    TopicSubscriber alpha = s.createDurableSubscriber(topic, "alpha");
    // A queue, a null name and an empty name are each refused when creating a durable subscriber.
    for (Object[] c : new Object[][] { { queue, "q" }, { topic, null }, { topic, "" } })
    {
      try
      {
        s.createDurableSubscriber((Topic) c[0], (String) c[1]);
        fail();
      }
      catch (JMSException e)
      {
      }
    }
    try
    {
      s.unsubscribe(topic, "never");
      fail();
    }
    catch (JMSException e)
    {
      // Unsubscribing a name never subscribed fails with error number 24035.
      assertEquals(24035, ((AQjmsException) e).getErrorNumber());
    }
    // The refused calls leave subscription alpha working.
    publish(topic, "for alpha");
    assertEquals("for alpha", text(alpha));
  }
}
