/*
 * Integration tests for JMS message selectors on AQ queues and topics. Receivers, browsers and
 * durable subscribers must return exactly the messages a selector matches, in queue order, and
 * reject malformed selectors. sendFive puts five text messages, a to e, on a queue with varied
 * properties and headers. Each test compares the joined texts of what comes back, so "ac" means a
 * and c matched, in that order. texts walks a browser enumeration and drain empties a consumer.
 */
package oracle.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.junit.Test;

public class SelectorTest
{
  /**
   * Each test connects through the database named by SID and makes its own text-payload queue or
   * topic.
   */
  static final String SID = "SELECTORS", TEXT = "SYS.AQ$_JMS_TEXT_MESSAGE";

  /** Sends text messages "a".."e": color, size, flag, type, correlation id and priority vary. */
  static void sendFive(QueueSession session, Queue queue) throws Exception
  {
    QueueSender sender = session.createSender(queue);
    // The columns are text, color, size, flag, JMSType, JMSCorrelationID and priority, and a null
    // leaves that property or header unset. For example, c has no flag and no correlation id, and
    // d has no color.
    Object[][] rows = { { "a", "red", 1, true, "news", "c1", 4 }, { "b", "blue", 3, false, "news", "c2", 6 },
                        { "c", "red", 5, null, "urgent", null, 2 }, { "d", null, 7, true, null, "c1", 8 },
                        { "e", "o'neil_x", 2, false, "news", "c3", 4 } };
    for (Object[] r : rows)
    {
      TextMessage m = session.createTextMessage((String) r[0]);
      if (r[1] != null)
        m.setStringProperty("color", (String) r[1]);
      m.setIntProperty("size", (Integer) r[2]);
      if (r[3] != null)
        m.setBooleanProperty("flag", (Boolean) r[3]);
      m.setJMSType((String) r[4]);
      m.setJMSCorrelationID((String) r[5]);
      // Only e is non-persistent, which the JMSDeliveryMode case in
      // selectorRulesFollowJmsSemantics relies on; no message expires.
      sender.send(m, r[0].equals("e") ? DeliveryMode.NON_PERSISTENT : DeliveryMode.PERSISTENT,
                  (Integer) r[6], 0);
    }
  }

  static String texts(Enumeration<?> e) throws Exception
  {
    StringBuilder s = new StringBuilder();
    while (e.hasMoreElements())
      s.append(((TextMessage) e.nextElement()).getText());
    return s.toString();
  }

  /** Texts of all messages the consumer takes: the first may take a while, the rest are there. */
  static String drain(MessageConsumer c) throws Exception
  {
    StringBuilder s = new StringBuilder();
    // The first receive waits up to 1000 ms. The receiveNoWait calls after it stop at the first
    // empty poll, so the messages must already be there.
    for (Message m = c.receive(1000); m != null; m = c.receiveNoWait())
      s.append(((TextMessage) m).getText());
    return s.toString();
  }

  @Test
  public void receiverWithSelectorTakesOnlyMatchingMessagesInOrder() throws Exception
  {
    QueueConnection connection = TestDb.queueConnection(SID);
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = TestDb.queue(session, "recv_q", TEXT);
    sendFive(session, queue);
    connection.start();
    // a and c are red with priorities 4 and 2, so the first OR branch matches them. No correlation
    // id is x or y and no size lies between 10 and 20, so the other branches match nothing.
    assertEquals("ac", drain(session.createReceiver(queue,
      "color = 'red' AND NOT (JMSPriority > 5) OR JMSCorrelationID IN ('x', 'y') AND JMSType LIKE 'n%'"
      + " OR size BETWEEN 10 AND 20 AND color IS NULL")));
    // The selecting receiver removed a and c, so an unfiltered receiver gets the rest in order.
    assertEquals("bde", drain(session.createReceiver(queue)));
    connection.close();
  }

