/*
 * Static entry point for queue and topic connection factories. Each method forwards its arguments
 * unchanged to a constructor of AQjmsQueueConnectionFactory or AQjmsTopicConnectionFactory, so any
 * argument checking and any JMSException come from those constructors. Nothing is cached, and
 * every call returns a new factory.
 */
package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.sql.DataSource;

/**
 * Where a program gets its connection factories: from the database's host, SID, port and JDBC
 * driver ("thin", "oci8" or "oci"), from a JDBC URL with its properties, from a DataSource, or
 * from the JNDI name of a DataSource.
 */
public class AQjmsFactory
{
  /**
   * Private so the class is never instantiated; it is used only through its static methods.
   */
  private AQjmsFactory()
  {
  }

  public static QueueConnectionFactory getQueueConnectionFactory(String hostname, String sid,
                                                                 int port, String jdbc_driver)
    throws JMSException
  {
    return new AQjmsQueueConnectionFactory(hostname, sid, port, jdbc_driver);
  }

  public static QueueConnectionFactory getQueueConnectionFactory(String jdbc_url,
                                                                 Properties jdbc_props)
    throws JMSException
  {
    return new AQjmsQueueConnectionFactory(jdbc_url, jdbc_props);
  }

  public static QueueConnectionFactory getQueueConnectionFactory(DataSource ds)
    throws JMSException
  {
    return new AQjmsQueueConnectionFactory(ds);
  }

  /**
   * With a single String argument Java picks this overload, which passes the text on as the JNDI
   * name of a DataSource; a JDBC URL must go through the overload that also takes Properties.
   */
  public static QueueConnectionFactory getQueueConnectionFactory(String ds_name)
    throws JMSException
  {
    return new AQjmsQueueConnectionFactory(ds_name);
  }

  /**
   * The topic methods take the same four argument forms as the queue methods above and differ only
   * in the class they construct.
   */
  public static TopicConnectionFactory getTopicConnectionFactory(String hostname, String sid,
                                                                 int port, String jdbc_driver)
    throws JMSException
  {
    return new AQjmsTopicConnectionFactory(hostname, sid, port, jdbc_driver);
  }

  public static TopicConnectionFactory getTopicConnectionFactory(String jdbc_url,
                                                                 Properties jdbc_props)
    throws JMSException
  {
    return new AQjmsTopicConnectionFactory(jdbc_url, jdbc_props);
  }

  public static TopicConnectionFactory getTopicConnectionFactory(DataSource ds)
    throws JMSException
  {
    return new AQjmsTopicConnectionFactory(ds);
  }

  public static TopicConnectionFactory getTopicConnectionFactory(String ds_name)
    throws JMSException
  {
    return new AQjmsTopicConnectionFactory(ds_name);
  }
}
