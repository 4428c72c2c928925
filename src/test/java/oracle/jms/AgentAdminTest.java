/*
 * Runs the agent administration calls of AQjmsSession and the remote subscriber path on a topic.
 * Expected failures are checked by vendor error number through expectError. A step that succeeds
 * once is then repeated to show that the repeat is refused.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.junit.Test;

public class AgentAdminTest
{
  private static void expectError(int code, JmsCall call) throws Exception
  {
    try
    {
      call.run();
      // fail throws AssertionError, which the catch does not take, so a call that returns normally
      // fails the test.
      fail("expected error " + code);
    }
    catch (AQjmsException e)
    {
      assertEquals(code, e.getErrorNumber());
    }
  }

  interface JmsCall
  {
    void run() throws JMSException;
  }

  @Test
  public void agentsAreCreatedMappedBoundAndDropped() throws Exception
  {
    TopicConnection connection = TestDb.topicConnection("AGENTS");
    final AQjmsSession session =
      (AQjmsSession) connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    session.createAQAgent("web_agent");
    // Creating an existing agent, unbinding an unbound agent and dropping a dropped agent each
    // fail with their own number.
    expectError(24089, () -> session.createAQAgent("web_agent", true, false, null));
    session.alterAQAgent("web_agent", true, true, "cn=web");
    session.enableDBAccess("web_agent", "scott");
    // This agent has only a name and a null address; it is bound to the same cn=web name given to
    // alterAQAgent above.
    final AQjmsAgent agent = new AQjmsAgent("web_agent", null, 0);
    session.bindAgent(agent, "cn=web");
    session.unbindAgent(agent);
    expectError(24090, () -> session.unbindAgent(agent));
    session.disableDBAccess("web_agent", "scott");
    session.dropAQAgent("web_agent");
    expectError(24088, () -> session.dropAQAgent("web_agent"));
    connection.close();
  }

  @Test
  public void remoteSubscriberNeedsAnAddressAndTakesPublishedMessages() throws Exception
  {
    TopicConnection connection = TestDb.topicConnection("AGENTS");
    final TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    final Topic topic = TestDb.topic(session, "remote_t", "SYS.AQ$_JMS_TEXT_MESSAGE");
    final AQjmsSession s = (AQjmsSession) session;
    final AQjmsAgent no_address = new AQjmsAgent("far", null, 0);
    // A remote subscriber needs an address, so the agent without one is refused with 197.
    expectError(197, () -> s.createRemoteSubscriber(topic, no_address, null));
    AQjmsAgent far = new AQjmsAgent("far", "scott.far_q", 0);
    s.createRemoteSubscriber(topic, far, null);
    session.createPublisher(topic).publish(session.createTextMessage("to far"));
    connection.start();
    // The receiver for the subscriber name far takes the message published to the topic. After
    // unsubscribe, the next publish is not delivered to it.
    TextMessage got = (TextMessage) s.createTopicReceiver(topic, "far", null).receiveNoWait();
    assertEquals("to far", got.getText());
    s.unsubscribe(topic, far);
    session.createPublisher(topic).publish(session.createTextMessage("dropped"));
    assertNull(s.createTopicReceiver(topic, "far", null).receiveNoWait());
    connection.close();
  }
}
