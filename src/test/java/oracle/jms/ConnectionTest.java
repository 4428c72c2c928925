/*
 * Integration tests for obtaining AQ JMS connections from a local database. Each route must give a
 * connection that carries a message, or fail in the expected way: a URL with empty or null
 * properties, a data source, host and SID with a driver name, an OCI URL, a wrapped JDBC
 * connection, an OCI pool, a JNDI name and a directory entry. Most tests pass a new connection to
 * roundTrip, which makes a queue, sends on one session, receives on another and then closes the
 * connection. Two reflection proxies act as a JNDI naming service and an LDAP directory for the
 * tests that resolve factories by name.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.Reference;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.spi.InitialContextFactory;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.pool.OracleOCIConnectionPool;

import org.junit.Test;

public class ConnectionTest
{
  static final String SID = "CONNS", URL = "jdbc:oracle:thin:@localhost:1521:" + SID;

  /**
   * Builds a data source on URL for the fixed user. The password alone decides whether connections
   * from it succeed, which lets wrongPasswordIsASecurityErrorOnEveryPath put a bad password inside
   * the source.
   */
  static OracleDataSource dataSource(String password) throws Exception
  {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL(URL);
    ds.setUser("scott");
    ds.setPassword(password);
    return ds;
  }

  /** A text message goes through a queue of its own over two sessions of the connection. */
  static void roundTrip(QueueConnection connection, String queue_name) throws Exception
  {
    // The receiver lives on a second session, so the message has to go through the queue rather
    // than stay within one session.
    QueueSession first = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueSession second = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    // Each caller passes its own queue name, so messages left by other calls cannot be read here.
    Queue queue = TestDb.queue(first, queue_name, "SYS.AQ$_JMS_TEXT_MESSAGE");
    // Receiving needs a started connection; without start the receive would get nothing within its
    // 1000 ms.
    connection.start();
    first.createSender(queue).send(first.createTextMessage(queue_name));
    // The body is the queue name, so a match shows that this message came back and not one from
    // another queue; receive waits at most 1000 ms.
    assertEquals(queue_name, ((TextMessage) second.createReceiver(queue).receive(1000)).getText());
    // The connection is closed here, so callers must not use it after the call.
    connection.close();
  }

  @Test
  public void eachWayOfConnectingCarriesMessages() throws Exception
  {
    // Properties given as an empty object here and as null on the next call must both work.
    roundTrip(AQjmsFactory.getQueueConnectionFactory(URL, new Properties())
              .createQueueConnection("scott", "tiger"), "url_q");
    roundTrip(AQjmsFactory.getQueueConnectionFactory(URL, null)
              .createQueueConnection("scott", "tiger"), "url2_q");
    // The credentials come from the data source, so the no-argument createQueueConnection is used.
    roundTrip(AQjmsFactory.getQueueConnectionFactory(dataSource("tiger")).createQueueConnection(), "ds_q");
    // Connection details are given as host, SID, port and the oci8 driver name instead of a URL.
    roundTrip(AQjmsFactory.getQueueConnectionFactory("localhost", SID, 1521, "oci8")
              .createQueueConnection("scott", "tiger"), "oci_q");
    Properties pool = new Properties();
    pool.setProperty("user", "scott");
    pool.setProperty("password", "tiger");
    // User and password travel in the properties, so again no credentials are passed at connect.
    roundTrip(AQjmsFactory.getQueueConnectionFactory("jdbc:oracle:oci8:@" + SID, pool)
              .createQueueConnection(), "ocurl_q");
  }

  @Test
  public void handedInJdbcConnectionServesOneSession() throws Exception
  {
    // The JDBC connection is opened outside JMS and then wrapped; the checks after close show the
    // JMS connection does not close it.
    Connection jdbc = DriverManager.getConnection(URL, "scott", "tiger");
    QueueConnection connection = AQjmsQueueConnectionFactory.createQueueConnection(jdbc);
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = TestDb.queue(session, "jdbc_q", "SYS.AQ$_JMS_TEXT_MESSAGE");
    connection.start();
    session.createSender(queue).send(session.createTextMessage("jdbc"));
    assertEquals("jdbc", ((TextMessage) session.createReceiver(queue).receive(1000)).getText());
    try
    {
      // A second session on the wrapped JDBC connection must be refused with error code 106,
      // because this connection serves only one session.
      connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      fail();
    }
    catch (JMSException e)
    {
      assertEquals("106", e.getErrorCode());
    }
    connection.close();
    // Closing the JMS connection leaves the handed-in JDBC connection open, so the test closes it
    // itself.
    assertTrue(!jdbc.isClosed());
    jdbc.close();
  }

  @Test
  public void wrongPasswordIsASecurityErrorOnEveryPath() throws Exception
  {
    Properties props = new Properties();
    props.setProperty("user", "scott");
    props.setProperty("password", "wrong");
    // Every factory gets the wrong password passed explicitly. The data-source entry was built
    // with the right password, so the explicit wrong one must override it.
    QueueConnectionFactory[] factories = {
      AQjmsFactory.getQueueConnectionFactory(URL, new Properties()),
      AQjmsFactory.getQueueConnectionFactory(URL, null),
      AQjmsFactory.getQueueConnectionFactory(dataSource("tiger")),
      AQjmsFactory.getQueueConnectionFactory("localhost", SID, 1521, "oci8"),
      AQjmsFactory.getQueueConnectionFactory("jdbc:oracle:oci8:@" + SID, new Properties()) };
    for (QueueConnectionFactory f : factories)
      try
      {
        // Any other exception escapes and fails the test; a successful connect reaches fail, which
        // names the factory.
        f.createQueueConnection("scott", "wrong");
        fail(f.toString());
      }
      catch (JMSSecurityException e)
      {
      }
    // Here the wrong password sits inside the factory, in the data source or in the properties,
    // and no credentials are passed at connect.
    QueueConnectionFactory[] no_user = {
      AQjmsFactory.getQueueConnectionFactory(dataSource("wrong")),
      AQjmsFactory.getQueueConnectionFactory(URL, props) };
    for (QueueConnectionFactory f : no_user)
      try
      {
        f.createQueueConnection();
        fail(f.toString());
      }
      catch (JMSSecurityException e)
      {
      }
  }

  @Test
  public void exceptionListenerPingsQuietlyUntilTheDatabaseGoesAway() throws Exception
  {
    // A Vector, so the listener's adds, which arrive while the test thread sleeps, and the test's
    // size checks are synchronized.
    final List<JMSException> reported = new Vector<JMSException>();
    ExceptionListener listener = new ExceptionListener()
    {
      public void onException(JMSException e)
      {
        reported.add(e);
      }
    };
    Connection jdbc = DriverManager.getConnection(URL, "scott", "tiger");
    AQjmsConnection connection = (AQjmsConnection) AQjmsQueueConnectionFactory.createQueueConnection(jdbc);
    // The ping period of 100 ms is set while no listener is in place, and the listener is set
    // after it; the getter must then return that same object.
    connection.setExceptionListener(null);
    connection.setPingPeriod(100);
    connection.setExceptionListener(listener);
    assertEquals(listener, connection.getExceptionListener());
    connection.start();
    // Five ping periods with a live database must report nothing.
    Thread.sleep(500);
    assertEquals(0, reported.size());
    // Closing the JDBC connection under the JMS connection makes the pings fail. After another
    // five periods exactly one report is expected, not one per failed ping.
    jdbc.close();
    Thread.sleep(500);
    assertEquals(1, reported.size());
    // a connection on the program's own pool stays open when the pool goes; a listener can be set again
    OracleOCIConnectionPool pool = new OracleOCIConnectionPool("scott", "tiger", "jdbc:oracle:oci8:@" + SID, null);
    // A topic connection on the OCI pool; closing the pool must call the listener once more, which
    // brings the count to 2.
    AQjmsConnection pooled = (AQjmsConnection) AQjmsTopicConnectionFactory.createTopicConnection(pool);
    pooled.setExceptionListener(null);
    pooled.setPingPeriod(100);
    pooled.setExceptionListener(listener);
    pooled.start();
    pool.close();
    Thread.sleep(500);
    assertEquals(2, reported.size());
    // Setting the listener must still be accepted on a connection that has already reported.
    pooled.setExceptionListener(listener);
    pooled.close();
  }

  /** The naming service of the program's host: data sources under "jdbc/", nothing else. */
  public static class Directory implements InitialContextFactory
  {
    /**
     * Returns a Context proxy whose lookup gives a data source for jdbc/scott and a plain String
     * for any other name, so callers meet both a usable and an unusable bound object. Every other
     * Context method answers null. New initial contexts use this class through the
     * INITIAL_CONTEXT_FACTORY system property, which factoriesComeFromJndiNamesAndDirectoryEntries
     * sets. That is why the class is public and static with the default constructor.
     */
    public Context getInitialContext(Hashtable<?, ?> env)
    {
      return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
        new InvocationHandler()
        {
          public Object invoke(Object proxy, Method m, Object[] args) throws Exception
          {
            if (!m.getName().equals("lookup"))
              return null;
            return args[0].equals("jdbc/scott") ? dataSource("tiger") : "not a data source";
          }
        });
    }
  }

  /** A directory context whose every entry carries the given generic attribute values. */
  static DirContext ldap(String... values)
  {
    // A single multi-valued attribute under the generic attribute id holds every key=value string
    // given. For example, ldap("host=localhost", "port=1521") gives one attribute with two values.
    final BasicAttribute generic = new BasicAttribute(AQjmsConstants.LDAP_GEN_ATTR);
    for (String v : values)
      generic.add(v);
    final BasicAttributes attributes = new BasicAttributes();
    attributes.put(generic);
    // One handler serves both proxies. search on the context returns an enumeration proxy backed
    // by this same handler. Any other call, on the context or on the enumeration, answers with the
    // single entry cn=f that carries those attributes.
    InvocationHandler search = new InvocationHandler()
    {
      public Object invoke(Object proxy, Method m, Object[] args)
      {
        if (m.getName().equals("search"))
          return Proxy.newProxyInstance(NamingEnumeration.class.getClassLoader(),
                                        new Class<?>[] { NamingEnumeration.class }, this);
        return new SearchResult("cn=f", null, attributes);
      }
    };
    return (DirContext) Proxy.newProxyInstance(DirContext.class.getClassLoader(),
                                               new Class<?>[] { DirContext.class }, search);
  }

  @Test
  public void factoriesComeFromJndiNamesAndDirectoryEntries() throws Exception
  {
    // New JNDI initial contexts now come from Directory. The property is cleared in finally so
    // that later tests in the same JVM use the default again.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Directory.class.getName());
    try
    {
      // jdbc/scott resolves to a data source, so the factory built from it connects and carries a
      // message.
      roundTrip(AQjmsFactory.getQueueConnectionFactory("jdbc/scott").createQueueConnection(), "jndi_q");
      // jdbc/other resolves to a String, not a data source, so this call must throw JMSException
      // with code 118 and never reach fail.
      AQjmsFactory.getTopicConnectionFactory("jdbc/other");
      fail();
    }
    catch (JMSException e)
    {
      assertEquals("118", e.getErrorCode());
    }
    finally
    {
      System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }
    // one object factory resolves both entries: the second one names its own database
    AQjmsConnectionFactory directory = new AQjmsConnectionFactory();
    // This entry gives a full JDBC string, pointing at CONNS_ELSEWHERE, plus user and password, so
    // createTopicConnection needs no arguments; the connection is only opened and closed.
    TopicConnectionFactory tcf = (TopicConnectionFactory) directory.getObjectInstance(
      new Reference("oracle.jms.AQjmsTopicConnectionFactory"), new CompositeName("cn=tcf"),
      ldap("jdbc_connect_string=jdbc:oracle:thin:@localhost:1521:CONNS_ELSEWHERE", "username=scott",
           "password=tiger"), null);
    tcf.createTopicConnection().close();
    // This entry gives host, port, SID and driver but no credentials, so they are passed at
    // connect.
    QueueConnectionFactory qcf = (QueueConnectionFactory) directory.getObjectInstance(
      new Reference("oracle.jms.AQjmsQueueConnectionFactory"), new CompositeName("cn=qcf"),
      ldap("host=localhost", "port=1521", "sid=" + SID, "driver=thin"), null);
    roundTrip(qcf.createQueueConnection("scott", "tiger"), "ldap_q");
    // A separate connection on URL must find ldap_q, which shows the directory-built factory
    // reached the same database as URL.
    QueueConnection check = AQjmsFactory.getQueueConnectionFactory(URL, null).createQueueConnection("scott", "tiger");
    assertTrue(((AQjmsSession) check.createQueueSession(false, Session.AUTO_ACKNOWLEDGE)).createQueue("ldap_q") != null);
    check.close();
  }

  @Test
  public void unifiedApiSendsToQueuesAndTopicsFromOneProducer() throws Exception
  {
    // createConnection on a queue factory returns a plain JMS connection whose sessions can
    // address both queues and topics.
    javax.jms.Connection connection = AQjmsFactory.getQueueConnectionFactory(URL, null)
      .createConnection("scott", "tiger");
    Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
    // The session must report the acknowledge mode it was created with.
    assertEquals(Session.CLIENT_ACKNOWLEDGE, session.getAcknowledgeMode());
    Queue queue = TestDb.queue(session, "uni_q", "SYS.AQ$_JMS_MESSAGE");
    Topic topic = TestDb.topic(session, "uni_t", "SYS.AQ$_JMS_MESSAGE");
    // The topic consumer exists before the publish so the topic message is delivered to it; a
    // consumer made afterwards would not see it.
    MessageConsumer subscriber = session.createConsumer(topic);
    // A producer with no fixed destination, so each send names its queue or topic.
    MessageProducer producer = session.createProducer(null);
    producer.send(queue, session.createTextMessage("to queue"));
    producer.send(topic, session.createTextMessage("to topic"));
    // Both sends happen before start, which shows sending needs no started connection while the
    // receives below do.
    connection.start();
    assertEquals("to queue", ((TextMessage) session.createConsumer(queue).receive(1000)).getText());
    assertEquals("to topic", ((TextMessage) subscriber.receive(1000)).getText());
    connection.close();
  }
}
