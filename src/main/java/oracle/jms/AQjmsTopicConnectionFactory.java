/*
 * Keeps one of three connection sources: a DataSource (given directly or found by JNDI name),
 * host, SID, port and driver, or a JDBC URL with properties. Each createTopicConnection builds a
 * topic-domain AQjmsConnection from whichever source was set, checking the URL first, then the
 * data source, then the host settings. Static forms wrap an existing JDBC connection or OCI
 * connection pool. getReference lets JNDI rebuild the factory, and the JMS 1.1 connection methods
 * delegate to the topic forms.
 */
package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleOCIConnectionPool;

public class AQjmsTopicConnectionFactory implements TopicConnectionFactory,
                                                    Referenceable,
                                                    Serializable
 {
  String                  hostname = null;
  String                  oracle_sid = null;
  int                     portno = 0;
  String                  jdbc_driver = null;
  String                  jdbc_conn_str = null;
  Properties              jdbc_info = null;
  DataSource              data_source = null;

  /**
   * Looks up dsname in JNDI and keeps the result as the data source; all other connection fields
   * stay at their defaults.
   */
  AQjmsTopicConnectionFactory(String dsname) throws JMSException
  {
    Context ctx = null;
    Object dsobj = null;

    /* Get the data source object from JNDI */
    try 
    {
      ctx = new InitialContext();
      dsobj = ctx.lookup(dsname);
      if (!(dsobj instanceof DataSource))
        AQjmsError.throwEx(195, dsname);
    }
    catch (Exception ex)
    {
      // Every lookup failure is caught here and reported as error 118.
      AQjmsError.throwEx(118, ex);
    }
    finally 
    {
      try 
      {
        // Closing is attempted even after a failed lookup; close errors, including from a context
        // that was never created, are ignored.
        ctx.close();
      }
      catch (Exception ex){}
    }
    this.data_source = (DataSource)dsobj;
    AQjmsOracleDebug.trace(5, "AQjmsTopicConnectionFactory - constructor", 
                           "data source name: " + dsname);
  }

  /**
   * Driver names are matched without regard to case and kept in lower case, so "OCI8" becomes
   * "oci8"; null means "thin", and any other name raises error 135.
   */
  AQjmsTopicConnectionFactory(String hostname, String oracle_sid, 
                              int portno, String driver) throws JMSException 
  {
    this.hostname = hostname;
    this.oracle_sid = oracle_sid;
    this.portno = portno;
    this.data_source = null;
    if (driver != null)
    {
      if (driver.equalsIgnoreCase("thin"))
        this.jdbc_driver = "thin";
      else if (driver.equalsIgnoreCase("oci8"))
        this.jdbc_driver = "oci8";
      else if (driver.equalsIgnoreCase("oci"))
        this.jdbc_driver = "oci";
      else
        AQjmsError.throwEx(135, driver);
    }
    else
       this.jdbc_driver = "thin";
    this.jdbc_conn_str = null;
    this.jdbc_info = null;
  }

  /**
   * Only the URL and properties are set, so createTopicConnection takes its first branch; the
   * properties may be null.
   */
  AQjmsTopicConnectionFactory(String jdbc_connect_str, Properties jdbc_props) 
    throws JMSException
  {
    this.hostname = null;
    this.oracle_sid = null;
    this.portno = 0;
    this.jdbc_driver = null;
    this.data_source = null;
    this.jdbc_conn_str = jdbc_connect_str;
    this.jdbc_info = jdbc_props;
  }

  /**
   * Uses the given DataSource directly, without a JNDI lookup.
   */
  AQjmsTopicConnectionFactory(DataSource dsobj)
    throws JMSException
  {
    this.hostname = null;
    this.oracle_sid = null;
    this.portno = 0;
    this.jdbc_driver = null;
    this.jdbc_conn_str = null;
    this.jdbc_info = null;
    data_source = dsobj;
    AQjmsOracleDebug.trace(5, "AQjmsTopicConnectionFactory - constructor", 
                           "data source object: " + dsobj);
  }

  public TopicConnection createTopicConnection() throws JMSException
  {

    TopicConnection  tconn = null;
    // The URL wins over a data source, and host settings are used only when neither is set.
    if (this.jdbc_conn_str != null)
      tconn = new AQjmsConnection(this.jdbc_conn_str, 
                                  this.jdbc_info, AQjmsConstants.TOPIC);
    else if (this.data_source != null)
      tconn = new AQjmsConnection(this.data_source, 
                                  null, null, AQjmsConstants.TOPIC);
    else
      tconn = new AQjmsConnection(this.hostname, this.oracle_sid, 
                                  this.portno, null, null, this.jdbc_driver, 
                                  AQjmsConstants.TOPIC);
    return tconn;
  }


  /**
   * With connection properties, the user and password replace those in a copy, so the shared
   * properties stay as they were. A null one keeps the stored value; if both are null, the
   * properties are used unchanged.
   */
  public TopicConnection createTopicConnection(String username, String password)
    throws JMSException
  {
    TopicConnection   tconn = null;
    Properties        new_info = null;
    if (this.jdbc_conn_str != null)
    {
      if (this.jdbc_info != null)
      {
        if ((username == null) && (password == null))
          new_info = this.jdbc_info;
        else
        {
          new_info = (Properties)this.jdbc_info.clone();
          if (username != null)
            new_info.put("user", username);
          if (password != null)
            new_info.put("password", password);
        }
        tconn = new AQjmsConnection(this.jdbc_conn_str, new_info,
                                    AQjmsConstants.TOPIC);
      }
      else tconn = new AQjmsConnection(this.jdbc_conn_str, username, password,
                                       AQjmsConstants.TOPIC);
    }
    else if (this.data_source != null)
       tconn = new AQjmsConnection(this.data_source, username, password,
                                  AQjmsConstants.TOPIC);
    else
      tconn = new AQjmsConnection(this.hostname, this.oracle_sid, this.portno,
                                  username, password, this.jdbc_driver, 
                                  AQjmsConstants.TOPIC);
    return tconn;
  }

  /**
   * Wraps a JDBC connection the caller already holds instead of opening a new one.
   */
  public static TopicConnection createTopicConnection(Connection jdbc_connection)
    throws JMSException 
  {
    return new AQjmsConnection(jdbc_connection, AQjmsConstants.TOPIC);
  }

  public static TopicConnection createTopicConnection(OracleOCIConnectionPool cpool)
    throws JMSException 
  {
    return new AQjmsConnection(cpool, AQjmsConstants.TOPIC);
  }

  /**
   * The factory location is null, so JNDI loads AQjmsConnectionFactory from the local classpath to
   * rebuild the object; the Reference carries no address fields.
   */
  public Reference getReference()
  {
    Reference r = new Reference("oracle.jms.AQjmsTopicConnectionFactory",
                                "oracle.jms.AQjmsConnectionFactory",
                                 null);
    return r;

  }

  // JMS 1.1 unified-domain methods, handed on to the topic forms.

  public javax.jms.Connection createConnection() throws JMSException
  {
    return createTopicConnection();
  }

  public javax.jms.Connection createConnection(String username, String password) throws JMSException
  {
    return createTopicConnection(username, password);
  }
 }
