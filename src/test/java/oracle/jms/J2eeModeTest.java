/*
 * Checks JMS-rule behaviour with J2EE-compliant mode on. The queue table is multi-consumer and
 * sorted by priority, then enqueue time. Durable subscribers must see higher priority first, and
 * selectors on JMSPriority must filter. Messages published while a durable subscriber is closed
 * must be kept for it. Re-creating a durable subscription with a new selector must start it
 * afresh.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;

import oracle.AQ.AQQueueTableProperty;

import org.junit.Test;

/**
 * J2EE-compliant mode, which is read once per JVM: this test runs in a surefire execution of its
 * own with -Doracle.jms.j2eeCompliant=true (see the pom).
 */
public class J2eeModeTest
{
  @Test
  public void prioritiesSelectorsAndDurableSubscriptionsFollowJmsRules() throws Exception
  {
    // The test stops at once if the JVM is not in that mode, since every later check depends on
    // it.
    assertTrue(AQjmsConstants.isJ2eeCompliant());
    TopicConnection connection = TestDb.topicConnection("J2EE");
    AQjmsSession session = (AQjmsSession) connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    AQQueueTableProperty property = new AQQueueTableProperty("SYS.AQ$_JMS_TEXT_MESSAGE");
    property.setMultiConsumer(true);
    // Priority comes before enqueue time, so the priority-7 message, published second, is received
    // first.
    property.setSortOrder("PRIORITY,ENQ_TIME");
    Topic topic = session.createTopic(session.createQueueTable("scott", "j2ee_qt", property), "j2ee_t",
                                      new AQjmsDestinationProperty());
    ((AQjmsDestination) topic).start(session, true, true);
    connection.start();
    TopicSubscriber all = session.createDurableSubscriber(topic, "all");
    // The selector JMSPriority > 5 admits only the priority-7 message of the two.
    TopicSubscriber high = session.createDurableSubscriber(topic, "high", "JMSPriority > 5", false);
    TopicPublisher publisher = session.createPublisher(topic);
    publisher.publish(session.createTextMessage("low"), DeliveryMode.PERSISTENT, 2, 0);
    publisher.publish(session.createTextMessage("high"), DeliveryMode.PERSISTENT, 7, 0);
    Message first = all.receive(1000);
    assertEquals("high", ((TextMessage) first).getText());
    assertEquals(7, first.getJMSPriority());
    assertEquals("low", ((TextMessage) all.receive(1000)).getText());
    assertEquals("high", ((TextMessage) high.receive(1000)).getText());
    assertNull(high.receiveNoWait());

    all.close();
    high.close();
    // Published at priority 8 while both subscribers are closed; the durable subscription "all"
    // keeps it for its next subscriber.
    publisher.publish(session.createTextMessage("while closed"), DeliveryMode.PERSISTENT, 8, 0);
    all = session.createDurableSubscriber(topic, "all");
    assertEquals("while closed", ((TextMessage) all.receive(1000)).getText());
    // Re-creating "high" with a different selector replaces the subscription under JMS rules. The
    // priority-8 message matched the old selector too, yet it is gone, so receiveNoWait returns
    // null.
    high = session.createDurableSubscriber(topic, "high", "JMSPriority >= 0", false);
    assertNull(high.receiveNoWait());
    // The subscriber is closed before unsubscribe, which JMS requires for a subscription in use.
    high.close();
    session.unsubscribe("high");
    // Default priority and delivery mode; "all" must still receive after "high" was removed.
    publisher.publish(session.createTextMessage("after"));
    assertEquals("after", ((TextMessage) all.receive(1000)).getText());
    connection.close();
  }
}
