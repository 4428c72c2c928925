package oracle.jms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.sql.DataSource;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 ** Implements both JMS QueueConnecton and TopicConnection.
*/

public class AQjmsConnection implements QueueConnection, TopicConnection
{
  // connection attributes
  String hostname;
  String oracle_sid;
  int portno;
  String user;

  Connection db_conn; // jdbc oracle connection
  OracleOCIConnectionPool cpool; 
                        // OCI connection pool, if conn created w/ driver oci8
  boolean created_pool; // setting to true if Connection created the pool
  String driver;        // driver to use (oci8, thin, ...)

  String client_id;

  int conn_type;       // weather it is a queue or topic connection

  boolean started;  // whether start() method called on connection

  AQjmsConnectionMetaData metadata;  // The JMS connection metadata
  String connect_str;

  boolean opened_new_conn = false;

  // session_list is a list of all sessions created
  private Hashtable session_list = new Hashtable();

  volatile boolean close_in_progress; // set to true by close()

  // Database Version
  short dbversion;

  private String password=null;
  private String jdbc_url=null;
  private Properties jdbc_info=null;
  private DataSource data_source=null;

  static Hashtable s_temps;
  int m_tempCount=0;

  AQjmsEventListener eventListener; // Listener for Notifications

  AQjmsExceptionListener m_el;

  String connection_id;

  static
  {
    s_temps = new Hashtable();
  }

