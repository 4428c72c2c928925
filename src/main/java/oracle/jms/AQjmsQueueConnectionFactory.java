package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * A factory holds one of three connection sources: a JDBC connect string, a DataSource, or host,
 * SID, port and driver; the constructors set the others to null or 0.
 */
public class AQjmsQueueConnectionFactory implements QueueConnectionFactory,
    Referenceable, Serializable
{
  String     hostname;
  String     oracle_sid;
  int        portno;
  String     jdbc_driver;
  String     jdbc_conn_str;
  Properties jdbc_info;
  DataSource data_source;

  // -----------------------------------------------------
  // Constructors
  // -----------------------------------------------------

  // -------------------------------------------------------------------
  // constructor looking up a datasource name
  // -------------------------------------------------------------------
  /**
   * This constructor is used internally to get the data source from the JNDI server.
   */
  AQjmsQueueConnectionFactory(String dsname) throws JMSException
  {
    // variables specific to thin and oci
    hostname      = null;
    // The DataSource path clears every other source field so createQueueConnection picks the
    // DataSource branch.
    oracle_sid    = null;
    portno        = 0;
    jdbc_driver   = null;

    // variables specific to jdbc connection object
    jdbc_conn_str = null;
    jdbc_info     = null;

    // variable specific to data source
    data_source   = null;

    // look-up the data source from the JNDI server
    Context ctx = null;
    // Stays null if the lookup fails; the error thrown from the catch block keeps the null from
    // reaching data_source.
    Object  dsobj = null;
    
    // A non-DataSource object raises error 195 inside the try, which the catch then rewraps as
    // error 118 with that exception as its cause.
    try
    {
      ctx = new InitialContext(); 
      dsobj = ctx.lookup(dsname);
      if (!(dsobj instanceof DataSource))
        AQjmsError.throwEx(195, dsname);
    }
    catch (Exception e)
    {
      AQjmsError.throwEx(118, e);
    } 
    finally
    {
      // If new InitialContext() itself failed, ctx is null; the resulting exception is swallowed
      // here.
      try { ctx.close(); } catch (Exception e) {} 
    }
    data_source = (DataSource)dsobj;

    AQjmsOracleDebug.trace(5, "AQjmsQueueConnectionFactory - constructor", 
                                    "data source name: " + dsname);
  }

  // -----------------------------------------------------
  // construct for non-data source. The non-data source case contains
  // - thin & oci jdbc parameters
  // - jdbc connection descriptor
  // - jdbc connection object
  // -----------------------------------------------------

  // ---------------------------------
  // case 1 : thin and oci
  // ---------------------------------

  AQjmsQueueConnectionFactory(String hostname,
                              String sid,
                              int    port_no,
                              String jdbc_driver) throws JMSException
  {
    // variables specific to thin and oci
    this.hostname    = hostname;
    // Any driver other than thin, oci8 or oci (case ignored) raises error 135; null defaults to
    // thin.
    this.oracle_sid  = sid;
    this.portno      = port_no;

    // variable specific to data source
    this.data_source = null;

    // data member & defaults of jdbc driver
    if (jdbc_driver != null)
    {
      // look at the driver to decide what to create
      if (jdbc_driver.equalsIgnoreCase("thin"))
        this.jdbc_driver = "thin";
      else if (jdbc_driver.equalsIgnoreCase("oci8"))
        this.jdbc_driver = "oci8";
      else if (jdbc_driver.equalsIgnoreCase("oci"))
        this.jdbc_driver = "oci";
      else
        AQjmsError.throwEx(135, jdbc_driver);
    }
    else
      this.jdbc_driver = "thin"; // default to thin

    // variables specific to jdbc connection object
    this.jdbc_conn_str = null;
    this.jdbc_info     = null;

    AQjmsOracleDebug.trace(5, "AQjmsQueueConnectionFactory - constructor", 
                              "hostname: " + hostname + "  " + 
                              "oracle_sid: " + sid + "  " +
                              "port_no: " + port_no + "  " +
                              "driver: " + jdbc_driver);
  }

  // ---------------------------------
  // Case 2 : jdbc connection
  // ---------------------------------
  /**
   * This constructor gets the Connection factory from jdbc connect string and 
   * info.
   */
  AQjmsQueueConnectionFactory(String jdbc_connect_str, Properties jdbc_props)
      throws JMSException
  {
    // variables specific to thin & oci
    this.hostname    = null;
    // With a connect string set, createQueueConnection always takes the connect-string branch,
    // whatever else is set.
    this.oracle_sid  = null;
    this.portno      = 0;

    // data member & defaults of jdbc driver
    this.jdbc_driver = null;

    // variable specific to data source
    this.data_source = null;

    // variables specific to jdbc connection object
    this.jdbc_conn_str = jdbc_connect_str;
    // Kept as given; createQueueConnection with credentials clones it before adding user and
    // password, so this object is not altered.
    this.jdbc_info     = jdbc_props;

    AQjmsOracleDebug.trace(5, "AQjmsQueueConnectionFactory - constructor",
                              "jdbc connect string: " + jdbc_connect_str);
  }


  // ---------------------------------
  // case 3 : datasource
  // The thin and other parameters will be null in this case.
  // ---------------------------------
  AQjmsQueueConnectionFactory(DataSource dsobj) throws JMSException
  {
    // variables specific to thin and oci
    this.hostname    = null;
    // Passing a null DataSource here leaves every source empty, so createQueueConnection falls
    // through to the host/SID branch with null values.
    this.oracle_sid  = null;
    this.portno      = 0;

    // data member & defaults of jdbc driver
    this.jdbc_driver = null;

    // variables specific to jdbc connection object
    this.jdbc_conn_str = null;
    this.jdbc_info     = null;

    // variable specific to data source
    this.data_source = dsobj;

    AQjmsOracleDebug.trace(5, "AQjmsQueueConnectionFactory - constructor", 
                                    "data source object: " + dsobj);

  }


  // -----------------------------------------------------
  // methods on the QueuConnectionFactory interface
  // -----------------------------------------------------

    /** 
    * Creates a queue connection with the default user identity. 
    */

    public QueueConnection createQueueConnection() throws JMSException 
    { 

      // Branch order sets precedence: connect string first, then DataSource, then host, SID, port
      // and driver.
      QueueConnection qconn = null;

      // depending on the members set the connection on parsed paramters
      if (this.jdbc_conn_str != null)
        // create the connecction from the jdbc connect string
        qconn = new AQjmsConnection(this.jdbc_conn_str, 
                                    this.jdbc_info,
                                    AQjmsConstants.QUEUE);
      else if (this.data_source != null)
        // data source case - username/password are NULL
        qconn = new AQjmsConnection(this.data_source, null,
                                    null, AQjmsConstants.QUEUE);
      else
        // default hostname, portno, sid, and driver type
        qconn = new AQjmsConnection(this.hostname,
                                    this.oracle_sid,
                                    this.portno,
                                    null, 
                                    null,
                                    this.jdbc_driver,
                                    AQjmsConstants.QUEUE); 

      AQjmsOracleDebug.trace(5, "AQjmsQueueConnectionFactory.createQueueConnection", 
                                      "Connection created successfully");

      return qconn; 
 
    } 

    /** 
    * Creates a queue connection with the specified user identity. 
    *
    * @param username           the caller's user name
    * @param password           the caller's password 
    * 
    */ 
    public QueueConnection createQueueConnection(  
                                                String  username, 
                                                String  password
                                            ) throws JMSException 
    { 

      QueueConnection qconn = null;
      Properties      new_info = null;

      AQjmsOracleDebug.trace(5, "AQjmsQueueConnectionFactory.createQueueConnection", 
                             "Username: " + username);
 
      // depending on the members set the connection on parsed paramters
      if (this.jdbc_conn_str != null)
      {
        // check if jdbc info is null
        if (this.jdbc_info != null)
        {
          // With both null the shared properties are reused as is; otherwise a copy gets the
          // given ones.
          if (username == null && password == null)
            new_info = this.jdbc_info;
          else
          { 
            // Cloning keeps the factory's stored properties free of per-call credentials.
            new_info = (Properties) this.jdbc_info.clone();
            // add user and password; Properties rejects null values, so a null one keeps the stored
            // value
            if (username != null)
              new_info.put("user", username);
            if (password != null)
              new_info.put("password", password);
          } 

          qconn = new AQjmsConnection(this.jdbc_conn_str,
                                      new_info,
                                      AQjmsConstants.QUEUE);
        } 
        else
        {
          // Without stored properties the credentials are passed directly instead of through a
          // Properties object.
          qconn = new AQjmsConnection(this.jdbc_conn_str,
                                       username,
                                       password,
                                       AQjmsConstants.QUEUE);
        } 
      }
      // data source case
      else if (this.data_source != null)
        qconn = new AQjmsConnection(this.data_source, username,
                                    password, AQjmsConstants.QUEUE);
      else
        // default hostname, portno, sid, and driver type
        qconn = new AQjmsConnection(this.hostname,
                                    this.oracle_sid,
                                    this.portno,
                                    username, 
                                    password,
                                    this.jdbc_driver,
                                    AQjmsConstants.QUEUE); 

      AQjmsOracleDebug.trace(5, "AQjmsQueueConnectionFactory.createQueueConnection w/username/password", 
                                      "Connection created successfully");

      return qconn; 
 
    } 



    /** 
    * This method creates a Queue Connection from jdbc connection object. 
    *
    * @param jdbc_connection jdbc connection object used to create the
    *                        connection.
    */
    public static QueueConnection createQueueConnection(
                                    Connection jdbc_connection
                                    )  throws JMSException 
    { 

      QueueConnection qconn = null;

      // The static variants ignore the factory's settings and wrap the given connection or pool
      // directly.
      qconn = new AQjmsConnection(jdbc_connection, 
                                   AQjmsConstants.QUEUE);

      AQjmsOracleDebug.trace(5, "AQjmsQueueConnectionFactory.createQueueConnection w/jdbc_conn", 
                                      "Connection created successfully");

      return qconn; 
 
    } 

	public static QueueConnection createQueueConnection(
	 OracleOCIConnectionPool  cpool
	 )  throws JMSException
	{

	  QueueConnection qconn = null;
      qconn = new AQjmsConnection(cpool,
				   AQjmsConstants.QUEUE);

	  AQjmsOracleDebug.trace(5, "AQjmsQueueConnectionFactory.createQueueConnection w/OCI_conn_pool", 
			  "Connection created successfully");

      return qconn;

	}

  public Reference getReference()
  {
    // The reference names AQjmsConnectionFactory as its object factory class.
    Reference r = new Reference("oracle.jms.AQjmsQueueConnectionFactory",
                             "oracle.jms.AQjmsConnectionFactory", 
                                    null);
    return(r);
  }

  // JMS 1.1 unified-domain methods, handed on to the queue forms.

  public javax.jms.Connection createConnection() throws JMSException
  {
    return createQueueConnection();
  }

  public javax.jms.Connection createConnection(String username, String password) throws JMSException
  {
    return createQueueConnection(username, password);
  }
}