  @Test
  public void browserWithSelectorSeesOnlyMatchingMessagesAndRemovesNone() throws Exception
  {
    QueueConnection connection = TestDb.queueConnection(SID);
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = TestDb.queue(session, "browse_q", TEXT);
    sendFive(session, queue);
    connection.start();
    // a fails because size 1 halved is below 1. b (size 3) and e (size 2) pass the size branch, c
    // is urgent, and d with size 7 fails both.
    assertEquals("bce", texts(session.createBrowser(queue, "JMSType = 'urgent' OR size / 2 >= 1 AND size < 4")
                                .getEnumeration()));
    // Browsing removed nothing, so all five are still there, and the receiver then takes them all.
    assertEquals("abcde", texts(session.createBrowser(queue).getEnumeration()));
    assertEquals("abcde", drain(session.createReceiver(queue)));
    connection.close();
  }

  /** The rules of the selector language, each checked on the five messages through a browser. */
  @Test
  public void selectorRulesFollowJmsSemantics() throws Exception
  {
    QueueConnection connection = TestDb.queueConnection(SID);
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = TestDb.queue(session, "rules_q", TEXT);
    sendFive(session, queue);
    connection.start();
    // Each pair is a selector and the texts it must match. For -size * 2 + 20 > 10 + 1, a gives
    // 18, b 14 and e 16, which pass, while c gives 10 and d 6, which fail, hence abe. In the last
    // case d has size 7 but flag true, so only the two red messages match.
    String[][] cases = {
      { "color <> 'red'", "be" },                       // a missing property is unknown, not unequal
      { "NOT color = 'red'", "be" },
      { "color IS NULL OR JMSCorrelationID IS NULL", "cd" },
      { "flag", "ad" }, { "NOT flag", "be" }, { "flag = FALSE", "be" },
      { "color LIKE 'o''n%\\_x' ESCAPE '\\'", "e" }, { "color LIKE '_e%'", "ac" },
      { "color NOT IN ('red', 'blue')", "e" }, { "size NOT BETWEEN 2 AND 5", "ad" },
      { "-size * 2 + 20 > 10 + 1", "abe" },             // precedence of unary minus, * and +
      { "size = '1'", "" }, { "color = 1", "" },         // different types never match
      { "JMSDeliveryMode = ('NON_PERSISTENT')", "e" }, { "JMSPriority = 4 AND size > 1", "e" },
      { "color = 'red' OR size > 6 AND flag = FALSE", "ac" }, // AND binds tighter than OR
    };
    for (String[] c : cases)
      assertEquals(c[0], c[1], texts(session.createBrowser(queue, c[0]).getEnumeration()));
    // Browsing gives message c, the only one with size 5, without removing it.
    Message first = (Message) session.createBrowser(queue, "size = 5").getEnumeration().nextElement();
    // The id is lowercased and its ID: prefix put back, so only the case of the hex part differs,
    // and it must still select c.
    assertEquals("c", texts(session.createBrowser(queue, "JMSMessageID = '" + first.getJMSMessageID()
                                                  .toLowerCase().replace("id:", "ID:") + "'").getEnumeration()));
    // the old-style message-id selector (servers before 8.2) keeps its match when asked twice
    AQjmsSelector by_id = new AQjmsSelector("JMSMessageID = '" + first.getJMSMessageID() + "'", 10, 1, false);
    // A browser built directly on the old-style selector; the extra hasMoreElements call makes the
    // enumeration answer twice for the same element.
    Enumeration<?> e = new AQjmsQueueBrowser(session, queue, 10, 1, null, by_id, null).getEnumeration();
    e.hasMoreElements();  // texts asks again before taking the element
    assertEquals("c", texts(e));
    connection.close();
  }