  // create a connection and connect to DB
  AQjmsConnection(String hostname, String oracle_sid, int portno,
		  String username, String password, String jdbc_driver,
		  int type)
    throws JMSException
  {
    this.hostname = hostname;
    this.oracle_sid = oracle_sid;
    this.portno = portno;
    this.driver = jdbc_driver;
    this.user = username;
    this.password = password;
    // Only 10 (queue) and 20 (topic) are accepted, matching the type codes passed to AQjmsSession.
    // Anything else fails with error 127.
    if( (type!=AQjmsConstants.QUEUE) && (type!=AQjmsConstants.TOPIC) )
      AQjmsError.throwEx(127);
    else conn_type = type;

    try
    {
      if((this.driver.equalsIgnoreCase("oci8")) ||
	 (this.driver.equalsIgnoreCase("oci")))
      {
	this.cpool = createPool(hostname, oracle_sid, portno, username, 
				password);

	// This after creating the pool in case pool creation throws
	// exceptions (i.e invalid uid or pwd)
	this.created_pool = true;

	// Set the driver after creating
	this.driver = "oci8";
      }
      else
      {
	this.db_conn = newDBConnection();
	this.opened_new_conn = true;
	this.dbversion = 
	  ((oracle.jdbc.internal.OracleConnection) this.db_conn).getVersionNumber();

	this.driver = getDriverName(this.db_conn);
	this.cpool = null; // for thin type driver
      }
      this.started = false;
      this.metadata = new AQjmsConnectionMetaData();
      this.close_in_progress = false;
      this.m_el=null;
      setConnectionID();
    }
    catch(SQLException sql_ex)
    {
      cleanupAfterInitFailure();
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection constructor", sql_ex);
      checkForSecurityException(sql_ex);
    }
    catch(ClassNotFoundException cl_ex)
    {
      cleanupAfterInitFailure();
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor - ClassNotFound",
                              cl_ex);
      AQjmsError.throwEx(109, cl_ex);
    }
    catch(JMSException je)
    {
      cleanupAfterInitFailure();
      AQjmsOracleDebug.traceEx(3, 
                               "AQjmsConnection: constructor host/sid/port Exception",
                               je);
      throw je;
    }
  }

  // Create a connection to DB when user, password and JDBC URL are provided
  AQjmsConnection(String url, String username, String password, int type)
    throws JMSException
  {
    if( (type!=AQjmsConstants.QUEUE) && (type!=AQjmsConstants.TOPIC) )
      AQjmsError.throwEx(127);
    else conn_type = type;

    this.jdbc_url = url;
    this.user = username;
    this.password = password;

    this.jdbc_info = new Properties();
    if (username != null)
      jdbc_info.put("user", username);
    if (password != null)
      jdbc_info.put("password", password);

    try 
    { 
      // Check if the connection has to be obtained using connection pool
      if (this.isOci8Url(url))
      {

        // Create a connection pool for the oci url
        this.cpool = createPool(username, password, url, null);
        if (this.cpool != null)
        {
          this.created_pool =  true;
          this.user = username;
          this.driver = "oci8";
        }
      }
      else
      {
        // For driver types other than oci8, create a direct connection
	this.db_conn = newDBConnection();
	this.opened_new_conn = true;
        this.dbversion = ((oracle.jdbc.internal.OracleConnection) this.db_conn).getVersionNumber();
        this.cpool = null;
      }
      this.started = false;
      this.metadata = new AQjmsConnectionMetaData();
 
      this.close_in_progress = false;
      this.m_el=null;
      if(this.db_conn != null)
      {
        this.user = 
	  ((oracle.jdbc.OracleConnection) this.db_conn).getUserName();
	this.driver = getDriverName(this.db_conn);
      }
      setConnectionID();
    }
    catch(SQLException sql_ex)
    {
      cleanupAfterInitFailure();
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor url un/ps", sql_ex);
      checkForSecurityException(sql_ex);
    }
    catch(ClassNotFoundException cl_ex)
    {
      cleanupAfterInitFailure();
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor - ClassNotFound",
			       cl_ex);
      AQjmsError.throwEx(109, cl_ex);
    }
    catch(JMSException je)
    {
      cleanupAfterInitFailure();
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor url u/p", je);
      throw je;
    }
  }

  // Create a connection when jdbc_url or username/password is provided
  // If the url corresponds to oci8 then create a connection pool
  // and get a connection from pool to do the connect.
  AQjmsConnection(String url, Properties info, int type)
    throws JMSException
  {
    if( (type!=AQjmsConstants.QUEUE) && (type!=AQjmsConstants.TOPIC) )
      AQjmsError.throwEx(127);
    else conn_type = type;
 
    this.jdbc_url = url;
    this.jdbc_info = info;

    try 
    { 
      if (isOci8Url(url))
      {
        if(info == null)
          info = new Properties();
        // Create a connection pool for the oci url
        this.cpool = createPool(info.getProperty("user"), 
                               info.getProperty("password"),
                               url, info);
        if (this.cpool != null)
        {
          this.created_pool =  true;
          this.cpool.setPoolConfig(info);
          this.user = info.getProperty("user");
          this.driver = "oci8";
        }
      }
      else  // For driver types other than oci8, create a direct connection
      {
        this.db_conn = newDBConnection();
        this.dbversion = ((oracle.jdbc.internal.OracleConnection) this.db_conn).getVersionNumber();
 	    this.opened_new_conn = true;
        this.cpool = null;
      }
      this.started = false;
      this.metadata = new AQjmsConnectionMetaData();

      this.close_in_progress = false;
      this.m_el=null;

      if(this.db_conn != null)
      {
        this.user = ((oracle.jdbc.OracleConnection) 
		     this.db_conn).getUserName();
	this.driver = getDriverName(this.db_conn);
      }
      
      setConnectionID();
    }
    catch(SQLException sql_ex)
    {
      cleanupAfterInitFailure();
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor url", sql_ex);
      checkForSecurityException(sql_ex);
    }
    catch(ClassNotFoundException cl_ex)
    {
      cleanupAfterInitFailure();
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor - ClassNotFound",
			       cl_ex);
      AQjmsError.throwEx(109, cl_ex);
    }
    catch(JMSException je)
    {
      cleanupAfterInitFailure();
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor url/info", je);
      throw je;
    }
  }

  // create a connection based on jdbc connection
  AQjmsConnection(Connection db_connection, int type)
    throws JMSException
  {
    try 
    {
      initForConnection(db_connection, type);
    }
    catch(JMSException je)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor (user jdbc conn) ", je);
      throw je;
    }
    AQjmsOracleDebug.trace(5, "AQjmsConnection ctor (user jdbc conn)",
			   "connection: " + db_connection + " type: " + type);
  }


  AQjmsConnection(DataSource ds, String user, String password, int type)
    throws JMSException
  {
    this.data_source = ds;
    this.user = user;
    this.password = password;

    Connection conn = null;
    try
    {
      conn = this.newDBConnection();
      this.opened_new_conn = true;
      initForConnection(conn, type);
    }
    catch(JMSException je)
    {
      // initForConnection may refuse the connection before it becomes db_conn
      if( db_conn==null && conn!=null ) try{ conn.close(); }catch(Throwable t){}
      cleanupAfterInitFailure();
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor (datasource) " + ds, je);
      throw je;
    }
    AQjmsOracleDebug.trace(5, "AQjmsConnection ctor (datasource)",
			   "db_connection: " + conn + " type: " + type);
  }

  // create a connection based on the oracle connection pool
  AQjmsConnection(OracleOCIConnectionPool cpool, int type)
    throws JMSException
  {
    Class cl=null;

    if( (type!=AQjmsConstants.QUEUE) && (type!=AQjmsConstants.TOPIC) )
      AQjmsError.throwEx(127);
    else conn_type = type;

    try
    {
      cl=Class.forName("oracle.jdbc.pool.OracleOCIConnectionPool");
    }
    catch(Exception e)
    {
      AQjmsError.throwEx(109);
    }

    // if connection is null, throw exception
    if( cpool==null )
      AQjmsError.throwEx(111);
    // if connection is not of proper type, throw exception
    else if( cl.isInstance(cpool) )
      this.cpool = cpool;
    else  // connection is not of proper type
      AQjmsError.throwEx(112);

    // A pool supplied by the caller is never closed by this connection, because created_pool stays
    // false.
    user = ((OracleDataSource) cpool).getUser();
    started = false;
    metadata = new AQjmsConnectionMetaData();
    created_pool = false;
    close_in_progress = false;
    this.driver = ((OracleDataSource)cpool).getDriverType();
    m_el=null;
    setConnectionID();
  }

  // Convert bytes to string with hex values
  private String BytesToString(byte[] byteArray)
  {
    StringBuffer sb = new StringBuffer();

    for(int l=0; l<byteArray.length; l++)
    {
      // Masking with 0xff turns a negative byte into 0..255 before it is formatted.
      int v = byteArray[l] & 0xff;
      if(v < 0x10)
        sb.append('0');
      sb.append(Integer.toHexString(v));
    }
    return(sb.toString());
  }

  // called with JMS session that has opened
  synchronized void addJmsSession(Session curr_session, Connection conn) 
    throws JMSException {
    // The session is registered before the connection check, so session_list is non-empty for the
    // next call to assignDBConnectionToSession.
    session_list.put(curr_session, curr_session);    

    // Any connection other than the shared one was opened for this session alone, and the session
    // is marked as its owner.
    if (conn != this.getDBConnection())
    {

      AQjmsOracleDebug.trace(5, "AQjmsConnection.addJmsSession",
                             "Session uses dedicated connection");

      // Tie the session object with the connection
      ((AQjmsSession) curr_session).setHasOwnConnection(true);
    }

  }

  // Get the connection to be assigned to the session being created
  private Connection assignDBConnectionToSession()
    throws JMSException
  {   
    // The first session shares the connection's own JDBC connection, and so does every session on
    // an oci driver. Every later non-oci session gets a fresh connection from newDBConnection.
    if ((this.session_list.isEmpty()) ||
	(this.driver.equalsIgnoreCase("oci8")) ||
        (this.driver.equalsIgnoreCase("oci")))
    {
      // The first session, and every oci session, gets the
      // connection which was created for the JMS connection
      return(this.getDBConnection());

    }
    else 
    {
      // A new connection can only be opened if the JMS connection
      // was not built on a connection supplied by the user
      if (this.cpool == null && !this.created_pool)
      {
        // A connection built on a JDBC connection supplied by the caller has no way to open more,
        // so a second session on it is refused with error 106.
        if (!(this.opened_new_conn))
        {
          AQjmsError.throwEx(106);
        }
      }

      // Open a new connection for new session if 
      // multiple sessions are used for a connection
      AQjmsOracleDebug.trace(3, "Thin-multi-session: ", 
                       "Creating new db connection");
      return(this.newDBConnection());
    }
  }

  /**
   * ORA-01017 (invalid username/password) and the JDBC driver's 17079 become a
   * JMSSecurityException. Every other SQL error is wrapped in AQjmsException. This method always
   * throws.
   */
  private void checkForSecurityException(SQLException sql_ex)
     throws JMSException
  {
    if (sql_ex.getErrorCode() == 1017 ||
        sql_ex.getErrorCode() == 17079)
    {
      throw new JMSSecurityException(AQjmsError.getMessage(232)); 
    }
    else
    {
      throw new AQjmsException(sql_ex);
    }
    
  }

  /**
   * Only resources this object opened are closed. A JDBC connection or pool supplied by the caller
   * stays open. Close failures are swallowed, so the original init exception is the one rethrown.
   */
  private void cleanupAfterInitFailure()
  {
     if (opened_new_conn && db_conn != null )
     {
        try 
	{ 
	  db_conn.close(); 
	} catch (Throwable e) {}
	finally 
	{
	  db_conn = null;
	}
     }
     if (created_pool && cpool != null)
     {
        try 
	{ 
	  cpool.close(); 
	} catch (Throwable e) {}
	finally 
	{
	  cpool = null;
	}
     }
  }
  // close this connection
  public synchronized void close()
    throws JMSException
  {
    // Any jms sessions, msg producers/consumers associated with current connection are closed

    AQjmsOracleDebug.trace(5, "AQjmsConnection.close", "closing connection");

    // a close already in progress returns at once
    if (close_in_progress) return;

    // Set before any resource is released, so isConnectionClosed reports closed at once and a
    // repeat close() returns early.
    close_in_progress = true;
    closeConnectionResources();
    
    AQjmsOracleDebug.trace(5, "AQjmsConnection.close", "connection closed");
  }

  // finish close procedure
  synchronized void closeConnectionResources()
  {
    if( m_el != null )
    {
      m_el.close();
      m_el = null;
    }

    try
    {
      // first close the listeners

      // close event listener, if any.
      try
      {
        if(eventListener != null)
        {
          AQjmsOracleDebug.trace(3, "AQjmsConnection.closeConnectionResources", "calling stop event listener");
          eventListener.stopAQjmsEventListener();
          eventListener=null;
        }
      }
      catch(Exception ex)
      {
        AQjmsOracleDebug.traceEx(3, "AQjmsConnection.closeConnectionResources-ex", ex);
        eventListener = null;
      }

      // Temporary destinations owned by this connection are collected first and removed
      // afterwards, so the Hashtable is never changed while its keys are being enumerated. s_temps
      // is static and shared across all connections, hence the lock.
      synchronized( s_temps )
      {
        Vector v = new Vector();
        Enumeration de = s_temps.keys();
        while( de.hasMoreElements() )
        {
          Object d = de.nextElement();
          if( s_temps.get(d)==this )
          {
            v.addElement(d);
          }
        }

        for(int i=0; i<v.size(); i++)
        {
          AQjmsDestination d = (AQjmsDestination) v.elementAt(i);
          s_temps.remove(d);
          // A failure to drop one temporary queue does not stop the others from being dropped.
          try { closeTemp(d); } catch( Exception e ) { }
        }
      } // synchronized(s_temps) finishes here.  

      // then close all sessions created
      Enumeration sessions = session_list.elements();
      while(sessions.hasMoreElements())
      {
        AQjmsSession cur_sess = (AQjmsSession)sessions.nextElement();

        try
        {
          cur_sess.close();
        }
        catch(Exception ex)
        {
          //Try to cleanup by closing the statements, connections etc regardless of exceptions
          AQjmsOracleDebug.traceEx(3, "AQjmsConnection.closeConnectionResources-ex", ex);
        }
      }
      // The session list is dropped after closing, so creating a session afterwards depends on
      // isConnectionClosed having already failed.
      this.session_list = null;

      // The JDBC connection is closed only if this object opened it. A connection supplied by the
      // caller is just dereferenced.
      if ((this.opened_new_conn == true) && (this.db_conn!=null))
        this.db_conn.close();

      if ((this.created_pool == true) && (this.cpool!=null))
      {
        this.cpool.close();
        this.created_pool = false;
        this.cpool = null;
      }
      AQjmsOracleDebug.trace(5, "AQjmsConnection.closeConnectionResources", "Connection closed");
      this.db_conn = null;
    }
    catch(SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection.closeConnectionResources-sqlex", sql_ex);
    }
    return;
  }

  // drop a temporary destination together with its queue table
  synchronized void closeTemp(AQjmsDestination d)
    throws JMSException
  {
    Connection conn=null;
    OracleCallableStatement stmt=null;
    try
    {
      conn = this.db_conn;
      if( this.cpool != null )
      {
        conn = this.cpool.getConnection();
      }
      stmt = (OracleCallableStatement)conn.prepareCall(
                "BEGIN "+
                  "dbms_aqadm.stop_queue(queue_name => ?); "+
                  "dbms_aqadm.drop_queue(queue_name => ?); "+
                  "dbms_aqadm.drop_queue_table(queue_table => ?, force => true, auto_commit => true); "+
                "END;");
      stmt.setString(1, d.getCompleteName());
      stmt.setString(2, d.getCompleteName());
      stmt.setString(3, d.getCompleteTableName());
      stmt.executeQuery();
    }
    catch( SQLException sql_ex )
    {
      throw new AQjmsException(sql_ex);
    }
    finally
    {
      if(stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch( Exception ignore )
        {
        }
      }

      // A pooled connection was borrowed above and is returned here. The shared db_conn is never
      // closed by this method.
      if( this.cpool != null )
      {
        try
        {
          conn.close();
        }
        catch( Exception ignore )
        {
        }
      }
    }
  }

  // connect to DB
  private static Connection connect(String host, 
							 String sid, 
							 int port, 
							 String driver,
							 String username, 
							 String passwd)
    throws SQLException, ClassNotFoundException, JMSException
  {
    String url;

    DriverManager.registerDriver (new oracle.jdbc.driver.OracleDriver());

    // decide which url to build based on the driver type
    if(driver.equals("oci8") || driver.equals("oci"))
    {
      url = new String("jdbc:oracle:oci8:");
      url = url.concat("@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)"
		       + "(PORT="+ port);
      url = url.concat(")(HOST=" + host + "))(CONNECT_DATA=(SID=" 
		       + sid +")))");
    }
    else if(driver.equals("thin"))
    {
      url = new String("jdbc:oracle:thin:");
      url = url.concat("@"+host+":"+port+":"+sid);
    }
    else{
      // throwEx always throws. The throw below only satisfies definite assignment of url.
      AQjmsError.throwEx(135);
      throw(new AQjmsException("unsupported driver", 0));   
    }
    AQjmsOracleDebug.trace(5, "AQjmsConnection.connect",
			   "Connect as : " + username);
    return(DriverManager.getConnection(url, username, passwd));
  }

  /**
   ** Create a connection consumer for this connection.
   ** Not supported in this implementation.
   */

  public ConnectionConsumer createConnectionConsumer(Queue queue,
						     String messageSelector, 
						     ServerSessionPool sessionPool,
						     int maxMessages)
    throws JMSException
  {
    AQjmsError.throwEx(102);
    return(null); // keep compiler happy
  }

  /**
   ** Create a connection consumer for this connection.
   ** Not supported in this implementation.
   */

  public ConnectionConsumer createConnectionConsumer(Topic topic, 
						     String messageSelector, 
						     ServerSessionPool sessionPool, 
						     int maxMessages)
    throws JMSException
  {
    AQjmsError.throwEx(102);
    return(null); // keep compiler happy
  }
  /**
   ** Create a durable connection consumer for this connection.
   ** Not supported in this implementation.
   */
  public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
							    String subscriptionName,
							    String messageSelector,
							    ServerSessionPool sessionPool,
							    int maxMessages)
    throws JMSException
  {
    AQjmsError.throwEx(102);
    return(null); // keep compiler happy
  }

  synchronized AQjmsEventListener createEventListener() throws JMSException
  {
    AQjmsOracleDebug.trace(3, "AQjmsConnection.createEventListener", "enter");
    if(this.eventListener == null)
    {
      this.eventListener = 
        new AQjmsEventListener("oracle.jms.AQjmsHttpRcv", AQjmsConstants.MAX_NOTIFIER_CONN);
    }
    AQjmsOracleDebug.trace(3, "AQjmsConnection.createEventListener", "start");

    AQjmsOracleDebug.trace(3,  "AQjmsConnection.createEventListener", "exit");
    return this.eventListener;
  }

   // Create a connection pool to DB
  private static OracleOCIConnectionPool createPool(String host, String sid, 
							int port, String username, 
							String passwd)
    throws SQLException, ClassNotFoundException, JMSException
  {
    String url;

    // Always use OCI driver for createPool
    url = new String("jdbc:oracle:oci8:");
    url = url.concat("@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)"
		     + "(PORT="+ port);
    url = url.concat(")(HOST=" + host + "))(CONNECT_DATA=(SID=" 
		     + sid +")))");

    AQjmsOracleDebug.trace(5, "AQjmsConnection.createPool",
			   "Connect as : " + username);
    return (createPool(username, passwd, url, null));
  }

  // Create a connection pool from a jdbc/oci url
  private static OracleOCIConnectionPool createPool(String username, 
						    String password,
						    String url, 
						    Properties prop)
    throws SQLException, ClassNotFoundException, JMSException
  {
   if (prop == null) prop = new Properties();

  // pool limits not given by the caller get defaults
  if (!prop.containsKey(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT))
    prop.put(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT,
    Integer.toString(AQjmsConstants.DEFAULT_CPOOL_MIN_LIMIT));

  if (!prop.containsKey(OracleOCIConnectionPool.CONNPOOL_INCREMENT))
    prop.put(OracleOCIConnectionPool.CONNPOOL_INCREMENT,
    Integer.toString(AQjmsConstants.DEFAULT_CPOOL_INCREMENT));

  if (!prop.containsKey(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT))
    prop.put(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT,
    Integer.toString(AQjmsConstants.DEFAULT_CPOOL_CACHE_SIZE));

  AQjmsOracleDebug.trace(5, "AQjmsConnection.createPool",
			   "Connect as : " + username +
         " with url " + url);
  return new OracleOCIConnectionPool (username, password, url, prop);
  }


  /**
   ** Create a queue session for this connection.
   **
   ** @param transacted <code>true</code> for a transacted session
   ** @param ack_mode acknowledge mode (auto, client or duplicates OK)
   */

  public QueueSession createQueueSession(boolean transacted, int ack_mode)
    throws JMSException
  {
    QueueSession aq_sess=null;
    if(isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114, null);

    Connection conn=null;
    try
    {
      conn = assignDBConnectionToSession();
      aq_sess = new AQjmsSession(this, ack_mode, transacted, 
			       AQjmsConstants.QUEUE, conn);
      
      addJmsSession(aq_sess, conn);

    }
    finally
    {
      // If the session could not be built, a connection opened just for it is closed here. The
      // shared connection from getDBConnection is left open because the JMS connection still owns
      // it.
      if (aq_sess==null && conn!=null)
      {
        if( conn!=this.getDBConnection() )
        {
          try{ conn.close(); }catch(Throwable t){}
        }
      }        
    }
      
    AQjmsOracleDebug.trace(5, "AQjmsConnection:createQueueSession",
			     "Created session");
    
    return aq_sess;
  }

  /**
   ** Create a topic session for this connection.
   **
   ** @param transacted <code>true</code> for a transacted session
   ** @param ack_mode acknowledge mode (auto, client or duplicates OK)
   */

  public TopicSession createTopicSession(boolean transacted, int ack_mode)
    throws JMSException
  {
    TopicSession aq_sess=null;
    if(isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114, null);
    Connection conn=null;
    try
    {
      conn = assignDBConnectionToSession();
      aq_sess = new AQjmsSession(this, ack_mode, transacted, 
                 AQjmsConstants.TOPIC, conn);
      addJmsSession(aq_sess, conn);
    }
    finally
    {
      if (aq_sess==null && conn!=null)
      {
        if( conn!=this.getDBConnection() )
        {
          try{ conn.close(); }catch(Throwable t){}
        }
      }        
    }

    AQjmsOracleDebug.trace(5, "AQjmsConnection:createTopicSession",
			     "Created session");
    return aq_sess;
  }

  void eventListenerToPoll() throws JMSException
  {
    if(eventListener != null)
      eventListener.pollMessages();
  }

  /**
  ** Finaliser. Called by Java before object is destroyed.
  */

  protected void finalize()
  {
    // Closes the connection if it is still open when the object is collected. Any error is
    // ignored.
    try
    {
      if(!isConnectionClosed())
	close();
    }
    catch(Exception e)
    {
      // nothing to do ...
    }
    AQjmsOracleDebug.println("AQjmsConnection.finalize");
  }

  // drop a registered temporary destination through the connection that owns it; the owner's lock
  // is taken before s_temps, in the order close() takes them
  static void findCloseTemp(AQjmsDestination d) throws JMSException
  {
    AQjmsConnection owner = getJmsConnection(d);
    if( owner == null )
      return;
    synchronized( owner )
    {
      synchronized( s_temps )
      {
        if( s_temps.containsKey(d) )
        {
          AQjmsConnection c = (AQjmsConnection) s_temps.get(d);
          s_temps.remove(d);
          if( c != null )
            c.closeTemp(d);
        }
      }
    }
  }

  /**
  ** Get the unique client ID associated with this connection.
  **
  ** @return the client ID.
  */

  public String getClientID()
    throws JMSException
  {
    if(isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114, null);

    // The client id is the database user name.
    return(user);
  }

  String getConnectionID()
  {
    return connection_id;
  }

  /**
   * Returns whichever session the Hashtable enumerates first. That is not necessarily the most
   * recent session.
   */
  public Session getCurrentJmsSession()
  {
    // find the session in the session map
    Enumeration e = session_list.keys();
    if(e.hasMoreElements())
    {
      return((AQjmsSession)e.nextElement());
    }
    else return(null);
  }

  Connection getDBConnection()
  {
    return db_conn;
  }

  String getDriver()
  {
    return driver;
  }

 private String getDriverName(Connection c) throws SQLException
  {
    if (c instanceof oracle.jdbc.driver.OracleConnection)
      return ((oracle.jdbc.driver.OracleConnection)c).getProtocolType();

    else if (c instanceof oracle.jdbc.internal.OracleConnection)
    {
      String url = ((oracle.jdbc.internal.OracleConnection)c).getURL();

      if (url != null && url.startsWith("jdbc:oracle:"))
      {
	String rest = url.substring("jdbc:oracle:".length());
	return rest.substring(0, rest.indexOf(':'));
      }
    }

    return null;
  }

  AQjmsEventListener getEventListener()
  {
    return eventListener;
  }

  /**
  ** Get the exception listener for this connection.
  **
  ** @return the exception listener.
  */

  public ExceptionListener getExceptionListener()
    throws JMSException
  {
    if(isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114, null);

    if(m_el != null)
      return(m_el.getExceptionListener());

    return(null);
  }

  // the connection that registered the temporary destination, or null
  static AQjmsConnection getJmsConnection(AQjmsDestination d)
  {
    AQjmsConnection ret = null;
    synchronized( s_temps )
    {
      if( s_temps.containsKey(d) )
        ret = (AQjmsConnection) s_temps.get(d);
    }
    return ret;
  }

  /**
  ** Get metadata for this connection.
  **
  ** @return a <code>ConnectionMetaData</code> instance.
  */

  public ConnectionMetaData getMetaData() throws JMSException
  {
    if(isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114, null);

    return(metadata);
  }

  // Get the OCI connection pool associated with this connection
  public OracleOCIConnectionPool getOCIConnectionPool() 
    throws JMSException
  {
    return this.cpool;
  }

  long getPingPeriod()
  {
    if( m_el != null )
      return m_el.getPingPeriod();

    // Default ping period of 120000 ms (two minutes) when no exception listener exists.
    return 120000L;
  }

  synchronized int getTempCount()
  {
    // Pre-increment, so the first count returned is 1.
    return ++m_tempCount;
  }

  // Perform the initializations that need to be done for connection
  // based on JDBC connection/connection pool
  private void initForConnection(Connection db_connection, int type)
    throws JMSException
  {
    Class cl=null;
 
    if( (type!=AQjmsConstants.QUEUE) && (type!=AQjmsConstants.TOPIC) )
      AQjmsError.throwEx(127);
    else conn_type = type;

    try
    {
     cl=Class.forName("oracle.jdbc.internal.OracleConnection");
    }
    catch(Exception e)
    {
      AQjmsError.throwEx(109);
    }
   

    try
    {
      // if connection is null, throw exception
      if( db_connection==null )
        AQjmsError.throwEx(111);
      
      // if connection is not of proper type, throw exception
      else if( cl.isInstance(db_connection) )
        this.db_conn = db_connection;
        
      else  // connection is not of proper type
        AQjmsError.throwEx(112);
      
      // Auto-commit is turned off so session work is committed explicitly. XA connections are left
      // alone.
      if ( !((oracle.jdbc.OracleConnection)this.db_conn).getUsingXAFlag())
        db_conn.setAutoCommit(false);

      this.dbversion = 
	((oracle.jdbc.internal.OracleConnection) this.db_conn).getVersionNumber();
      this.user = ((oracle.jdbc.OracleConnection)this.db_conn).getUserName();
      this.driver = getDriverName(this.db_conn);
      this.cpool = null; 
      this.started = false;
      this.metadata = new AQjmsConnectionMetaData();
      this.close_in_progress = false;
      this.m_el=null;
      setConnectionID();
    }
    catch(SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor db_conn", sql_ex);
      checkForSecurityException(sql_ex);
    }
  }

  // check if connection is closed or not
  boolean isConnectionClosed()
  {
    boolean closed=false;
    if (close_in_progress) {
        closed = true;
        return closed;
    }
      
    if (this.db_conn != null)
    {
      // We had a connection object
      try
      {
        closed = this.db_conn.isClosed();
      }
      catch(Exception ex)
      {
        // We had a connection object, but it was closed or bad,
        // so we return closed as true.
        closed = true;
      }
    }
    else
    {
      // We had no connection object, either we are using a pool,
      // in which case we can't say its closed, or we have closed
      // it and set it to null ourselves
      if (this.created_pool || this.cpool!=null)
      {
        closed = false;
      }
      else
      {
        closed = true;
      }
    }
    return closed;
  }

  /**
  ** Check whether the connection has been started.
  **
  ** @return <code>true</code> if the connection has been started
  */

  boolean isConnectionStarted() throws JMSException {
    return (!isConnectionClosed() && started);
  }
 
 boolean isOci8Url(String url) 
    throws JMSException 
  {
      if (url != null)
        return url.toLowerCase().startsWith("jdbc:oracle:oci");

      return false;
  }

  // create a new database connection (for Thin multiple sessions)
  private Connection newDBConnection()
     throws JMSException
  {
    Connection conn=null;
    try
    {
      // Either a datasource or url should be available
      if( this.data_source != null )
      { 
        AQjmsOracleDebug.trace(5,"newDBConnection", "Creating from datasource");
        // With no password, the datasource's own credentials are used (user then holds the
        // database user name read from the first connection).
        if(this.password == null)
          conn = this.data_source.getConnection();
        else
          conn = this.data_source.getConnection(this.user, this.password);
      }
      else if (this.jdbc_url != null)
      {
        AQjmsOracleDebug.trace(5,"newDBConnection", 
                               "Creating using url=>" + jdbc_url);
        DriverManager.registerDriver (new oracle.jdbc.driver.OracleDriver());
        if (this.jdbc_info != null)
          conn = DriverManager.getConnection(this.jdbc_url, this.jdbc_info);
        else
          conn = DriverManager.getConnection(this.jdbc_url);
      }
      else
      {
        AQjmsOracleDebug.trace(5,"newDBConnection", 
				 "Creating from host:" + hostname +
				 " sid: " + oracle_sid + " port:" + 
				 portno + " driver: " + driver);
	conn = connect(this.hostname, this.oracle_sid, this.portno,
		       this.driver, this.user, this.password);
      }     

      // Every connection opened here has auto-commit off, to match initForConnection.
      conn.setAutoCommit(false);
    }
    catch( SQLException se )
    {
      // A connection that was opened but then failed configuration is closed before the exception
      // is turned into a JMS one.
      if( conn!=null ) try{ conn.close(); }catch(Throwable t){}
      checkForSecurityException(se);
    }
    catch(ClassNotFoundException cl_ex)
    {
      if( conn!=null ) try{ conn.close(); }catch(Throwable t){}
      AQjmsError.throwEx(109, 
                         cl_ex);
    }

    return conn;
  }
  /**
   * The destination is made temporary before it is registered, so it is dropped when this
   * connection closes.
   */
  void registerTemp( AQjmsDestination d ) throws JMSException
  {
    d.makeTemp();
    synchronized( s_temps )
    {
      s_temps.put(d, this);
    }
  }

  synchronized void removeJmsSession(Session curr_session) throws JMSException {
    this.session_list.remove(curr_session); 
  }

  /**
  ** Set the unique client ID for this connection.
  ** Not supported in this implementation.
  **
  ** @param clientID the client ID
  */

  public void setClientID(String clientID) throws JMSException
  {
    AQjmsError.throwIllegalStateEx(102,
			  "setClientID");
  }

  /**
   * SYS_GUID returns 16 bytes, which BytesToString turns into a 32-character hex id. A pooled
   * connection borrowed here is returned in finally, but db_conn is left open.
   */
  private void setConnectionID() throws JMSException
  {
    // Connection ID is set by running the following SQL
    // statement and picking the 16 byte binary value returned.

    String selectSQL = "select SYS_GUID() from dual";

    Statement connIDSt = null;
    ResultSet rs = null;
    boolean created_by_me = false;
    Connection con = null;

    try
    {
      if (this.db_conn != null)
      {
        con = this.db_conn;
      }
      else if (this.cpool != null)
      {
        con = this.cpool.getConnection();
        created_by_me = true;
      }
      else
      {
        // Reached only when there is neither a JDBC connection nor a pool. throwEx does not
        // return, so con is never dereferenced while null.
        AQjmsError.throwEx(122,
                           "No database connection within jms connection");
      }
         
      connIDSt = con.createStatement();
      rs = connIDSt.executeQuery(selectSQL);
      rs.next();
      this.connection_id = BytesToString(rs.getBytes(1));
    }
    catch (SQLException sql_ex)
    {
      AQjmsError.throwEx(122,
                         sql_ex);
    }
    finally
    {
      try { if(rs!=null) rs.close(); } catch(SQLException e) {}
      try { if(connIDSt!=null) connIDSt.close(); } catch(SQLException e) {}
      try { if(created_by_me && con!=null) con.close(); } catch(SQLException e) {}
    }
  }

  /**
  ** Set the exception listener for this connection.
  **
  ** @param listener the exception handler
  */

  public void setExceptionListener(ExceptionListener listener)
    throws JMSException
  {
    if(isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114,
                                     null);
   
    if(m_el != null) 
    {
      m_el.setExceptionListener(listener);
    }
    else
    {
      // A pool-backed connection gives the pool to the listener. Otherwise the listener watches
      // the single JDBC connection.
      if (this.created_pool || this.cpool != null)
	m_el = new AQjmsExceptionListener(cpool);
      else
	m_el = new AQjmsExceptionListener(db_conn);

      // A listener created after start() is resumed at once, so it matches the started state.
      if (started)
        m_el.resumeExceptionListener();

      m_el.setExceptionListener(listener);
    }
  }

  void setPingPeriod( long ms ) throws JMSException
  {
    if( m_el!=null )
    {
      m_el.setPingPeriod(ms);
    }
    else
    {
      AQjmsError.throwEx(107,
                         "Session with NO Exception Listener");
    }
  }

  /**
  ** Start message delivery for this connection.
  */

  public synchronized void start() throws JMSException {
    if(isConnectionClosed())
    {
      AQjmsError.throwIllegalStateEx(114,
                                 null);
    }

    // Calling start() again while already started does nothing. stop() acts the same way when not
    // started.
    if(started)
      return;
   
    if(eventListener != null) {
      eventListener.startAQjmsEventListener();
    }

    if(m_el != null) {
      m_el.resumeExceptionListener();
    }

    started = true;
  }

  /** 
  ** Stop message delivery for this connection
  */

  public synchronized void stop() throws JMSException {
    if(isConnectionClosed())
    {
      AQjmsError.throwIllegalStateEx(114,
				     null);
    }
    if(!started)
      return;
    if (eventListener != null)
      eventListener.stopAQjmsEventListener();

    if(m_el != null)
      m_el.suspendExceptionListener();

    started = false;
  }

  // JMS 1.1 unified-domain methods, handed on to the queue/topic forms.

  public Session createSession(boolean transacted, int ack_mode) throws JMSException
  {
    return createQueueSession(transacted, ack_mode);
  }

  public ConnectionConsumer createConnectionConsumer(Destination destination,
						     String messageSelector,
						     ServerSessionPool sessionPool,
						     int maxMessages)
    throws JMSException
  {
    if (AQjmsSession.isTopicDest(destination))
      return createConnectionConsumer((Topic) destination, messageSelector, sessionPool, maxMessages);
    return createConnectionConsumer((Queue) destination, messageSelector, sessionPool, maxMessages);
  }
}