  @Test
  public void invalidSelectorsAreRefusedWhenTheConsumerIsCreated() throws Exception
  {
    QueueConnection connection = TestDb.queueConnection(SID);
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = TestDb.queue(session, "invalid_q", TEXT);
    TopicConnection tconnection = TestDb.topicConnection(SID);
    TopicSession tsession = tconnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic topic = TestDb.topic(tsession, "invalid_t", TEXT);
    // Broken syntax, type clashes, a header not allowed in selectors, a bad ESCAPE, an unclosed
    // string and an overlong expression. The last is 100 copies of "x=1 OR " followed by x=1, 703
    // characters in all.
    String[] bad = { "color = ", "color == 'red'", "size > 'a'", "JMSExpiration > 0", "(color = 'red'",
                     "color LIKE 'a' ESCAPE 'ab'", "size + 'x' = 1", "color # 1", "'abc",
                     new String(new char[100]).replace("\0", "x=1 OR ") + "x=1" };  // its rule is over 4000
    for (int i = 0; i < bad.length; i++)
    {
      try
      {
        // Index modulo 3 picks the receiver, browser or durable subscriber path in turn; the
        // overlong selector, at index 9, goes to the receiver.
        if (i % 3 == 0)
          session.createReceiver(queue, bad[i]);
        else if (i % 3 == 1)
          session.createBrowser(queue, bad[i]);
        else
          tsession.createDurableSubscriber(topic, "sub" + i, bad[i], false);
        fail(bad[i]);
      }
      catch (AQjmsInvalidSelectorException e)
      {
        assertEquals(bad[i], 159, e.err_code);      // the linking form sets no error code string
      }
    }
    connection.close();
    tconnection.close();
  }

  @Test
  public void oldStyleQueueSelectorTakesMessageAndCorrelationIds() throws Exception
  {
    // The 32 hex digits after ID: give the 16 bytes 0 to 15, and the mixed-case 0E0f shows that
    // digit case does not matter. The test expects type 30 for this message-id form.
    AQjmsSelector s = new AQjmsSelector("JMSMessageID = 'ID:000102030405060708090A0B0C0D0E0f'", 10, 1, false);
    assertEquals(30, s.getSelectorType());
    assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }, s.getSelectorMessageId());
    // Spaces around the selector are accepted and the doubled quote becomes one quote; this
    // correlation-id form is expected to give type 20.
    s = new AQjmsSelector(" JMSCorrelationID = 'it''s' ", 10, 1, false);
    assertEquals(20, s.getSelectorType());
    assertEquals("it's", s.getSelectorCorrelationId());
    // Any condition next to the correlation id gives type 0, and no correlation id is kept.
    s = new AQjmsSelector("JMSCorrelationID = 'a' AND x = 1", 10, 1, false);
    assertEquals(0, s.getSelectorType());
    assertNull(s.getSelectorCorrelationId());
    try
    {
      // An id with too few hex digits must be refused when the selector is built.
      new AQjmsSelector("JMSMessageID = 'ID:12'", 10, 1, false);
      fail();
    }
    catch (InvalidSelectorException e)
    {
    }
  }

  @Test
  public void durableSubscriberGetsMatchingPublishedMessagesAndNoLocalSkipsOwn() throws Exception
  {
    TopicConnection c1 = TestDb.topicConnection(SID), c2 = TestDb.topicConnection(SID);
    TopicSession s1 = c1.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    TopicSession s2 = c2.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic topic = TestDb.topic(s1, "sel_t", TEXT);
    // red has noLocal false, so it also gets messages from its own connection: 1 and 3 by color
    // and 4 by priority 9.
    MessageConsumer red = s1.createDurableSubscriber(topic, "red", "color = 'red' OR JMSPriority = 9", false);
    // noLocal true skips messages published on c1's connection. So remote gets only p2's messages
    // 3 and 4, and remote_red gets only the red one, 3.
    MessageConsumer remote = s1.createDurableSubscriber(topic, "remote", null, true);
    MessageConsumer remoteRed = s1.createDurableSubscriber(topic, "remote_red", "color = 'red'", true);
    TopicPublisher p1 = s1.createPublisher(topic), p2 = s2.createPublisher(topic);
    Object[][] sent = { { "1", "red", p1, 4 }, { "2", "blue", p1, 4 }, { "3", "red", p2, 4 }, { "4", null, p2, 9 } };
    for (Object[] m : sent)
    {
      TextMessage t = s1.createTextMessage((String) m[0]);
      if (m[1] != null)
        t.setStringProperty("color", (String) m[1]);
      ((TopicPublisher) m[2]).publish(t, DeliveryMode.PERSISTENT, (Integer) m[3], 0);
    }
    // Only c1, which owns the subscribers, is started; c2 only publishes.
    c1.start();
    assertEquals("134", drain(red));
    assertEquals("34", drain(remote));
    assertEquals("3", drain(remoteRed));
    c1.close();
    c2.close();
  }
}
