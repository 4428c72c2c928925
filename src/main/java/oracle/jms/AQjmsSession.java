/*
 * Implements a JMS session for both queues and topics on top of Oracle Advanced Queuing. Each
 * session holds one JDBC connection, taken either from the parent connection or from its pool, and
 * does its work by running PL/SQL blocks in dbms_aqjms, dbms_aqin, dbms_aq and dbms_aqadm. Factory
 * methods check the destination, build an AQjmsSelector when a selector string is given, and
 * create producers, consumers and browsers. These are recorded in per-session hashtables so that
 * closeSessionResources can close them in a fixed order before it rolls back and releases the
 * connection. Prepared statements are cached in fields, reused after clearParameters, and their
 * text is chosen by the dbversion thresholds 8200 and 9200. Transaction state is refreshed through
 * checkForGlobalTxn under m_sync, and native OCI handles are obtained lazily by getOCIHandles and
 * freed on close.
 */
package oracle.jms;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.jms.MessageProducer;
import javax.jms.MessageConsumer;
import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import oracle.AQ.AQDriverManager;
import oracle.AQ.AQOracleAdmin;
import oracle.AQ.AQOracleAgent;
import oracle.AQ.AQOracleQueue;
import oracle.AQ.AQOracleQueueTable;
import oracle.AQ.AQOracleSession;
import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.internal.OracleConnection;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

public class AQjmsSession implements QueueSession, TopicSession 
{
  /**
   * Interval returned by getCloseCheckInterval. It starts at the library default, and
   * setCloseCheckInterval replaces it only with values at or above
   * AQjmsConstants.MIN_CLOSE_CHK_INTERVAL.
   */
  int cl_check_interval = AQjmsConstants.DEFAULT_CLOSE_CHK_INTERVAL;
  /**
   * Parent connection. It is set to null at the end of closeSessionResources, or by
   * isSessionClosed once the session is found closed. That null is what makes a second close
   * return at once and what checkSessionStarted relies on.
   */
  AQjmsConnection jms_conn;
  /**
   * Returned by getAckMode and getAcknowledgeMode. When it equals Session.CLIENT_ACKNOWLEDGE,
   * recover rolls back the database connection explicitly.
   */
  int ack_mode;
  /**
   * When false, commit and rollback throw illegal-state errors 227 and 228. When true,
   * getAcknowledgeMode reports SESSION_TRANSACTED, and isInTransaction answers true without
   * consulting the database.
   */
  boolean transacted;
  /**
   * Refreshed by checkForGlobalTxn, either from the container transaction lookup or from the
   * connection's getUsingXAFlag, and read by inGlobalTrans under m_sync.
   */
  boolean dbXAFlag;
  /**
   * Set once by the constructor, and only to AQjmsConstants.QUEUE or AQjmsConstants.TOPIC.
   */
  int sess_type;
  /**
   * Cached statements for removing, adding and altering subscribers, binding and unbinding agents,
   * and checking whether a subscriber exists. Each is prepared on first use and reused with
   * clearParameters. The methods that use them drop the reference after a SQLException, so the
   * next call prepares a new one.
   */
  private CallableStatement rems_stmt;
  private CallableStatement adds_stmt;
  private CallableStatement alts_stmt;
  private CallableStatement bind_stmt;
  private CallableStatement ubnd_stmt;
  private CallableStatement chks_stmt;
  /**
   * Producers created here, each stored as both key and value. closeSessionResources closes every
   * one of them, and removeProducer takes one out.
   */
  private Hashtable prod_list;
  /**
   * Consumers created here, each stored as both key and value. The table is walked by
   * restartConsumers, setMessageListener, notifySession and closeSessionResources.
   * setMessageListener also hands it to the event listener.
   */
  private Hashtable cons_list;
  /**
   * Queue browsers mapped to the complete name of the queue they browse. Only the keys are used,
   * to close each browser when the session closes.
   */
  private Hashtable qbrowser_list;
  /**
   * Topic browsers mapped to the complete topic name; used the same way as qbrowser_list.
   */
  private Hashtable tbrowser_list;
  /**
   * Set by close and markClosed before any cleanup starts. isSessionClosed then answers true
   * without taking m_consync. Volatile so that threads other than the closing one see the change
   * at once.
   */
  private volatile boolean close_in_progress;
  private QueueBrowser queue_browser;
  /**
   * Session-wide listener. While it is non-null, creating a receiver, durable subscriber or topic
   * receiver fails with error 107. notifySession then notifies every consumer, and
   * closeSessionResources unregisters each consumer from the event listener's port.
   */
  private MessageListener privileged_listener;
  /**
   * getOCIHandles compares freshly read handles with these three slots. Any difference frees the
   * old AQ context and initialises a new one.
   */
  long[] oci_handles = new long[3];  // 0=> OCIEnv*, 1=> OCIError*, 2=>OCISvcCtx*
  /**
   * Zero means there is no native AQ context. hasOciAQContext tests this value, markClosed needs
   * it non-zero before it breaks a native call, and freeOCIHandles resets it to zero.
   */
  long oci_aq_cntxt = 0;         // Has the address of the aq context created
  /**
   * Compared against 8200 in is82compatible, against 9200 in is92compatible and against 9000 in
   * the constructor. These comparisons decide which PL/SQL signatures the cached statements use.
   */
  short dbversion;               // Version of the DBMS (8.1.5, 8.1.6..)
  /**
   * Cached enqueue statements, one per payload kind, plus the ADT, ADT-without-recipients,
   * register, unregister and dequeue statements. Each getter prepares its statement once on
   * db_conn and clears its parameters on later calls. destroyStmt sets the matching field to null
   * and closes the statement.
   */
  OracleCallableStatement  st_text=null;
  OracleCallableStatement  st_bytes=null;
  OracleCallableStatement  st_map=null;
  OracleCallableStatement  st_stream=null;
  OracleCallableStatement  st_object=null;
  OracleCallableStatement  st_adt=null;
  OracleCallableStatement  st_adt_rep=null;
  OracleCallableStatement  reg_stmt=null;
  OracleCallableStatement  unreg_stmt=null;
  OracleCallableStatement  deq_stmt = null;
  /**
   * The session's connection, set once in the constructor. getDBConnection returns it only after
   * the closed check; getOurDBConnection and the statement getters use it without that check.
   */
  Connection               db_conn = null;
  /**
   * Read only through isDeqStmtCachingEnabled and set through setDeqStmtCachingFlag. The
   * constructor resets it to false.
   */
  boolean cache_deq_stmt = false;

  /**
   * When true, closeSessionResources closes db_conn itself after detaching the session from the
   * parent. Set from outside through setHasOwnConnection.
   */
  private boolean has_own_connection = false;
  /**
   * Shared by all sessions in the JVM. getOCIHandles sets it only after a successful
   * System.loadLibrary on Windows or OpenVMS; on any other OS it stays false and nothing is
   * loaded.
   */
  static boolean loaded_library = false;

  /**
   * Nondurable subscribers created by createSubscriber, each mapped to its generated subscription
   * name. removeConsumer uses the name to unsubscribe when the consumer goes away.
   */
  private Hashtable m_ndsubs = new Hashtable();
  /**
   * Chopped subscription name mapped to its topic, filled by createDurableSubscriber.
   * unsubscribe(String) can only remove names found here.
   */
  private Hashtable m_subt = new Hashtable();
  /**
   * Event listener obtained from the parent in setMessageListener. closeSessionResources removes
   * this session from it and clears the field.
   */
  private AQjmsEventListener evtListener;
  /**
   * Starts true. checkForGlobalTxn sets it to false for good when the reflective container lookup
   * throws, and from then on the session reads the connection's XA flag instead.
   */
  boolean in_container = true;
  int xa_timeout = Integer.MAX_VALUE;
  /**
   * String form of the container transaction last seen by checkForGlobalTxn, or null outside one.
   * When the string changes, all consumers are restarted before the new value is stored.
   */
  volatile String appTxnString = null;
  /**
   * Guards the transaction state (dbXAFlag, in_container, appTxnString) in checkForGlobalTxn,
   * inGlobalTrans and isInContainer.
   */
  private final Object m_sync = new Object();
  /**
   * Guards the closed-state test and the nulling of jms_conn in isSessionClosed, so two threads
   * cannot both run the check at once.
   */
  private final Object m_consync = new Object();
  /**
   * The thread currently inside close. checkSessionStarted lets this thread through while the
   * session already counts as closed, so calls made during cleanup still work.
   */
  private Thread closingThread = null;

  /**
   * Lock object for m_inlis. It is created with new, so it is a separate object from the shared
   * Boolean.TRUE and is not locked by unrelated code.
   */
  private Boolean m_lsync = new Boolean( true);
  /**
   * True while a listener callback runs, between startListener and stopListener. While it is set,
   * recover performs an explicit rollback.
   */
  private boolean m_inlis = false;
  /**
   * Length limit applied by chopit to subscription and temporary destination names.
   */
  private static final int CHOP_LEN = 30;

  /**
   * Constructs a new AQjmsSession instance with a particular acknowledge mode, transacted
   * and type
   *
   * @param  jms_conn    The AQjmsConnection corresponding to the session.
   * @param  ack_mode    The acknowledge mode (valid values are Session.CLIENT_ACKNOWLEDGE,
   * Session.DUPS_OK_ACKNOWLEDGE, Session.AUTO_ACKNOWLEDGE)
   * @param  transacted  A boolean indicating whether the session is transacted.
   * @param  type        Denotes the type of this session (10 for a queue,
   * 20 for a topic).
   * @param  dbconn      The database connection associated with this session.
   */
  AQjmsSession(AQjmsConnection jms_conn, int ack_mode, boolean transacted,
               int type, Connection dbconn) throws JMSException
  {
    this.jms_conn = jms_conn;
    this.ack_mode = ack_mode;
    this.transacted = transacted;

    /* if we do not have a context and the pool hasnt been created
       Assume we were connected to a database
     */
    if (!jms_conn.created_pool && jms_conn.cpool == null)
	{
		// Without a pool, the session uses the connection passed in and the version number the
		// parent has already read.
		db_conn = dbconn;
		dbversion = jms_conn.dbversion;
	}
	else 
	{
		/* Get the OracleConnection for this session from the pool
      - else default connection
		*/
		try {
			// With a pool, each session takes its own pooled connection and turns auto-commit off,
			// so that commit and rollback on this session control its work. The version is read
			// from that connection.
			db_conn = jms_conn.cpool.getConnection();
			db_conn.setAutoCommit(false);
			dbversion =
			  ((OracleConnection)db_conn).getVersionNumber();
		}
    catch (SQLException sql_ex) 
    { 
      // A pool or version failure aborts construction with the SQL error wrapped in an
      // AQjmsException.
      AQjmsOracleDebug.traceEx(3, "AQjmsSession constructor", sql_ex); 
			throw new AQjmsException(sql_ex);    
    }
    
    }
		
    AQjmsOracleDebug.trace(5, "AQjmsSession.constructor", 
    "dbversion="+dbversion);

    // All subscriber and agent statements start unprepared; each is prepared by the first method
    // that needs it.
    rems_stmt = null;
    adds_stmt = null;
    alts_stmt = null;
    bind_stmt = null;
    ubnd_stmt = null;
    chks_stmt = null;

    // check if the type is valid (10 = queue, 20 = topic).
    if (type != AQjmsConstants.QUEUE && type != AQjmsConstants.TOPIC)
    {
      // Any type other than QUEUE or TOPIC is reported through AQjmsError.throwEx with error 122,
      // and sess_type is not set.
      AQjmsOracleDebug.trace( 1, "AQjmsSession.constructor1", 
      "Invalid type - not a Queue or Topic");
      AQjmsError.throwEx(122, "invalid type");
    }
    else
    {
      sess_type = type;
    }
    // Fresh registries for producers, consumers and both kinds of browser. closeSessionResources
    // walks all four.
    prod_list = new Hashtable();
    cons_list = new Hashtable();
    qbrowser_list = new Hashtable();
    tbrowser_list = new Hashtable();
    close_in_progress = false;
    queue_browser = null;
    privileged_listener = null;
    cache_deq_stmt=false;

    jms_conn.getDriver();

    AQjmsOracleDebug.trace(3, "AQjmsSession.constructor1",
      "oci enabled = " + (AQDriverManager.isOciAQEnabled()));

    // We have an OCI Handle for multi-consumer only.
    // For queue (point-to-point), we create a new connection
    // to avoid concurrency problems between queue sender & receiver
    if (( type==AQjmsConstants.TOPIC )    && 
        ( hasOciAQContext() ) 
        && ( dbversion >= 9000 ) ) {
        // The dbms_aqin.set_multi_retry(TRUE) call is guarded by three conditions: a topic
        // session, hasOciAQContext, and a dbversion of at least 9000. Its SQL error is wrapped and
        // aborts construction.
        try {
          String text = "{call dbms_aqin.set_multi_retry(TRUE)}";
          CallableStatement stmt = db_conn.prepareCall(text);
          stmt.execute(text);
          stmt.close();
          AQjmsOracleDebug.trace(3,"AQjmsSession.constructor1",
	 "setting the multi_retry flag to true");
        }
        catch (SQLException sql_ex) 
        { 
          AQjmsOracleDebug.traceEx(3, "AQjmsSession constructor", sql_ex); 
	  throw new AQjmsException(sql_ex);
        }
    }
  } //AQjmsSession




  /**
   * Creates a durable subscriber to the specified non-temporary topic destination.
   */
  synchronized TopicSubscriber addDurableSubscriber(Topic topic, AQjmsAgent agent, AQjmsSelector jms_sel, boolean noLocal,
                                                   Object payload_factory, boolean remote, String transformation) throws JMSException
  { String t_name = "";
    String subs_name = "";
    AQOracleAgent agt = null;
    Hashtable map = null;
    String subs_addr = null;
    int subs_prot = 0;
    String rule = null;
    TopicSubscriber subscriber = null;
    Connection db_conn = null;

    // The connection is fetched first, and getDBConnection runs the closed check. So a closed
    // session fails before any argument is looked at.
    db_conn = getDBConnection();

    // A null topic gives error 166. A foreign or non-topic destination gives error 126. A null
    // agent gives error 105.
    if (topic == null)
    {
      AQjmsError.throwInvalidDestEx(166);
    }
    if (!(topic instanceof AQjmsDestination) || !((AQjmsDestination) topic).isTopic())
    {
      AQjmsError.throwInvalidDestEx(126);
    }
		if (agent == null)
    {
      AQjmsError.throwEx(105);
    }
    try
    {
      // The agent getters run inside the try because they can throw SQLException, which the catch
      // below wraps together with the database errors.
      subs_name = agent.getName();
      subs_addr = agent.getAddress();
      subs_prot = agent.getProtocol();
    
      t_name=((AQjmsDestination)topic).getCompleteName();
      try
      {
        // SYS.AQ$_AGENT is mapped to AQOracleAgent in the connection's type map, so the agent can
        // be bound as a STRUCT at parameter 2. Failing to obtain the map gives error 112; failing
        // to load or store the class gives error 146.
        map = (Hashtable) ((oracle.jdbc.OracleConnection)db_conn).getTypeMap();
      }
      catch ( Exception e)
      {
        AQjmsError.throwEx(112);
      }
      try
      {
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      }
      catch ( Exception ex)
      {
        AQjmsError.throwEx(146, ex);
      }
      
      agt = new AQOracleAgent( subs_name, subs_addr, subs_prot);
      // Only SUBS_RULE and ADT_RULE selectors produce a rule. A null selector, or any other
      // selector type, leaves the rule null, so the subscriber has no filter.
      if ( jms_sel != null )
      { 
        if ( jms_sel.getSelectorType() == AQjmsConstants.SUBS_RULE )
        {
          rule = jms_sel.getRule();
          AQjmsOracleDebug.trace ( 5, "AQjmsSession.addDurableSubscriber", "Rule: "+rule);
        }
        else if ( jms_sel.getSelectorType() == AQjmsConstants.ADT_RULE )
        {
          rule = jms_sel.getAdtRule();
        }
      }
      // The cached statement keeps the parameter count it was first prepared with: five from
      // dbversion 9200, four from 8200 and three below that. dbversion does not change during the
      // session, so the count stays consistent.
      if (adds_stmt != null)
        adds_stmt.clearParameters();
      else
      {
        if (  is92compatible() )
        { 
          AQjmsOracleDebug.trace ( 5, "AQjmsSession.addDurableSubscriber", "before add_sub-92");
          adds_stmt = db_conn.prepareCall(
          "begin dbms_aqjms.aq$_add_subscriber(?, ?, ?, ?, ?); end;");
        }
        else if ( is82compatible() )
        {
          AQjmsOracleDebug.trace ( 5, "AQjmsSession.addDurableSubscriber", "before add_sub-82");
          adds_stmt = db_conn.prepareCall(
          "begin dbms_aqjms.aq$_add_subscriber(?, ?, ?, ?); end;");
        }
        else
        {
          AQjmsOracleDebug.trace ( 5, "AQjmsSession.addDurableSubscriber", "before add_sub-81");
          adds_stmt = db_conn.prepareCall(
          "begin dbms_aqjms.aq$_add_subscriber(?, ?, ?); end;");
        }
      }
      // Parameters 1 to 3 are the topic name, the agent struct and the rule. Parameter 4, the
      // transformation, is added from 8200, and parameter 5 from 9200 is 1 for a secure topic and
      // 0 otherwise.
      adds_stmt.setString(1, t_name);
      adds_stmt.setObject(2, agt, Types.STRUCT);
      adds_stmt.setString(3, rule);
      if ( is82compatible() )
      {
        adds_stmt.setString(4, transformation);
        if ( is92compatible() )
        {
          if ( ((AQjmsDestination) topic).isSecure() )
            adds_stmt.setInt(5, 1);
          else
            adds_stmt.setInt(5, 0);
        }
      }
      adds_stmt.execute();
    }
    catch (SQLException sqlex)
    {
      // On a SQL failure the cached statement is closed and dropped so the next call prepares a
      // new one. The error then leaves as an AQjmsException, whose error number
      // createRemoteSubscriber and the subscriber-creation paths inspect.
      try
      {
        adds_stmt.close();
      }
      catch (Exception e)
      {
      }
      adds_stmt = null;
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.addDurableSubscriber", sqlex); 
      throw new AQjmsException(sqlex);
    }

    // A remote subscriber lives only in the database, so no local consumer is built and null is
    // returned. A local one becomes an AQjmsConsumer registered in cons_list, so close and
    // restartConsumers reach it.
    if (!remote)
    {
      subscriber = new AQjmsConsumer(this, topic, AQjmsConstants.TOPIC, 3,
                                    subs_name, payload_factory, jms_sel, transformation, noLocal);
      cons_list.put(subscriber, subscriber);
      return subscriber;
    }
    else
    {
      return null;
    }
  }



  /**
   * Alter an Advanced Queuing Agent in the Oracle database
   *
   * @param certificate location
   */
  public void alterAQAgent(String agent_name, boolean enable_http, 
       boolean enable_smtp, String cert_loc ) throws JMSException
  {
    CallableStatement ag_stmt = null;
    Connection db_conn = null;
    // The HTTP and SMTP flags are pasted into the PL/SQL text as the literals true or false, while
    // the agent name and certificate location are bound as parameters.
    String http_flag="false";
    String smtp_flag="false";

    AQjmsOracleDebug.trace(4, "AQjmsSession.alterAQAgent","entry");

    if (agent_name == null)
    {
      AQjmsError.throwEx(229, "agent_name");
    }

    if (enable_http) http_flag="true";
    if (enable_smtp) smtp_flag="true";
   
    // This statement is not cached: it is prepared for each call and closed after success as well
    // as after failure, with close errors ignored.
    try
    {
      db_conn = getDBConnection();
      ag_stmt = db_conn.prepareCall(
        "begin dbms_aqadm.alter_aq_agent(agent_name=> ?, "+
        "certificate_location => ?, enable_http => "+http_flag+", "+
        "enable_smtp => "+smtp_flag+"); end;");
      ag_stmt.setString(1, agent_name);
      ag_stmt.setString(2, cert_loc);
      ag_stmt.execute();
      try
      {
        ag_stmt.close();
      }
      catch (Exception e)
      {
      }
    }
    catch (SQLException sqlex)
    {
      try
      {
        ag_stmt.close();
      }
      catch (Exception e)
      {
      }
      throw new AQjmsException(sqlex);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.alterAQAgent","exit");
  }

  /**
   * Alters a durable subscriber on the specified non-temporary topic destination
   */
  synchronized TopicSubscriber alterDurableSubscriber(Topic topic, AQjmsAgent agent, AQjmsSelector jms_sel, boolean noLocal,
                                                   Object payload_factory, boolean remote, String transformation) throws JMSException
  { String t_name = "";
    String subs_name = "";
    AQOracleAgent agt = null;
    Hashtable map = null;
    String subs_addr = null;
    int subs_prot = 0;
    String rule = null;
    TopicSubscriber subscriber = null;
    Connection db_conn = null;

    // Runs the same checks, type-map setup and parameter binding as addDurableSubscriber, but
    // through dbms_aqjms.aq$_alter_subscriber and alts_stmt. Callers reach it after an add fails
    // with error 24034, or to update a known subscription.
    db_conn = getDBConnection();

    if (topic == null)
    {
      AQjmsError.throwInvalidDestEx(166);
    }
    if (!(topic instanceof AQjmsDestination) || !((AQjmsDestination) topic).isTopic())
    {
      AQjmsError.throwInvalidDestEx(126);
    }
		if (agent==null)
    {
      AQjmsError.throwEx(105);
    }
    try
    {
      subs_name = agent.getName();
      subs_addr = agent.getAddress();
      subs_prot = agent.getProtocol();
    
      t_name=((AQjmsDestination)topic).getCompleteName();
      try
      {
        map = (Hashtable) ((oracle.jdbc.OracleConnection)db_conn).getTypeMap();
      }
      catch ( Exception e)
      {
        AQjmsError.throwEx(112);
      }
      try
      {
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      }
      catch ( Exception e)
      {
        AQjmsError.throwEx(146);
      }
      agt = new AQOracleAgent( subs_name, subs_addr, subs_prot);
      if ( jms_sel != null )
      { 
        if ( jms_sel.getSelectorType() == AQjmsConstants.SUBS_RULE )
        {
          rule = jms_sel.getRule();
          AQjmsOracleDebug.trace ( 5, "AQjmsSession.alterDurableSubscriber", "Rule: "+rule);
        }
        else if ( jms_sel.getSelectorType() == AQjmsConstants.ADT_RULE )
        {
          rule = jms_sel.getAdtRule();
          AQjmsOracleDebug.trace ( 5, "AQjmsSession.alterDurableSubscriber", "Alter Rule: "+rule);
        }
      }
      if (alts_stmt != null)
        alts_stmt.clearParameters();
      else
      {
        // Same arity rule as the add statement: five parameters from 9200, four from 8200, three
        // below that.
        if ( is92compatible() )
        { 
          alts_stmt = db_conn.prepareCall(
          "begin dbms_aqjms.aq$_alter_subscriber(?, ?, ?, ?, ?); end;");
        }
        else if ( is82compatible() )
        {
          alts_stmt = db_conn.prepareCall(
          "begin dbms_aqjms.aq$_alter_subscriber(?, ?, ?, ?); end;");
        }
        else
        {
        alts_stmt = db_conn.prepareCall(
          "begin dbms_aqjms.aq$_alter_subscriber(?, ?, ?); end;");
        }
      }
      alts_stmt.setString(1, t_name);
      alts_stmt.setObject(2, agt, Types.STRUCT);
      alts_stmt.setString(3, rule);
      if ( is82compatible() )
      {
        alts_stmt.setString(4, transformation);
        if ( is92compatible() )
        {
          if ( ((AQjmsDestination) topic).isSecure() )
            alts_stmt.setInt(5, 1);
          else
            alts_stmt.setInt(5, 0);
        }
      }
      alts_stmt.execute();
      AQjmsOracleDebug.trace(5, "AQjmsSession.alterDurableSubscriber", "Alter Subscriber"); 
    }
    catch (SQLException sqlex)
    {
      // The cached alter statement is closed and dropped before the wrapped error is thrown, so
      // the next call prepares it again.
      try
      {
        alts_stmt.close();
      }
      catch (Exception e)
      {
      }
      alts_stmt = null;
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.alterDurableSubscriber", sqlex); 
      throw new AQjmsException(sqlex);
    }

    // As with the add path, a remote alter returns null and a local one registers a new consumer
    // in cons_list.
    if (!remote)
    {
      subscriber = new AQjmsConsumer(this, topic, AQjmsConstants.TOPIC, 3,
                                    subs_name, payload_factory, jms_sel, transformation, noLocal);
      cons_list.put(subscriber, subscriber);
      return subscriber;
    }
    else
    {
      return null;
    }
  }

  public void bindAgent(AQjmsAgent agent, String certificate) throws JMSException
  {
    Connection db_conn = null;
    String subs_name = "";
    AQOracleAgent agt = null;
    Hashtable map = null;
    String subs_addr = null;
    int subs_prot = 0;

    // Apart from the closed check inside getDBConnection, this does no session-state check. It
    // binds the agent struct and the certificate location to dbms_aq.bind_agent.
    db_conn = getDBConnection();

    if (agent == null)
    {
      AQjmsError.throwEx(105);
    }
    try
    {
      subs_name = agent.getName();
      subs_addr = agent.getAddress();
      subs_prot = agent.getProtocol();
    
      try
      {
        map = (Hashtable) ((oracle.jdbc.OracleConnection)db_conn).getTypeMap();
      }
      catch ( Exception e)
      {
        AQjmsError.throwEx(112);
      }
      try
      {
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      }
      catch ( Exception ex)
      {
        AQjmsError.throwEx(146, ex);
      }
      
      agt = new AQOracleAgent( subs_name, subs_addr, subs_prot);
      // bind_stmt is prepared once and reused. After a SQL failure it is closed and cleared, so
      // the next bind prepares it again.
      if (bind_stmt != null)
        bind_stmt.clearParameters();
      else
        bind_stmt = db_conn.prepareCall(
          "begin dbms_aq.bind_agent(agent=>?, certificate_location=>?); end;");
      bind_stmt.setObject(1, agt, Types.STRUCT);
      bind_stmt.setString(2, certificate);
      bind_stmt.execute();
    }
    catch (SQLException sqlex)
    {
      try
      {
        bind_stmt.close();
      }
      catch (Exception e)
      {
      }
      bind_stmt = null;
      throw new AQjmsException(sqlex);
    }
  }

  /**
   * Cancel the on-going statements
   */
  void cancelAllStatements() throws SQLException
  {
    // markClosed calls this to cancel whatever statement a blocked thread may be running on this
    // session. Fields that were never prepared are skipped. A SQLException from one cancel
    // propagates to markClosed, which traces it.
    if ( deq_stmt != null ) deq_stmt.cancel();
    if ( rems_stmt != null ) rems_stmt.cancel();
    if ( adds_stmt != null ) adds_stmt.cancel();
    if ( alts_stmt != null ) alts_stmt.cancel();
    if ( bind_stmt != null ) bind_stmt.cancel();
    if ( ubnd_stmt != null ) ubnd_stmt.cancel();
    if ( chks_stmt != null ) chks_stmt.cancel();
    if ( st_text != null ) st_text.cancel();
    if ( st_bytes != null ) st_bytes.cancel();
    if ( st_map != null ) st_map.cancel();
    if ( st_object != null ) st_object.cancel();
    if ( st_stream != null ) st_stream.cancel();
    if ( st_adt != null ) st_adt.cancel();
    if ( st_adt_rep != null ) st_adt_rep.cancel();
    if ( reg_stmt != null ) reg_stmt.cancel();
    if ( unreg_stmt != null ) unreg_stmt.cancel();
  }
  
  /**
   * Refreshes the transaction state under m_sync. Outside a container, it copies the connection's
   * XA flag. Inside, it reflectively reads the transaction of the current thread state: null
   * clears dbXAFlag and appTxnString, and a non-null transaction sets dbXAFlag. Any reflection
   * failure turns in_container off and falls back to the XA flag.
   */
  public void checkForGlobalTxn()
  {
    AQjmsOracleDebug.trace( 3, "AQjmsSession.checkForGlobalTxn",
                            "entry");
    synchronized ( m_sync )
    {
      AQjmsOracleDebug.trace( 5, "AQjmsSession.checkForGlobalTxn", "past synchronization");
      if ( ! in_container )
      {
        dbXAFlag = ((oracle.jdbc.OracleConnection)db_conn).getUsingXAFlag();
        return;
      }
      
      try
      {
        // The container class is looked up by name on every call, so the code runs without the
        // container on the classpath. The ClassNotFoundException that results lands in the catch
        // below.
        Class cl=Class.forName("com.evermind.server.ThreadState");
        Method meth = cl.getMethod("getCurrentState", null);
        Field fld = cl.getField("transaction");
        Object thread_state= meth.invoke(null, null);
        Object txnobj = fld.get(thread_state);
        if ( txnobj == null )
        {
          dbXAFlag = false;
          appTxnString=null;
          AQjmsOracleDebug.trace( 5, "AQjmsSession.checkForGlobalTxn",
                                  "OC4J TM answers NOT IN txn");
        }
        else
        {
          // Example: the first call inside a transaction finds appTxnString null, restarts the
          // consumers and stores the transaction's string. A later call in the same transaction
          // finds equal strings and restarts nothing.
          if ( (appTxnString == null) || (!appTxnString.equals(txnobj.toString())) )
          {
            restartConsumers();
            appTxnString = txnobj.toString();
            AQjmsOracleDebug.trace( 5, "AQjmsSession.checkForGlobalTxn",
                               "New apptxn="+appTxnString);
          }
          dbXAFlag = true;
          AQjmsOracleDebug.trace( 5, "AQjmsSession.checkForGlobalTxn",
                                  "OC4J TM answers IN txn");
        }
      }
      catch (Exception ex)
      { 
        AQjmsOracleDebug.traceEx( 3, "AQjmsSession.checkForGlobalTxn", ex);
        in_container = false;
        dbXAFlag = ((oracle.jdbc.OracleConnection)db_conn).getUsingXAFlag();
      }
    }
  }

  /**
   * Throws illegal-state error 131 once the session counts as closed, except for the thread
   * running close. That thread can still use getDBConnection and the other checked methods while
   * it releases resources.
   */
  private void checkSessionStarted() throws JMSException
  {
    // Make sure session is not closed 
    // isSessionClosed changes the state to closed
    if ( isSessionClosed() && Thread.currentThread() != closingThread )
     AQjmsError.throwIllegalStateEx(131, null);
  } //checkSessionStarted


  /**
   * Checks if a subscriber exists
   */
  synchronized boolean checkSubscriberExists(Topic topic, AQjmsAgent agent)
  { String t_name = "";
    String subs_name = "";
    AQOracleAgent agt = null;
    Hashtable map = null;
    String subs_addr = null;
    int subs_prot = 0;
    Connection db_conn = null;
    int s_exists = 0;

    // Answers true only when dbms_aqjms.subscriber_exists sets OUT parameter 8 to 1. Every
    // failure, including a null agent, a non-AQ topic, a SQL error or any other exception, is
    // traced and answered with false.
    AQjmsOracleDebug.trace( 5, "AQjmsSession.checkSubscriberExists", "entry");
    try
    {
      if (agent == null)
      {
        AQjmsError.throwEx(105);
      }
      db_conn = getDBConnection();
      subs_name = agent.getName();
      subs_addr = agent.getAddress();
      subs_prot = agent.getProtocol();
    
      // The cast runs inside the try, so a destination that is not an AQjmsDestination also ends
      // in the generic catch and gives false.
      t_name=((AQjmsDestination)topic).getCompleteName();
      try
      {
        map = (Hashtable) ((oracle.jdbc.OracleConnection)db_conn).getTypeMap();
      }
      catch ( Exception e)
      {
        AQjmsError.throwEx(112);
      }
      try
      {
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      }
      catch ( Exception ex)
      {
        AQjmsError.throwEx(146, ex);
      }
      
       agt = new AQOracleAgent( subs_name, subs_addr, subs_prot);
       AQjmsOracleDebug.trace(5, "AQjmsSession.checkSubscriberExists", "subs_name: "+subs_name+" subs_addr: "+subs_addr+" subs_prot: "+subs_prot);
       if (chks_stmt != null)
          chks_stmt.clearParameters();
        else
        {
          AQjmsOracleDebug.trace(5, "AQjmsSession.checkSubscriberExists", "before subs_exists t_name: "+t_name);
          chks_stmt = db_conn.prepareCall(
            "begin dbms_aqjms.subscriber_exists(?, ?, ?, ?, ?, ?, ?, ?); end;");
        }
        // Parameter 3 is bound to 1, and parameters 4 to 7 are registered as outputs but never
        // read; only parameter 8 decides the answer.
        chks_stmt.setString(1, t_name);
        chks_stmt.setObject(2, agt, Types.STRUCT);
        chks_stmt.setObject(3, new Integer(1)); 
        chks_stmt.registerOutParameter(4, Types.NUMERIC);
 	chks_stmt.registerOutParameter(5, Types.VARCHAR);
 	chks_stmt.registerOutParameter(6, Types.VARCHAR);
         chks_stmt.registerOutParameter(7, Types.VARCHAR);
         chks_stmt.registerOutParameter(8, Types.NUMERIC);
  
      chks_stmt.executeQuery();
      s_exists = chks_stmt.getInt(8);
     }
     catch (SQLException sqlex)
     {
       try
       {
         chks_stmt.close();
       }
       catch (Exception e)
       {
       }
       chks_stmt = null;
       AQjmsOracleDebug.traceEx(3, "AQjmsSession.checkSubscriberExists-sqlex", sqlex); 
       s_exists = 0; 
     }
     catch (Exception ex)
     {
       AQjmsOracleDebug.traceEx(3, "AQjmsSession.checkSubscriberExists-ex", ex); 
       s_exists = 0; 
     }

     AQjmsOracleDebug.trace( 5, "AQjmsSession.checkSubscriberExists", "exit s_exists="+s_exists); 
     if ( s_exists == 1 )
       return true;
     else
       return false;
  }



  /**
   * Returns a sub-string which is of <CHOP_LEN> length
   * @param n String to check if longer that CHOP_LEN
   * @return String Sub-string representing the parameter n
   *
   */
  private static String chopit( String n )
  {
  	// Names longer than CHOP_LEN keep only their first CHOP_LEN characters, and the cut is traced.
  	// Example: a 35-character subscription name becomes its first 30 characters; a 30-character
  	// name comes back unchanged.
  	if ( n.length() >= CHOP_LEN)
	  {
	    AQjmsOracleDebug.trace( 5, "AQjmsSession.chopit",
                            n + " -> "+n.substring(0,CHOP_LEN) );
  		n = n.substring(0,CHOP_LEN);
	  }
  	return n;
  }


  /**
   * Closes the JMS session. 
   */
  public void close() throws JMSException
  {

    AQjmsOracleDebug.trace(4, "AQjmsSession.closing","session closing ...");
    // close_in_progress is set first so that isSessionClosed answers true at once for every other
    // thread. closingThread lets this thread keep passing checkSessionStarted during the cleanup
    // and is reset afterwards.
    close_in_progress = true;
    closingThread = Thread.currentThread();
    closeSessionResources();
    closingThread=null;
    AQjmsOracleDebug.trace(4, "AQjmsSession.close","session closed.");
  }

  /**
   * Drops a browser from the session's list; any error is ignored.
   */
  void closeQueueBrowser(AQjmsQueueBrowser qb)
  {
    try
    {
      qbrowser_list.remove(qb);
    } 
    catch (Exception e)
    {
    }
  }

  /**
   * Cleanup the resources of this JMS session. 
   */
  synchronized void closeSessionResources() throws JMSException
  {
    Enumeration producers = null;
    Enumeration consumers = null;
    AQjmsProducer curr_prod = null;
    AQjmsConsumer curr_cons = null;
    Enumeration browsers = null;
    AQjmsQueueBrowser curr_browser = null;
    Connection our_conn = null;
    AQjmsException rollback_ex = null;

    AQjmsOracleDebug.trace(3, "AQjmsSession.closeSessionResources","entry ..."); 

    // A null jms_conn means the session was already closed, or was found dead by isSessionClosed.
    // A repeated close therefore returns here with nothing to do.
    if ( (jms_conn == null) )
      return;

    // Free all Queue browsers created by this session
 
    browsers = qbrowser_list.keys();
    // Each browser is closed in its own try, so one failing close does not stop the rest. Queue
    // browsers go first, then topic browsers, then producers.
    while ( browsers.hasMoreElements())
    { 
      curr_browser = (AQjmsQueueBrowser) browsers.nextElement();
      try
      {
        curr_browser.close();
      }
      catch (Exception e)
      {
      }
    } 
    AQjmsOracleDebug.trace(5, "AQjmsSession.closeSessionResources", "closed Queue Browsers");

    // Free all Topic browsers created by this session
 
    browsers = tbrowser_list.keys();
    while ( browsers.hasMoreElements())
    { 
      AQjmsTopicBrowser curr_tbrowser = (AQjmsTopicBrowser) browsers.nextElement();
      try
      {
        curr_tbrowser.close();
      }
      catch (Exception e)
      {
      }
    } 
    AQjmsOracleDebug.trace(5, "AQjmsSession.closeSessionResources", "closed Topic Browsers");

    // Free all producers created by this session

    producers = prod_list.elements();
    // Producer close errors are swallowed for the same reason. Producers are closed before the
    // listener and the consumers are dealt with.
    while (producers.hasMoreElements())
    {
      curr_prod = (AQjmsProducer) producers.nextElement();
      try
      {
        curr_prod.close();
      }
      catch (Exception e)
      {
      }
    }
    AQjmsOracleDebug.trace(5, "AQjmsSession.closeSessionResources", "closed Producers");

    try
    { 

      // Identify if we have registered consumer in this connection.
      // If so then  unregister 
      if (privileged_listener != null)
      { 
        // With a session listener set, each consumer is unregistered from the event listener's
        // port, then the session is removed from the listener. An exception anywhere in this block
        // is ignored, and the consumers are still closed below.
        Enumeration e = cons_list.elements();
        while( e.hasMoreElements())
        {
          AQjmsConsumer currCons = (AQjmsConsumer)  e.nextElement();
          currCons.unregister(evtListener.getPort(), jms_conn);
        }
        privileged_listener=null;
      }
      // Two-tier: remove session from listener
      if ( evtListener != null )
      {
        evtListener.removeSession(this);
        evtListener=null;
      }
    }
    catch (Exception e)
    {
    }
    AQjmsOracleDebug.trace(5, "AQjmsSession.close", "listener removed");

    // Free all consumers created by this session
    consumers = cons_list.elements();
    // Consumers are closed after the listener is detached, through closeFromSession with the
    // jms_conn that is still set at this point.
    while (consumers.hasMoreElements())
    {
      curr_cons = (AQjmsConsumer) consumers.nextElement();
      try
      {
        curr_cons.closeFromSession(jms_conn);
      }
      catch (Exception e)
      {
      }
    }
    AQjmsOracleDebug.trace(5, "AQjmsSession.closeSessionResources", "closed consumers");

    // getOurDBConnection skips the closed check that getDBConnection would apply. The native AQ
    // context is freed only while the connection is still open.
    our_conn = getOurDBConnection();
    // free the OCI handles created in native methods.
    try
    {
      if ( ( oci_aq_cntxt != 0 ) && (!(our_conn.isClosed()) ))
      { freeOCIHandles();
      }
    }
    catch ( Exception exc )
    {
       AQjmsOracleDebug.traceEx(5, "AQjmsSession.close-exc freeing oci handles", exc); 
    }

    /* Close all statement handles for this session */
    try
    {
        // Each cached subscriber statement is closed in its own try, so one failure does not leave
        // the later ones open.
        if (rems_stmt != null)  rems_stmt.close(); 
    } catch (Exception e)
    {
    }
    try
    {
        if (adds_stmt != null)  adds_stmt.close(); 
    } catch (Exception e)
    {
    }
    try
    {
        if (alts_stmt != null)  alts_stmt.close();
    } catch (Exception e)
    {
    }
    try
    {
        if (bind_stmt != null)  bind_stmt.close();
    } catch (Exception e)
    {
    }
    try
    {
        if ( ubnd_stmt != null )  ubnd_stmt.close();
    } catch (Exception e)
    {
    }
    try
    {
        if (chks_stmt != null) chks_stmt.close();
    } catch (Exception e)
    {
    }
    chks_stmt = null;
    /* Try closing each statement individually */
    destroyStmt(st_text);
    // destroyStmt sets each field to null before closing it, so a getter called afterwards
    // prepares a new statement instead of reusing a closed one.
    destroyStmt(st_bytes);
    destroyStmt(st_map);
    destroyStmt(st_object);
    destroyStmt(st_stream);
    destroyStmt(st_adt);
    destroyStmt(st_adt_rep);
    destroyStmt(reg_stmt);
    destroyStmt(unreg_stmt);
    destroyStmt(deq_stmt);

    // If xa flag is not set, this is not a "container" transaction
    // so rollback the current transaction before releasing the 
    // connection. 
    try
    {
      // Rollback happens only on an open connection, and only when the session owns its work:
      // either it is not in a global transaction and the parent opened a new connection, or the
      // connection came from the pool. Work under a container transaction is left for that
      // transaction to finish.
      if ( ( our_conn != null ) && (!(our_conn.isClosed()) ))
      { 
        checkForGlobalTxn();
        if (( inGlobalTrans()==false && jms_conn.opened_new_conn ) || 
            ( jms_conn.created_pool) )
	{
          AQjmsOracleDebug.trace(4,"AQjmsSession.closeSessionResources",
           "abort txn");
          // Rollback can throw an exception, if the connection is in
          // use or dead.
	  our_conn.rollback();
 	}
	else
        {
          AQjmsOracleDebug.trace( 4, "AQjmsSession.closeSessionResources",
          "not aborting txn");
        }
       }
     }
     catch (SQLException sql_ex)
     {
        AQjmsOracleDebug.trace( 4, "AQjmsSession.closeSessionResources",
        " Exc from rollback: "+sql_ex);
        rollback_ex = new AQjmsException(sql_ex);
     }

      // The session is detached from its connection even when the rollback failed; that failure is
      // thrown at the end. jms_conn is then nulled, which makes later closes no-ops.
      jms_conn.removeJmsSession(this);
      jms_conn = null;

      try
      {
	// If Session sets the auto-commit off, then it has own connection
	if (  (has_own_connection) && ( !(our_conn.isClosed()) ))
        {
          AQjmsOracleDebug.trace( 4, "AQjmsSession.closeSessionResources",
          "Closing dedicated Connection");
	   our_conn.close();
        }
	has_own_connection = false;
      }catch ( Exception exc ) { }
      if ( rollback_ex != null )
        throw rollback_ex;
  }

 
  /**
   * Drops a topic browser from tbrowser_list; any error is ignored.
   */
  void closeTopicBrowser(AQjmsTopicBrowser tb)
  {
    try
    {
      tbrowser_list.remove(tb);
    } 
    catch (Exception e)
    {
    }
  }

  /**
   * Commits all messages done in this session.
   */
  public synchronized void commit() throws JMSException
  {
    // The closed check runs first, then a non-transacted session gets illegal-state error 227
    // before anything is committed. A failed commit throws before the consumers are restarted.
    checkSessionStarted();
    Connection db_conn = null;

    if (!transacted)
    {
      AQjmsError.throwIllegalStateEx(227, null);
    }
    db_conn = getDBConnection();
    try
    {
      db_conn.commit();
    }
    catch (SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
    restartConsumers();
  }

  /**
   * Create an Advanced Queuing Agent in the Oracle database
   */
  public void createAQAgent(String agent_name ) throws JMSException
  {
    // Delegates with HTTP and SMTP disabled and no certificate location.
    AQjmsOracleDebug.trace(4, "AQjmsSession.createAQAgent-1","entry");
    createAQAgent(agent_name,false,false,null);
    AQjmsOracleDebug.trace(4, "AQjmsSession.createAQAgent-1","exit");

  }

  /**
   * Create an Advanced Queuing Agent in the Oracle database
   *
   * @param certificate location
   */
  public void createAQAgent(String agent_name, boolean enable_http, 
       boolean enable_smtp, String cert_loc ) throws JMSException
  {
    CallableStatement ag_stmt = null;
    Connection db_conn = null;
    String http_flag="false";
    String smtp_flag="false";

    AQjmsOracleDebug.trace(4, "AQjmsSession.createAQAgent-2","entry");

    // A null agent name gives error 229 naming the parameter. The flags become literal true or
    // false in the PL/SQL text, and the statement is prepared per call and closed on both the
    // success and the failure path.
    if (agent_name == null)
    {
      AQjmsError.throwEx(229, "agent_name");
    }

    if (enable_http) http_flag="true";
    if (enable_smtp) smtp_flag="true";
   
    try
    {
      db_conn = getDBConnection();
      ag_stmt = db_conn.prepareCall(
      "begin dbms_aqadm.create_aq_agent(agent_name=> ?, "+
      "certificate_location => ?, enable_http => "+http_flag+", "+
      "enable_smtp => "+smtp_flag+"); end;");
      ag_stmt.setString(1, agent_name);
      ag_stmt.setString(2, cert_loc);
      ag_stmt.execute();
      try
      {
        ag_stmt.close();
      }
      catch (Exception e)
      {
      }
    }
    catch (SQLException sqlex)
    {
      try
      {
        ag_stmt.close();
      }
      catch (Exception e)
      {
      }
      throw new AQjmsException(sqlex);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.createAQAgent-2","exit");

  }


  /**
   * Creates an ADTMessage.
   */
  public synchronized AdtMessage createAdtMessage() throws JMSException
  {
    AdtMessage message = null;

    // Delegates with a null payload. The closed check happens in the overload.
    message = createAdtMessage(null);
    return message;
  } // AdtMessage

  /**
   * Creates an ADTMessage.
   */
  public synchronized AQjmsAdtMessage createAdtMessage(CustomDatum payload) 
                  throws JMSException
  {
    AQjmsAdtMessage message = null;

    checkSessionStarted();
    // Unlike the other message types created here, the ADT message is built from the payload
    // alone, without a reference to the session.
    message = new AQjmsAdtMessage(payload);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createAdtMessage", 
                           "return adt message");
    return message;
  } // AQjmsAdtMessage


  /**
   * Creates a QueueBrowser.
   * This is an unsubscribed consumer
   *
   * @param queue A non-temporary queue
   */
  public QueueBrowser createBrowser(Queue queue) throws JMSException
  {
    // Every queue overload ends in the four-argument synchronized form. Missing arguments become a
    // null selector, a null payload factory and an unlocked browse.
    return createBrowser(queue, null, null, false);
  }

  /**
   * Creates a TopicBrowser.
   * This is an unsubscribed consumer
   *
   * @param topic A non-temporary topic
   */
  public TopicBrowser createBrowser(Topic topic, String cons_name) throws JMSException
  {
    // Every topic overload ends in the five-argument synchronized form, which also takes the
    // consumer name.
    return createBrowser(topic, cons_name, null, null, false);
  }


  /**
   * Creates a QueueBrowser.
   * This is an unsubscribed consumer
   *
   * @param queue A non-temporary queue
   */
  public QueueBrowser createBrowser(Queue queue, Object payload_factory) throws JMSException
  {
    return createBrowser(queue, null, payload_factory, false);
  }

  /**
   * Creates a TopicBrowser.
   * This is an unsubscribed consumer
   *
   * @param topic A non-temporary topic
   */
  public TopicBrowser createBrowser(Topic topic, String cons_name, Object payload_factory) throws JMSException
  {
    return createBrowser(topic, cons_name, null, payload_factory, false);
  }

  /**
   * Creates a TopicBrowser.
   * This is an subscribed consumer
   *
   * @param topic A non-temporary topic
   */
  public TopicBrowser createBrowser(Topic topic, String cons_name, Object payload_factory,
  boolean locked) throws JMSException
  {
    return createBrowser(topic, cons_name, null, payload_factory, locked);
  }

  /**
   * Creates a QueueBrowser.
   * This is an unsubscribed consumer
   *
   * @param queue A non-temporary queue
   */
  public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
  {
    // A String second argument picks this overload over the payload-factory one. A literal null
    // does too, because String is more specific than Object, so the null is taken as a selector.
    return createBrowser(queue, messageSelector, null, false);
  }

  /**
   * Creates a TopicBrowser.
   * This is an unsubscribed consumer
   *
   * @param topic A non-temporary topic
   */
  public TopicBrowser createBrowser(Topic topic, String cons_name, String messageSelector) throws JMSException
  {
    return createBrowser(topic, cons_name, messageSelector, null, false);
  }

  /**
   * Creates a QueueBrowser.
   * This is an unsubscribed consumer
   *
   * @param queue A non-temporary queue
   */
  public QueueBrowser createBrowser(Queue queue, String messageSelector, Object payload_factory) throws JMSException
  {
    return createBrowser(queue, messageSelector, payload_factory, false);
  }

  /**
   * Creates a TopicBrowser.
   * This is an unsubscribed consumer
   *
   * @param topic A non-temporary topic
   */
  public TopicBrowser createBrowser(Topic topic, String cons_name, String messageSelector, Object payload_factory) throws JMSException
  {
    return createBrowser(topic, cons_name, messageSelector, payload_factory, false);
  }

  /**
   * Creates a QueueBrowser.
   * This is an unsubscribed consumer
   *
   * @param queue A non-temporary queue
   */
  public synchronized QueueBrowser createBrowser(Queue queue, String messageSelector, Object payload_factory, boolean locked) throws JMSException
  { 
    QueueBrowser browser = null;
    // deq_mode starts at 1 and becomes 2 when locked is true; the value goes straight to the
    // browser's constructor.
    int deq_mode = 1;
    AQjmsSelector jms_sel = null;
    String qname = null;
    String p_data_type = null;

    checkSessionStarted();

    // Check queue
    if (queue == null )
    {
      // A null queue is thrown directly as an InvalidDestinationException with message 143. A
      // foreign destination or a topic gives error 125.
      throw new InvalidDestinationException(AQjmsError.getMessage(143));
    }
    if (!(queue instanceof AQjmsDestination) || !((AQjmsDestination) queue).isQueue())
    {
      AQjmsError.throwInvalidDestEx(125);
    }
    qname     = ((AQjmsDestination) queue).getCompleteName();

    // handle the "locked" flag
    if  ( locked )
      deq_mode = 2;

    // handle the message selector
    if ( (messageSelector != null )  && 
         (!messageSelector.equals("")) )
    {
      // A null or empty selector leaves jms_sel null. With a payload factory, the selector targets
      // a user ADT payload. Otherwise the queue's ADT type chooses: SYS.ANYDATA, compared ignoring
      // case, selects ANYDATA parsing, and any other type selects JMS-type parsing. Example: a
      // SYS.AQ$_JMS_TEXT_MESSAGE queue with no factory gets DESTPLOAD_JMSTYPE.
      if ( payload_factory != null)
        jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.QUEUE, AQjmsConstants.DESTPLOAD_USERADT, is82compatible());
      else
      {
        p_data_type = ((AQjmsDestination)queue).getAdtType();

        if(p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
           jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.QUEUE, AQjmsConstants.DESTPLOAD_ANYDATA, is82compatible()); 
        else
           jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.QUEUE, AQjmsConstants.DESTPLOAD_JMSTYPE, is82compatible());
      }
    }

    // handle the creation of the browser
    browser = new AQjmsQueueBrowser(this, queue, AQjmsConstants.QUEUE, deq_mode, 
                                    null, jms_sel, payload_factory);
    // Registered with the queue's complete name so closeSessionResources can close the browser.
    qbrowser_list.put(browser,qname);
    return browser;
  } // createBrowser


  /**
   * Creates a QueueBrowser.
   * This is an unsubscribed consumer
   *
   * @param queue A non-temporary queue
   */
  public  QueueBrowser createBrowser(Queue queue, String messageSelector, boolean locked) throws JMSException
  {
    return createBrowser(queue, messageSelector, null, locked);
  }

  /**
   * Creates a TopicBrowser.
   * This is an subscribed consumer
   *
   * @param topic A non-temporary topic
   */
  public TopicBrowser createBrowser(Topic topic, String cons_name, boolean locked) throws JMSException
  {
    return createBrowser(topic, cons_name, null, null, locked);
  }



  /**
   * Creates a TopicBrowser.
   * This is an unsubscribed consumer
   *
   * @param topic A non-temporary topic
   */
  public TopicBrowser createBrowser(Topic topic, String cons_name, String messageSelector,  boolean locked) throws JMSException
  {
    return createBrowser(topic, cons_name, messageSelector, null, locked);
  }



  /**
   * Creates a TopicBrowser.
   * This is an unsubscribed consumer
   *
   * @param topic A non-temporary topic
   */
  public synchronized TopicBrowser createBrowser(Topic topic, String cons_name,
                                    String messageSelector,
                                    Object payload_factory, boolean locked) throws JMSException
  { 
    TopicBrowser browser = null;
    int deq_mode = 1;
    AQjmsSelector jms_sel = null;
    String tname = null;
    String p_data_type = null;

    checkSessionStarted();

    // Check topic
    if (topic == null )
    {
      // A null topic goes through AQjmsError.throwEx with error 166, not through the
      // InvalidDestinationException the queue form builds directly.
      AQjmsError.throwEx(166);
    }
    if (!(topic instanceof AQjmsDestination) || !((AQjmsDestination) topic).isTopic())
    {
      AQjmsError.throwInvalidDestEx(126);
    }
    tname     = ((AQjmsDestination) topic).getCompleteName();

    // handle the "locked" flag
    if  ( locked )
      deq_mode = 2;

    // handle the message selector
    if ( (messageSelector != null )  && (!messageSelector.equals("")) )
    {
      if ( payload_factory != null)
        jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.QUEUE, AQjmsConstants.DESTPLOAD_USERADT, is82compatible());
      else
      {
        p_data_type = ((AQjmsDestination)topic).getAdtType();

        if(p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
           jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.QUEUE, AQjmsConstants.DESTPLOAD_ANYDATA, is82compatible());
        else
           jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.QUEUE, AQjmsConstants.DESTPLOAD_JMSTYPE, is82compatible());
      }
    }

    // handle the creation of the browser
    browser = new AQjmsTopicBrowser(this, topic, AQjmsConstants.TOPIC, deq_mode,
                                    cons_name, jms_sel, payload_factory);
    // Registered in tbrowser_list, keyed by the browser, so session close reaches it.
    tbrowser_list.put(browser,tname);
   
    
    return browser;
  } // createBrowser


  /**
   * Creates a BytesMessage.
   */
  public synchronized BytesMessage createBytesMessage() throws JMSException
  {
    BytesMessage message = null; 

    checkSessionStarted(); 
    // The message gets this session as its owner; only the ADT and ORAData forms are built without
    // it.
    message = new AQjmsBytesMessage(this);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createBytesMessage", 
                           "returning bytes message");
    return message;
  } // createBytesMessage


  /**
   * Creates a durable subscriber to the specified non-temporary topic destination
   */
  public TopicSubscriber createDurableSubscriber(Topic topic, String subs_name) throws JMSException
  {
    // Every public overload funnels into the private seven-argument form with forceOldMode false;
    // forceCreateOldSubscriber passes true.
    return createDurableSubscriber(topic, subs_name, null, false, null, null);
  }

  /**
   * Creates a durable subscriber to the specified non-temporary topic destination
   */
  public TopicSubscriber createDurableSubscriber(Topic topic, String subs_name, Object payload_factory) throws JMSException
  {
    return createDurableSubscriber(topic, subs_name, null, false, payload_factory, null);
  }

  /**
   * Creates a durable subscriber to the specified non-temporary topic destination
   */
  public TopicSubscriber createDurableSubscriber(Topic topic, String subs_name, String messageSelector, boolean noLocal) throws JMSException
  {
    return createDurableSubscriber(topic, subs_name, messageSelector, noLocal, null, null);
  }

  /**
   * Creates a durable subscriber to the specified non-temporary topic destination.
   */
  public synchronized TopicSubscriber createDurableSubscriber(Topic topic, String subs_name, String messageSelector,
                                                 boolean noLocal, Object payload_factory)
  throws JMSException
  {
    return createDurableSubscriber (topic, subs_name, messageSelector, noLocal, payload_factory, null);
  }

  /**
   * Creates a durable subscriber to the specified non-temporary topic destination.
   * In j2ee compliance subscription name should be globally unique. In older implementations
   * subscription name are recycled by db and need to destroy subscriber to recycle the name.
   */
  public synchronized TopicSubscriber createDurableSubscriber(Topic topic, String subs_name, String messageSelector,
                                          boolean noLocal, Object payload_factory, String transformation)
  throws JMSException
  {
      // The null-transformation overloads also land here, so one code path handles every
      // non-forced creation.
      return createDurableSubscriber(topic, subs_name, messageSelector, noLocal, 
                                     payload_factory, transformation, false);
  }

  /**
   * Creates a durable subscriber to the specified non-temporary topic destination.
   * In j2ee compliance subscription name should be globally unique. In older implementations
   * subscription name are recycled by db and need to destroy subscriber to recycle the name.
   */
  private synchronized TopicSubscriber createDurableSubscriber(Topic topic, String subs_name, String messageSelector,
                                          boolean noLocal, Object payload_factory, String transformation, boolean forceOldMode)
  throws JMSException
  {
    AQjmsAgent agent = null;
    TopicSubscriber subscriber = null;
    AQjmsSelector jms_sel = null;
    Connection db_conn = null;

    checkSessionStarted();
    db_conn = getDBConnection();


    // A null name gives error 116. The name is then cut to 30 characters, so two names that share
    // their first 30 characters refer to the same subscription.
    if (subs_name == null)
    {
      AQjmsError.throwEx(116);
    }
    subs_name = chopit(subs_name);
    if (topic == null)
    {
      throw new InvalidDestinationException(AQjmsError.getMessage(166));
    }
    if (!(topic instanceof AQjmsDestination) || !((AQjmsDestination) topic).isTopic())
    {
      AQjmsError.throwInvalidDestEx(126);
    }
    // Once a session-wide listener is set, no new durable subscriber may be created; error 107
    // names the operation.
    if((getMessageListener()) != null)
    {
      AQjmsError.throwEx(107, "createDurableSubscriber after MessageListener of Session is set");
    }

    try
    {
      // The agent carries only the subscription name; no address or protocol is set on it here.
      agent = new AQjmsAgent();
      agent.setName(subs_name);
    }
    catch (SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.createDurableSubscriber - error createing agent", sql_ex); 
      throw new AQjmsException(sql_ex);
    }
    // The selector is built before the mode split. That way noLocal is applied in both modes, by
    // the selector rewrite in getAQJmsSelector.
    jms_sel = getAQJmsSelector((AQjmsDestination)topic, messageSelector, noLocal, payload_factory);

    // Old mode is used when it is forced or when J2EE compliance is off. Only compliant mode also
    // keeps the shared client subscriber map in step with the database.
    if( forceOldMode || ! AQjmsConstants.isJ2eeCompliant() ){
       subscriber = createSubInOldMode(topic, subs_name, jms_sel, noLocal, payload_factory, transformation, agent);
    }
    else{
       subscriber = createSubInCompliantMode(topic, subs_name, messageSelector, jms_sel, noLocal, payload_factory, transformation, agent);
    }

    // The consumer is tracked for close, and its topic is recorded under the chopped name so
    // unsubscribe(String) can find it later.
    cons_list.put(subscriber, subscriber);
    m_subt.put( subs_name, topic);
    return subscriber;
  }


  /**
   * Creates a MapMessage.
   */
  public synchronized MapMessage createMapMessage() throws JMSException
  {
    MapMessage message = null;

    checkSessionStarted();
    message = new AQjmsMapMessage(this);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createMapMessage", 
                           "returning map message");
    return message;
  } // createMapMessage


  /**
   * Creates a Message.
   */
  public synchronized Message createMessage() throws JMSException
  {
    TextMessage message = null;

    checkSessionStarted();
    // A plain Message is built as a text message with empty text, then marked header-only.
    message = new AQjmsTextMessage(this);
    message.setText("");
    ((oracle.jms.AQjmsMessage)message).setHeaderOnly();
    AQjmsOracleDebug.trace(5, "AQjmsSession.createMessage", "return message");
    return message;
  } // createMessage


  /**
   * Creates an ORAMessage.
   */
  public synchronized AdtMessage createORAMessage() throws JMSException
  {
    AdtMessage message = null;

    message = createORAMessage(null);
    return message;
  } // AdtMessage

  /**
   * Creates an ORAMessage.
   */
  public synchronized AQjmsAdtMessage createORAMessage(ORAData payload) throws JMSException
  {
    AQjmsAdtMessage message = null;

    checkSessionStarted();
    // Mirrors createAdtMessage for an ORAData payload, again without a session reference.
    message = new AQjmsAdtMessage(payload);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createAdtMessage", "return adt message"); 
    return message;
  } // AQjmsAdtMessage

  /**
   * Creates an ObjectMessage.
   */
  public synchronized ObjectMessage createObjectMessage() throws JMSException
  {
    ObjectMessage message = null;

    checkSessionStarted();
    message = new AQjmsObjectMessage(this);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createObjectMessage", 
                           "return object message");
    return message;
  } // createObjectMessage


  /**
   * Creates an ObjectMessage with a Serializable object
   *
   * @param object The object to be included in the message
   */
  public synchronized ObjectMessage createObjectMessage(Serializable object) throws JMSException
  {
    ObjectMessage message = null;

    checkSessionStarted();
    message = new AQjmsObjectMessage(this);
    message.setObject(object);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createObjectMessage", 
                           "return initialized object message");
    return message;
  } // createObjectMessage


  /**
   * Creates a publisher to the specified non-temporary topic destination.
   */
  public synchronized TopicPublisher createPublisher(Topic topic) throws JMSException
  {
    TopicPublisher publisher = null;
 
    checkSessionStarted();

    // A null topic is accepted and handed to AQjmsProducer as a null destination. Only a non-null
    // foreign destination or queue is rejected, with error 126.
    if ( topic != null &&
        (!(topic instanceof AQjmsDestination) || !((AQjmsDestination) topic).isTopic()))
    {
      AQjmsError.throwInvalidDestEx(126);
    }
    publisher = new AQjmsProducer( this, (AQjmsDestination)topic,
                                   AQjmsConstants.TOPIC);
    // Registered so that session close closes the publisher.
    prod_list.put(publisher, publisher);
    return publisher;
  }


  /**
   * Creates a queue identity given a queue name.
   */
  public synchronized javax.jms.Queue createQueue(String queueName) throws JMSException
  { 
    AQjmsOracleDebug.trace( 3, "AQjmsSession.createQueue IN", "queuename: " + queueName );

    checkSessionStarted();
     Queue q = null;

    // Example: "APP.ORDERS" gives owner APP and name ORDERS. "ORDERS" alone takes the owner from
    // the connection's user name.
    String owner = getAQOwner(queueName);
    String name = getAQName(queueName);

    // Any failure of getQueue, including a destination that turns out to be a topic (error 130),
    // is traced and becomes a null return instead of an exception.
    try
    {
       q= getQueue(owner, name);
    }
    catch ( Exception e )
    {
        AQjmsOracleDebug.traceEx(5, "AQjmsSession.createQueue: getQueue failed: ", e );
       q = null;
    }

    return q;
  } 


  /**
   * Creates a queue at the specified repository path.
   */
  public synchronized javax.jms.Queue createQueue(AQQueueTable q_table, 
                                              String queue_name,
				              AQjmsDestinationProperty dest_property) 
                                   throws JMSException
  {
    AQOracleSession sess = null;
    AQOracleQueue aq_queue = null;
    javax.jms.Queue jms_queue = null;
    Connection db_conn = null;
    AQjmsDestinationProperty curr_dest_property = null;

    db_conn = getDBConnection();
    // A null property gives error 121 and a null queue table gives error 187, both before any
    // database work.
    if (dest_property == null)
    {
      AQjmsError.throwEx(121);
    }
	
    if (q_table == null)
    {
      AQjmsError.throwEx(187);
    }
    try
    {
      // A table with multi-consumer enabled is refused with error 144; createTopic requires the
      // opposite setting.
      if ( ((AQOracleQueueTable) q_table).isMulticonsumerEnabled() )
      {
        AQjmsError.throwEx(144);
      }
      // A temporary AQOracleSession over this session's connection creates the queue. The returned
      // destination takes owner, name, payload types, queue table name and the table's secure flag
      // from the created AQ objects, with properties from getProperty(true). The AQ queue and the
      // session are then closed.
      sess = new AQOracleSession(db_conn);
      aq_queue = (AQOracleQueue) sess.createQueue(q_table, queue_name,
                                            dest_property);
      curr_dest_property = new  AQjmsDestinationProperty(aq_queue.getProperty(true));
      jms_queue = new AQjmsDestination(aq_queue.getOwner(),
                                      aq_queue.getName(), AQjmsConstants.QUEUE,
				      aq_queue.getPayloadType(),
                                      aq_queue.getObjectPayloadType(),
                                      curr_dest_property,
                                      aq_queue.getQueueTableName(),
                                      q_table.isSecure());
      aq_queue.close();
      sess.close();
      return jms_queue;
    }
    catch (oracle.AQ.AQException aq_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.createQueue", aq_ex);
      throw new AQjmsException(aq_ex);
    }
  }


  /**
   * Creates a queue table at the specified queue table name.
   */
  public synchronized AQQueueTable  
                 createQueueTable(String owner, String name,
				  AQQueueTableProperty property) throws JMSException
  {
    AQOracleSession sess = null;
    AQQueueTable q_table = null;
    Connection db_conn = null;

    db_conn = getDBConnection();
    try
    {
      // The AQOracleSession is left open here. makeTemporaryQueue closes the table's session
      // through getAQSession once it no longer needs it.
      sess = new AQOracleSession(db_conn);
      q_table = sess.createQueueTable(owner, name, property);
      return q_table;
    }
    catch (oracle.AQ.AQException aq_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.createQueueTable", aq_ex);
      throw new AQjmsException(aq_ex);
    }
  }

  /**
   * Creates a QueueReceiver.
   * This is an unsubscribed consumer
   *
   * @param queue A non-temporary queue
   */
  public synchronized QueueReceiver createReceiver(Queue queue) throws JMSException
  { 
    QueueReceiver receiver = null;

    checkSessionStarted();
    if (queue == null )
    {
      throw new InvalidDestinationException(AQjmsError.getMessage(143));
    }
    if (!(queue instanceof AQjmsDestination) || !((AQjmsDestination) queue).isQueue())
    {
      AQjmsError.throwInvalidDestEx(125);
    }
    if((getMessageListener()) != null)
    {
      AQjmsError.throwEx(107, "createReceiver after MessageListener of Session is set");
    }
    // Consumer built with no name, no payload factory and no selector.
    receiver = new AQjmsConsumer( this, queue, AQjmsConstants.QUEUE,
    	                          3, null, null);
    cons_list.put(receiver, receiver); 	                          
    return receiver;
  } // createReceiver


  /**
   * Creates a QueueReceiver.
   * This is an unsubscribed consumer
   *
   * @param queue A non-temporary queue
   */
  public synchronized QueueReceiver createReceiver(Queue queue, Object payload_factory) throws JMSException
  { 
    QueueReceiver receiver = null;

    checkSessionStarted();
    if (queue == null )
    {
      throw new InvalidDestinationException(AQjmsError.getMessage(143));
    }
    if (!(queue instanceof AQjmsDestination) || !((AQjmsDestination) queue).isQueue())
    {
      AQjmsError.throwInvalidDestEx(125);
    }
    // The listener check comes after the destination checks, so a bad queue is reported first even
    // when a listener is set.
    if((getMessageListener()) != null)
    {
      AQjmsError.throwEx(107, "createReceiver after MessageListener of Session is set");
    }
    receiver = new AQjmsConsumer( this, queue, AQjmsConstants.QUEUE,
              	                  3, null, payload_factory);
    cons_list.put(receiver, receiver); 	                  
    return receiver;
  } // createReceiver


  /**
   * Creates a QueueReceiver.
   * This is an unsubscribed consumer
   *
   * @param queue A non-temporary queue
   */
  public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException
  {
    return createReceiver(queue, messageSelector, null);
  }

  /**
   * Creates a QueueReceiver.
   * This is an unsubscribed consumer
   *
   * @param queue A non-temporary queue
   */
  public synchronized QueueReceiver createReceiver(Queue queue, String messageSelector, Object payload_factory) throws JMSException
  { 
    QueueReceiver receiver = null;
    AQjmsSelector jms_sel = null;
    String p_data_type = null;

    checkSessionStarted();

    if (queue == null )
    {
      throw new InvalidDestinationException(AQjmsError.getMessage(143));
    }

    if (!(queue instanceof AQjmsDestination) || !((AQjmsDestination) queue).isQueue())
    {
      AQjmsError.throwInvalidDestEx(125);
    }

    if((getMessageListener()) != null)
    {
      AQjmsError.throwEx(107, "createReceiver after MessageListener of Session is set");
    }

    // The same selector choice as the queue browser: a user ADT when a factory is given, otherwise
    // ANYDATA or JMS type by the queue's ADT type.
    if ( (messageSelector != null )  && (!messageSelector.equals("")) )
    {
      if ( payload_factory != null)
        jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.QUEUE, AQjmsConstants.DESTPLOAD_USERADT, is82compatible());
      else
      {
        p_data_type = ((AQjmsDestination)queue).getAdtType();

        if(p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
          jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.QUEUE, AQjmsConstants.DESTPLOAD_ANYDATA, is82compatible());
        else
          jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.QUEUE, AQjmsConstants.DESTPLOAD_JMSTYPE, is82compatible());
      }
    }

    AQjmsOracleDebug.trace(5, "AQjmsSession.createReceiver", "Selector: "+jms_sel);   
    receiver = new AQjmsConsumer( this, queue, AQjmsConstants.QUEUE, 3, 
                                  null, payload_factory, jms_sel, null);
    cons_list.put(receiver, receiver); 	                  
    return receiver;
  } // createReceiver


  /**
   * Creates a remote subscriber to the specified non-temporary topic destination
   * This function can also be used to alter an existing remote subscriber
   */
  public synchronized void createRemoteSubscriber(Topic topic, AQjmsAgent remote_subscriber,
                                 String messageSelector) throws JMSException
  {
    // The shorter overloads fill in a null payload factory and a null transformation.
    createRemoteSubscriber(topic, remote_subscriber, messageSelector, null, null);
  }

  /**
   * Creates a remote subscriber to the specified non-temporary topic destination
   * This function can also be used to alter an existing remote subscriber
   */
  public synchronized void createRemoteSubscriber(Topic topic, AQjmsAgent remote_subscriber,
                                 String messageSelector,
                                 Object payload_factory) throws JMSException
  {
    createRemoteSubscriber(topic, remote_subscriber, messageSelector, payload_factory, null);
  }

  /**
   * Creates a remote subscriber to the specified non-temporary topic destination
   * This function can also be used to alter an existing remote subscriber
   */
  public synchronized void createRemoteSubscriber(Topic topic, AQjmsAgent remote_subscriber,
                                 String messageSelector,
                                 Object payload_factory, String transformation) throws JMSException
  { 
    AQjmsSelector jms_sel = null;
    Connection db_conn = null;
    String ptype = null;
    String remote_dest = null;

    db_conn = getDBConnection();

    // A null subscriber gives error 105. Reading its address can throw SQLException, which is
    // traced and wrapped.
    if (remote_subscriber == null)
    {
      AQjmsError.throwEx(105);
    }
    try
    {
      remote_dest = remote_subscriber.getAddress();
    }
    catch (SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.createRemoteSubscriber1 - get address of remote subscriber", sql_ex);
      throw new AQjmsException(sql_ex);
    } 
    // A remote subscriber needs a non-empty address; a null or empty one gives error 197.
    if (remote_dest == null || remote_dest.equals(""))
    {
      AQjmsError.throwEx(197);
    }
    if (topic == null)
    {
      AQjmsError.throwEx(166);
    }
    if (!(topic instanceof AQjmsDestination) || !((AQjmsDestination) topic).isTopic())
    {
      AQjmsError.throwInvalidDestEx(126);
    }

    if ((messageSelector != null) && (!messageSelector.equals("")))
    {
      // Any of the six SYS.AQ$_JMS_* payload types selects JMS-type parsing, and SYS.ANYDATA
      // selects ANYDATA. Any other type is a user ADT and requires a payload factory, else error
      // 137. noLocal plays no part for remote subscribers.
      ptype = ((AQjmsDestination)topic).getAdtType();
      if (ptype.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
          ptype.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
          ptype.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
          ptype.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
          ptype.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
          ptype.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
      {
        jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.TOPIC, AQjmsConstants.DESTPLOAD_JMSTYPE, is82compatible());
      }
      else if(ptype.equalsIgnoreCase("SYS.ANYDATA"))
          jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.TOPIC, AQjmsConstants.DESTPLOAD_ANYDATA, is82compatible());
      else
      {
        if (payload_factory == null)
          AQjmsError.throwEx(137);
        jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.TOPIC, AQjmsConstants.DESTPLOAD_USERADT, is82compatible());
      }
    }
    try
    {
      // The subscriber is added first. When that fails with error 24034, the same arguments are
      // used to alter it instead, which is how this method also updates an existing remote
      // subscriber. Any other error is rethrown unchanged.
      addDurableSubscriber(topic, remote_subscriber, jms_sel, false, 
                                        null, true, transformation);
    }
    catch (AQjmsException aq_ex)
    {
      AQjmsOracleDebug.trace( 3, "AQjmsSession.createRemoteSubscriber - aq_ex", "error number: "+aq_ex.getErrorNumber());
      if (aq_ex.getErrorNumber() != 24034)
      {
        throw aq_ex;
      }
      alterDurableSubscriber(topic, remote_subscriber, jms_sel, false, 
                                        null, true, transformation);
    }
  }


  /**
   * Creates a queue sender.
   *
   * @param queue A non-temporary queue
   */
  public synchronized QueueSender createSender(Queue queue) throws JMSException
  {
    QueueSender sender = null;

    checkSessionStarted();

    // A null queue is accepted and passed on as a null destination. Only a non-null foreign
    // destination or topic gives error 125.
    if (queue != null && (!(queue instanceof AQjmsDestination) ||
	                   !((AQjmsDestination) queue).isQueue()))
    {
      AQjmsError.throwInvalidDestEx(125);
    }
    sender = new AQjmsProducer( this, (AQjmsDestination)queue,
                                AQjmsConstants.QUEUE);
    prod_list.put(sender, sender);
    return sender;
  }

  /**
   * Creates a stream message.
   **/
  public synchronized StreamMessage createStreamMessage() throws JMSException
  {
      StreamMessage message = null;
      checkSessionStarted();
      message = new AQjmsStreamMessage(this);
      AQjmsOracleDebug.trace(5, "AQjmsSession.createStreamMessage", "return stream message");
      return message;
  }

  /**
   * Reconciles the client subscriber map, the database and the request, then alters the
   * subscription, adds it, or removes it and adds it again. The entry returned by
   * createClientSubscriber is treated as the earlier mapping: null means there was none. On
   * failure, recoverClientSubscriber puts that entry back, or removeClientSubscriber drops the new
   * one.
   */
  private TopicSubscriber createSubInCompliantMode(Topic topic, String subs_name, String messageSelector, AQjmsSelector jms_sel, boolean noLocal,
                                                   Object payload_factory, String transformation, AQjmsAgent agent) throws JMSException
  {
        TopicSubscriber subscriber = null;
        String clientID = jms_conn.getClientID();
        // put it in Client Subscriber Map
        AQjmsCliSubMapEntry entry =  AQjmsClientSubscriberMap.createClientSubscriber(clientID, subs_name, topic, messageSelector, noLocal, jms_conn.getConnectionID(), transformation);
        if( entry == null ){
            AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                    "The subscriber " + subs_name  + " is NOT in subscriber map.");
        }
        else{
            AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                    "The subscriber " + subs_name  + " is in subscriber map.");
        }
        // check whether agent/subscriber is in database
        if( checkSubscriberExists(topic, agent) ){
            AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                    "The subscriber " + subs_name  + " is in database.");
            if( entry == null ){
                AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                        "The subscriber " + subs_name  + " is not in subscribers map in memory.");
                try{
                    // Known to the database but not to the map: the subscription is altered so its
                    // rule and transformation match the request.
                    subscriber = alterDurableSubscriber(topic, agent, jms_sel, noLocal, payload_factory, false, transformation);
                    AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                            "alterDurableSubscriber is called.");
                }
                catch (AQjmsException aq_ex){
                    AQjmsOracleDebug.trace( 3, "AQjmsSession.createSubInCompliantMode - aq_ex", "error number: "+aq_ex.getErrorNumber());
                    // Error 1031 on a secure topic counts as success: a consumer is built for the
                    // existing subscription without altering it. Any other error removes the new
                    // map entry and rethrows.
                    if (aq_ex.getErrorNumber() == 1031 && ((AQjmsDestination)topic).isSecure() ){
                        // secure queue - get existing subscriber
                        AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode", "secure queue - agent exists");
                        subscriber = new AQjmsConsumer( this, topic, 
								AQjmsConstants.TOPIC,
								3,
                                                                subs_name,
								payload_factory,
								jms_sel, 
                                                                transformation);
                    }
                    else{
                        // rollback, remove it from map.
                        AQjmsClientSubscriberMap.removeClientSubscriber(clientID, subs_name );
                        throw aq_ex;
                    }
                }
            }
            else{
                AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                            "The subscriber " + subs_name  + " is in subscribers map in memory.");
                boolean nochange = false;
                try{
                    // The subscription counts as unchanged when both the topic and the selector
                    // equal those in the earlier entry. A JMSException from the comparison
                    // restores the earlier entry before it is rethrown.
                    nochange =  (AQjmsUtil.topicEquals((AQjmsDestination)topic, (AQjmsDestination)entry.m_topic) ) 
                                    && 
                                 (AQjmsUtil.selectorEquals( messageSelector, entry.m_selector) );
                }
                catch(JMSException aq_ex){
                    // recover the subscriber state in map and throw exception
                    AQjmsClientSubscriberMap.recoverClientSubscriber(clientID, subs_name, entry ); 
                    throw aq_ex;    
                }

                if( nochange ){
                     AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                             "the topic and selector are the same for old and new subscribers");
                     AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                             "Always alter the subscriber.");
                     
                      try{
                         // Even an unchanged subscription is altered. On failure here the earlier
                         // entry is restored rather than removed, since it still describes the
                         // database subscription.
                         subscriber = alterDurableSubscriber(topic, agent, jms_sel, noLocal, payload_factory, false, transformation);
                      }
                      catch (AQjmsException aq_ex){
                          AQjmsOracleDebug.trace( 3, "AQjmsSession.createSubInCompliantMode-2 - aq_ex", "error number: "+aq_ex.getErrorNumber());
                          if (aq_ex.getErrorNumber() == 1031 && ((AQjmsDestination)topic).isSecure() ){
                              // secure queue - get existing subscriber
                              AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode", "secure queue - agent exists");
                              subscriber = new AQjmsConsumer( this, topic, 
                                                              AQjmsConstants.TOPIC,
                                                              3,
                                                              subs_name,
                                                              payload_factory,
						              jms_sel,
                                                              transformation);
                          }
                          else{
                               // rollback
                               AQjmsClientSubscriberMap.recoverClientSubscriber(clientID, subs_name, entry ); 
                               throw aq_ex;
                          }
                      } // end 2nd catch
                }
                else{
                    AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                            "the topic and selector are different for old and new subscribers");
                    try{
                        // Topic or selector changed: the subscription on the earlier entry's topic
                        // is removed and a new one is added on the requested topic. Any failure
                        // removes the map entry.
                        removeSubscriber(entry.m_topic, agent);
                        subscriber = addDurableSubscriber( topic, agent, jms_sel, noLocal, 
                                                           payload_factory, false, transformation);
                        AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                                "The subscriber is removed and then recreated.");
                    }
                    catch(AQjmsException aq_ex){
                           AQjmsOracleDebug.trace( 3, "AQjmsSession.createSubInCompliantMode - aq_ex", "error number: "+aq_ex.getErrorNumber());
                          // rollback
                          AQjmsClientSubscriberMap.removeClientSubscriber(clientID, subs_name);
                          throw aq_ex;
                    }
               }
           }
       }
       else{
            AQjmsOracleDebug.trace(  5, "AQjmsSession.createSubInCompliantMode",
                                     "The subscriber " + subs_name  + " is not in database.");
           
            try{
                // Missing from the database: if the map still holds the name under another topic,
                // that stale subscription is removed first. Error 24035 from the removal is
                // tolerated and any other error is rethrown. The subscription is then added.
                if( entry != null ){
                   if (AQjmsUtil.topicEquals(((AQjmsDestination)topic), (AQjmsDestination)entry.m_topic) == false){
                      AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                              "Recreate the subscriber with same name but different topic.");
                      try{ 
                         removeSubscriber(entry.m_topic, agent);
                      }
                      catch( AQjmsException aq_jex ){
                         // Only error 24035 is passed over; the add below still runs after it.
                         if( aq_jex.getErrorNumber() != 24035 )
                            throw aq_jex;
                        else{
                             AQjmsOracleDebug.trace( 3, "AQjmsSession.createSubInCompliantMode - aq_jex", "error number: "+aq_jex.getErrorNumber());
                        } 
                      }
                      AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                              "The subscriber is removed and then recreated.");

                   }
                }
                subscriber = addDurableSubscriber( topic, agent, jms_sel, noLocal, payload_factory, false, transformation);
             }
             catch(AQjmsException aq_ex){
                        AQjmsOracleDebug.trace( 3, "AQjmsSession.createSubInCompliantMode - aq_ex", "error number: "+aq_ex.getErrorNumber());
                          // rollback
                        AQjmsClientSubscriberMap.removeClientSubscriber(clientID, subs_name);
                        throw aq_ex;
            }
        }

       return subscriber;
  }
  /**
   * Tries to add the subscription. Error 24034 switches to altering the existing one. Error 1031
   * on a secure topic returns a consumer for the existing subscriber, but rethrows when
   * checkSubscriberExists finds none. Any other error propagates. The client subscriber map is not
   * touched.
   */
  private TopicSubscriber createSubInOldMode(Topic topic, String subs_name, AQjmsSelector jms_sel, boolean noLocal,
                                                   Object payload_factory, String transformation, AQjmsAgent agent) throws JMSException
  {
        TopicSubscriber subscriber = null;
        try
        {
            subscriber = addDurableSubscriber(topic, agent, jms_sel, noLocal, payload_factory, false, transformation);
        }
        catch (AQjmsException aq_ex)
        {
            AQjmsOracleDebug.trace( 3, "AQjmsSession.createSubInOldMode - aq_ex", "error number: "+aq_ex.getErrorNumber());
            if (aq_ex.getErrorNumber() == 1031 && ((AQjmsDestination)topic).isSecure() )
            {
                // secure queue - get existing subscriber
                AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInOldMode", "secure queue - check if agent exists");

                if (checkSubscriberExists(topic, agent) == false)
                {
                    throw aq_ex;
                }
                subscriber = new AQjmsConsumer( this, topic, 
						AQjmsConstants.TOPIC,
                                                3,
                                                subs_name,
						payload_factory,
						jms_sel, 
                                                transformation);
            }
            else if (aq_ex.getErrorNumber() != 24034)
            {
                throw aq_ex;
            }
            else
                subscriber = alterDurableSubscriber(topic, agent, jms_sel, noLocal, payload_factory, false, transformation);
            
        }
 
        return subscriber;
  }

  /**
   * Creates a nondurable subscriber to the specified topic destination.
   */
  public TopicSubscriber createSubscriber(Topic topic) throws JMSException
  {
    checkSessionStarted();
    // A nondurable subscriber is a durable subscription under a generated TSUB_ name. m_ndsubs
    // remembers the name so removeConsumer unsubscribes it when the consumer goes.
    String subs_name = getSubsName();
    TopicSubscriber ret = createDurableSubscriber(topic, subs_name);
    m_ndsubs.put(ret,subs_name);
    return ret;
  }

  /**
   * Creates a nondurable subscriber to the specified topic destination.
   */
  public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal) throws JMSException
  {
    checkSessionStarted();
    String subs_name = getSubsName();
    TopicSubscriber ret = createDurableSubscriber(topic, subs_name, messageSelector, noLocal);
    m_ndsubs.put(ret,subs_name);
    return ret;
  }

  /**
   * Creates a temporary queue
   */
  public synchronized TemporaryQueue createTemporaryQueue() throws JMSException
  {
    checkSessionStarted();
    // Temporary queues and topics share makeTemporaryQueue; the flag picks a multi-consumer table
    // and a topic.
    return makeTemporaryQueue(false); 
  }


  /**
   * Creates a temporary topic
   */
  public synchronized TemporaryTopic createTemporaryTopic() throws JMSException
  {
    checkSessionStarted();
    return makeTemporaryQueue(true);
  }

  /**
   * Creates a TextMessage.
   */
  public synchronized TextMessage createTextMessage() throws JMSException
  {
    TextMessage message = null;

    checkSessionStarted();
    message = new AQjmsTextMessage(this);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createTextMessage",
                           "return text message");
    return message;
  } // createTextMessage


  /**
   * Creates an initialized TextMessage.
   *
   * @param text The string used to initialize the text message
   */
  public synchronized TextMessage createTextMessage(String text) throws JMSException
  {
    TextMessage message = null;

    checkSessionStarted();
    message = new AQjmsTextMessage(this);
    message.setText(text);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createTextMessage", 
                           "return initialized text message");
    return message;
  } // createTextMessage


  /**
   * Creates an initialized TextMessage from a StringBuffer.
   *
   * @param text The StringBuffer used to initialize the text message
   */
  public synchronized TextMessage createTextMessage(StringBuffer stringBuffer) throws JMSException
  {
    TextMessage message = null;

    checkSessionStarted();
    message = new AQjmsTextMessage(this);
    message.setText(stringBuffer.toString());
    AQjmsOracleDebug.trace(5, "AQjmsSession.createTextMessage", 
                           "return initialized text message");
    return message;
  } // createTextMessage


  /**
   * Creates a topic identity given a topic name.
   */
  public synchronized Topic createTopic(String topicName) throws JMSException
  { 
    checkSessionStarted();
     Topic t = null;

    // Same owner and name parsing as createQueue. Any getTopic failure, such as error 142 for a
    // single-consumer table, becomes a null return and is not traced.
    String owner = getAQOwner(topicName);
    String name = getAQName(topicName);
    try
    {
      t = getTopic(owner, name);
    }
    catch ( Exception e )
    {
      t = null;
    }

    return t;
  } 

  /**
   * Creates a topic at the specified repository path.
   */
  public synchronized Topic createTopic(AQQueueTable q_table, String topic_name,
                                AQjmsDestinationProperty dest_property)
  throws JMSException
  {
    AQOracleSession sess = null;
    AQOracleQueue aq_queue = null;
    Topic jms_topic = null;
    Connection db_conn = null;
    AQjmsDestinationProperty curr_dest_property = null;

    db_conn = getDBConnection();
     if (q_table == null)
    {
      AQjmsError.throwEx(187);
    }
    if (dest_property == null)
    {
      AQjmsError.throwEx(121);
    }
    // A null table gives error 187 and a null property error 121. Inside the try, an
    // exception-queue property gives error 151 and a single-consumer table error 142, all before
    // anything is created.
    try 
    {
      // queue type 1 is an exception queue
      if ( dest_property.getQueueType() == AQjmsDestinationProperty.EXCEPTION_QUEUE)
      {
        AQjmsError.throwEx(151);
      }
      if ( !((AQOracleQueueTable) q_table).isMulticonsumerEnabled() )
      {
        AQjmsError.throwEx(142);
      }
      // Creation then follows createQueue: a temporary AQOracleSession, a destination built from
      // the created AQ queue, and both AQ objects closed.
      sess = new AQOracleSession(db_conn);
      aq_queue = (AQOracleQueue) sess.createQueue(q_table, topic_name, 
                                                  dest_property);
      AQjmsOracleDebug.trace(5, "AQjmsSession.createTopic", "Queue table: "+aq_queue.getQueueTableName());

      curr_dest_property = new  AQjmsDestinationProperty(aq_queue.getProperty(true));

      jms_topic = new AQjmsDestination(aq_queue.getOwner(),
				      aq_queue.getName(),
				      AQjmsConstants.TOPIC,
				      aq_queue.getPayloadType(),
                                      aq_queue.getObjectPayloadType(),
				      curr_dest_property,
				      aq_queue.getQueueTableName(),
                                      q_table.isSecure());
      aq_queue.close();
      sess.close();
      return jms_topic;
    }
    catch (oracle.AQ.AQException aq_ex)
    {
      AQjmsOracleDebug.traceEx(5, "AQjmsSession.createTopic", aq_ex);
      throw new AQjmsException(aq_ex);
    }
  }

  /**
   * Creates a topic receiver. This receiver is same as Durable Subscriber.
   */
  public synchronized AQjmsTopicReceiver createTopicReceiver( Topic topic, 
    String receiver_name, String messageSelector) throws JMSException
  {
    return createTopicReceiver(topic, receiver_name, messageSelector, null);
  }

  public synchronized AQjmsTopicReceiver createTopicReceiver( Topic topic, 
    String receiver_name, String messageSelector, Object payload_factory) throws JMSException
  {
    AQjmsTopicReceiver  receiver = null;
    AQjmsSelector       jms_sel = null;
    String p_data_type = null;

    checkSessionStarted();

    if (topic == null )
    {
      AQjmsError.throwEx(166);
    }

    if (!(topic instanceof AQjmsDestination) || !((AQjmsDestination) topic).isTopic())
    {
      AQjmsError.throwInvalidDestEx(126);
    }

    if((getMessageListener()) != null)
    {
      AQjmsError.throwEx(107, "createTopicReceiver after MessageListener is set");
    }

    if ( (messageSelector != null )  && (!messageSelector.equals("")) )
    {
      if ( payload_factory != null)
        jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.QUEUE, AQjmsConstants.DESTPLOAD_USERADT, is82compatible());
      else
      {
        p_data_type = ((AQjmsDestination)topic).getAdtType();

        if(p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
            jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.QUEUE, AQjmsConstants.DESTPLOAD_ANYDATA, is82compatible());
        else
            jms_sel = new AQjmsSelector(messageSelector, AQjmsConstants.QUEUE, AQjmsConstants.DESTPLOAD_JMSTYPE, is82compatible());
      }
    }

    // No subscriber is added or checked in the database here; the consumer is created directly
    // with receiver_name as its consumer name.
    receiver = new AQjmsConsumer( this, topic, AQjmsConstants.TOPIC, 
                                  3, receiver_name, 
                                  payload_factory, jms_sel, null);
    cons_list.put(receiver, receiver); 	                          
    return  receiver;
  }

  /**
   * Destroy the contents of a statement handle which has been cached
   * between method calls
   */
  void destroyStmt( OracleCallableStatement stmt )
  {
    // Only a statement currently held in one of the ten cached fields is cleared and closed; any
    // other statement passed in is left open. The field is set to null before close, so even a
    // failing close forces the getter to prepare a new statement.
    if ( stmt == null )
      return;

    boolean del = false ;  // Flag if we need to close it.

    if ( stmt == st_text )
    { st_text = null;
      del= true ;
    }
    else if ( stmt == st_map )
    { st_map = null;
      del= true ;
    }
    else if ( stmt == st_bytes )
    { st_bytes = null;
      del= true ;
    }
    else if ( stmt == st_stream )
    { st_stream = null;
      del= true ;
    }
    else if ( stmt == st_object )
    { st_object = null;
      del= true ;
    }
    else if ( stmt == st_adt )
    { st_adt = null;
      del= true ;
    }
    else if ( stmt == st_adt_rep )
    { st_adt_rep = null;
      del= true ;
    }
    else if ( stmt == reg_stmt )
    { reg_stmt = null;
      del= true ;
    }
    else if ( stmt == unreg_stmt )
    { unreg_stmt = null;
      del= true ;
    }
    else if ( stmt == deq_stmt )
    { deq_stmt = null;
      del= true ;
    }

    // Finally close the statement handle, if needed
    if ( del  ) 
      try { stmt.close(); } catch ( Exception ex ) {  }
  }

  /*
   *  Disable the Oracle Streams Advanced Queuing access for a database user
   *
   *@param agent_name : Name of the agent being disabled
   *@param db_username :  Name of the database user being disabled
   */

   public void disableDBAccess(String agent_name, String db_username)throws JMSException
   {
    CallableStatement ed_stmt = null;
    Connection db_conn = null;

    AQjmsOracleDebug.trace(4, "AQjmsSession.disableDBAccess","entry");

    // Both names are required, and error 229 names the missing one. The statement is prepared per
    // call and closed on both paths.
    if (agent_name == null)
    {
      AQjmsError.throwEx(229, "agent_name");
    }
    if (db_username == null)
    {
      AQjmsError.throwEx(229, "db_username");
    }
   
    try
    {
      db_conn = getDBConnection();
      ed_stmt = db_conn.prepareCall(
        "begin dbms_aqadm.disable_db_access(agent_name=> ?, "+
        "db_username => ? ); end;");
      ed_stmt.setString(1, agent_name);
      ed_stmt.setString(2, db_username);
      ed_stmt.execute();
      try
      {
        ed_stmt.close();
      }
      catch (Exception e)
      {
      }
    }
    catch (SQLException sqlex)
    {
      try
      {
        ed_stmt.close();
      }
      catch (Exception e)
      {
      }
      throw new AQjmsException(sqlex);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.disableDBAccess","exit");
   }


  /**
   * Drop an Advanced Queuing Agent in the Oracle database
   */
  public void dropAQAgent(String agent_name) throws JMSException
  {
    // A null agent name gives error 229. The drop runs through a statement prepared per call and
    // closed whether or not it succeeds.
    CallableStatement ag_stmt = null;
    Connection db_conn = null;

    AQjmsOracleDebug.trace(4, "AQjmsSession.dropAQAgent","entry");

    if (agent_name == null)
    {
      AQjmsError.throwEx(229, "agent_name");
    }
   
    try
    {
      db_conn = getDBConnection();
      ag_stmt = db_conn.prepareCall(
        "begin dbms_aqadm.drop_aq_agent(agent_name=> ? ); end;");
      ag_stmt.setString(1, agent_name);
      ag_stmt.execute();
      try
      {
        ag_stmt.close();
      }
      catch (Exception e)
      {
      }
    }
    catch (SQLException sqlex)
    {
      try
      {
        ag_stmt.close();
      }
      catch (Exception e)
      {
      }
      throw new AQjmsException(sqlex);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.dropAQAgent","exit");
  }


  /**
   * Enable the Oracle Streams Advanced Queuing access for a database user
   *
   *@param agent_name : Name of the agent being enabled
   *@param db_username :  Name of the database user being enabled
   */
  public void enableDBAccess(String agent_name, String db_username)throws JMSException
  {
    CallableStatement ed_stmt = null;
    Connection db_conn = null;

    AQjmsOracleDebug.trace(4, "AQjmsSession.enableDBAccess","entry");

    // Same checks and statement handling as disableDBAccess, calling dbms_aqadm.enable_db_access
    // instead.
    if (agent_name == null)
    {
      AQjmsError.throwEx(229, "agent_name");
    }
    if (db_username == null)
    {
      AQjmsError.throwEx(229, "db_username");
    }
   
    try
    {
      db_conn = getDBConnection();
      ed_stmt = db_conn.prepareCall(
        "begin dbms_aqadm.enable_db_access(agent_name=> ?, "+
        "db_username => ? ); end;");
      ed_stmt.setString(1, agent_name);
      ed_stmt.setString(2, db_username);
      ed_stmt.execute();
      try
      {
        ed_stmt.close();
      }
      catch (Exception e)
      {
      }
    }
    catch (SQLException sqlex)
    {
      try
      {
        ed_stmt.close();
      }
      catch (Exception e)
      {
      }
      throw new AQjmsException(sqlex);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.enableDBAccess","exit");
  }

  /**
   * Only traces. Statements, the connection and the native context are released by close, not
   * here.
   */
  public void finalize()
  {
    AQjmsOracleDebug.println("AQjmsSession.finalize");
  }

  /**
   * Creates a subscriber to the specified topic destination.
   * Internal use only
   */
  public TopicSubscriber forceCreateOldSubscriber(Topic topic, String subs_name)
      throws JMSException
  {
    // Creates the subscriber through the old path whatever the J2EE compliance setting is, so the
    // client subscriber map is not touched.
    return createDurableSubscriber(topic, subs_name, null, false, null, null, true);
  }
  public TopicSubscriber forceCreateOldSubscriber(Topic topic, String subs_name, Object payload_factory)
      throws JMSException
  {
    return createDurableSubscriber(topic, subs_name, null, false, payload_factory, null, true);
  }
  public TopicSubscriber forceCreateOldSubscriber(Topic topic, String subs_name, String selector, Object payload_factory)
      throws JMSException
  {
    return createDurableSubscriber(topic, subs_name, selector, false, payload_factory, null, true);
  }
  public TopicSubscriber forceCreateOldSubscriber(Topic topic, String subs_name, String selector, boolean noLocal, Object payload_factory, String transformation)
      throws JMSException
  {
    return createDurableSubscriber(topic, subs_name, selector, noLocal, payload_factory, transformation, true);
  }

  /**
  * Free oci handles if acquired for AQ
  *
  */

  void freeOCIHandles() throws JMSException
  {

    // Without an AQ context nothing native runs and the field just stays zero. With one, the
    // method returns early when the connection is already closed. Otherwise the context is freed
    // once the connection's DB access properties are read, and oci_aq_cntxt is zeroed so
    // hasOciAQContext turns false.
    if ( oci_aq_cntxt != 0 )
    { Properties prop = null;
      try
      {
        Connection db_conn =   getOurDBConnection();

        // Test out the connection
        if ( ((OracleConnection)db_conn).isClosed())
        {
          return;
        }

        prop = ((OracleConnection)db_conn).getDBAccessProperties();
      }
      catch ( Exception e )
      {
        // Failing to read the access properties gives error 122 wrapping the cause; a native free
        // failure gives error 122 as well.
        AQjmsError.throwEx(122, "Properties Not Found", e);
      }
      if ( prop != null ) 
      { try
        { ocifrctx(oci_handles, oci_aq_cntxt,
               AQjmsOracleDebug.getTraceLevel());
        }
        catch ( Exception ex )
        {
          AQjmsOracleDebug.traceEx( 3, "freeOCIHandles excp:", ex);
          AQjmsError.throwEx(122, "Freeing OCI handles", ex);
        }
        AQjmsOracleDebug.trace(3, "AQjmsSession.freeOCIHandles():", 
                               "Freed AQ context");
      }
    }
    oci_aq_cntxt = 0;
  }


   /**
   * Get an AQjmsSelector object for ADTMessages
   *
   * @param messageSelector
   * @exception JMSException if the messageSelector is null
   */
  private AQjmsSelector getAQJmsSelector(AQjmsDestination topic, String messageSelector, boolean noLocal, Object payload_factory) throws JMSException
  {
    AQjmsSelector jms_sel = null;
    String	  ptype = null;
    ptype = topic.getAdtType();

    // Check is the destination type is in SYS.AQ$_JMS_ messages 
    boolean isJMSType = ( ptype.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE")      ||
                       ptype.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE")   ||
                       ptype.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE")  ||
                       ptype.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE")    ||
                       ptype.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
                       ptype.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"));

    // Fix the selector to have JMS_OracleConnectionID avoid msg from this connection
    // Fix selector only if JMS type dests
    String fixedSelector = messageSelector;
    // noLocal is applied only to the six JMS payload types, by adding a filter on
    // JMS_OracleConnectionID. Example: selector "price > 10" on connection ID X becomes (price >
    // 10) and (JMS_OracleConnectionID <> 'X'). A blank selector becomes just the filter.
    if ( noLocal && isJMSType )
    { 
      if ( (messageSelector != null) && !(messageSelector.trim().equals("")))
          fixedSelector = "(" + messageSelector + 
                          ") and (JMS_OracleConnectionID <> '" +
                           this.jms_conn.getConnectionID() +
                           "')";
      else
          fixedSelector = "JMS_OracleConnectionID <> '"+ 
                          this.jms_conn.getConnectionID() + "'";
     AQjmsOracleDebug.trace( 5, "AQjmsSession.getAQJmsSelector",
     "The fixed selector for noLocal option is: " + fixedSelector);
    }

    // A null or empty selector yields null, meaning no filter. Only the exact empty string counts
    // as empty here, so a selector of spaces without noLocal is still parsed. JMS types parse as
    // JMS and SYS.ANYDATA as ANYDATA; other types need a payload factory, else error 137.
    if ( (fixedSelector != null )  && (!fixedSelector.equals("")) )
    {
      if ( isJMSType )
      {
        jms_sel = new AQjmsSelector(fixedSelector, AQjmsConstants.TOPIC, AQjmsConstants.DESTPLOAD_JMSTYPE, is82compatible());
      }
      else if(ptype.equalsIgnoreCase("SYS.ANYDATA"))
      {
        jms_sel = new AQjmsSelector(fixedSelector, AQjmsConstants.TOPIC, AQjmsConstants.DESTPLOAD_ANYDATA, is82compatible());
      }
      else
      {
        if (payload_factory == null)
          AQjmsError.throwEx(137);
        jms_sel = new AQjmsSelector(fixedSelector, AQjmsConstants.TOPIC, AQjmsConstants.DESTPLOAD_USERADT, is82compatible());
      }
    }
    return jms_sel;
  }

  /** 
  * get name given an expression such as [schema].name
  * 
  */
   private String getAQName( String name )
  {
    // Only the first dot splits. Example: "APP.ORDERS" gives ORDERS, "ORDERS" stays as it is, and
    // "A.B.C" gives "B.C".
    if (name.indexOf('.') == -1) return name;
    return name.substring( 1 + name.indexOf('.') );
  }

  /** 
  * get Owner given an expression such as [schema].name
  * 
  */
  private String getAQOwner( String name ) throws JMSException
  {
    // Without a dot the owner is the connection's user name from the JDBC metadata;
    // makeTemporaryQueue passes an empty string to get exactly that. Example: "A.B.C" gives "A".
    if (name.indexOf('.') == -1) 
    {
      try
      {
        return getDBConnection().getMetaData().getUserName();
      }
      catch ( SQLException sql_ex ) 
      { 
        throw new AQjmsException(sql_ex); 
      } 
    }
    else return name.substring(0, name.indexOf('.'));
  }

  public synchronized int getAckMode() throws JMSException
  {
    checkSessionStarted();
    return ack_mode;
  }

  
  /**
   * The final else belongs to the outer null check because the inner if already has its own else.
   * In the 8200 form the bind indexes run from queue_name at 1 to transformation at 18.
   * raw_user_data is a literal null, not a placeholder. The older form ends at msgid, index 16.
   */
  OracleCallableStatement getAdtNoRecplStmt() throws SQLException
  {
    if ( st_adt_rep == null )
      if ( is82compatible() ) 
      {
        AQjmsOracleDebug.trace( 5, "AQjmsSession.getAdtNoRecplStmt",
         "82compat- adt");
        st_adt_rep = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_enqueue_obj_no_recpl( "+
	  "queue_name => ?, sender_name => ?, "+
          "sender_addr =>?, sender_protocol => ?, "+
	  "original_msgid => ?, correlation => ?, "+
	  "visibility => ?,"+
	  "priority => ?, delay => ?, expiration=> ?, "+
	  "relative_msgid => ?, sequence_deviation => ?, "+
	  "exception_queue => ?, payload_type => ?, raw_user_data => null, "+
	  "object_user_data => ?, msgid => ?, signature => ?, transformation => ?"+ 
	  " ); end; ");
      }
      else
      {
        AQjmsOracleDebug.trace( 5, "AQjmsSession.getAdtNoRecplStmt",
         "not 82 compat- adt");
        st_adt_rep = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_enqueue_obj_no_recpl( "+
	  "queue_name => ?, sender_name => ?, "+
          "sender_addr =>?, sender_protocol => ?, "+
	  "original_msgid => ?, correlation => ?, "+
	  "visibility => ?,"+
	  "priority => ?, delay => ?, expiration=> ?, "+
	  "relative_msgid => ?, sequence_deviation => ?, "+
	  "exception_queue => ?, payload_type => ?, raw_user_data => null, "+
	  "object_user_data => ?, msgid => ?"+ 
	  "); end; ");
      }
    else
      st_adt_rep.clearParameters();

    return st_adt_rep;
  }

  /**
   * Same structure as getAdtNoRecplStmt, plus a recipients parameter. The 8200 form ends with
   * transformation at index 19; the older one ends with recipients at 17.
   */
  OracleCallableStatement getAdtStmt() throws SQLException
  {
    if ( st_adt == null )
      if ( is82compatible() )
        st_adt = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_enqueue_obj( queue_name => ?, sender_name => ?, "+
          "sender_addr => ?, sender_protocol => ?, original_msgid => ?,"+
	  " correlation => ?, visibility => ?, priority=> ?, delay => ?,"+
	  " expiration=> ?, relative_msgid => ?, sequence_deviation => ?,"+
	  "exception_queue => ?, payload_type => ?,"+
	  " raw_user_data => null, object_user_data => ?,"+
	  " msgid => ?, recipients => ?, signature => ?, transformation => ?"+ 
	  " ); end; ");
      else
        st_adt = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_enqueue_obj( queue_name => ?, sender_name => ?, "+
          "sender_addr => ?, sender_protocol => ?, original_msgid => ?,"+
	  " correlation => ?, visibility => ?, priority=> ?, delay => ?,"+
	  " expiration=> ?, relative_msgid => ?, sequence_deviation => ?,"+
	  "exception_queue => ?, payload_type => ?,"+
	  " raw_user_data => null, object_user_data => ?,"+
	  " msgid => ?, recipients => ?"+ 
	  " ); end; ");
    else
      st_adt.clearParameters();

    return st_adt;
  }

  /**
   * Named parameters fix the bind indexes callers use. In the 8200 form bytes_message is 15,
   * gen_payload 18 and transformation 20; the older form ends with msgid at 17. The dangling else
   * again pairs with the outer null check.
   */
  OracleCallableStatement getBytesStmt() throws SQLException
  {
    if ( st_bytes == null )
      if ( is82compatible() ) 
        st_bytes = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_jms_enqueue_bytes_message( "+
	  "queue_name => ?, sender_name => ?, sender_addr => ?,"+
	  " sender_protocol => ?, original_msgid => ?, "+
	  "correlation => ?, visibility => ?, priority => ?, delay => ?, "+
	  "expiration=> ?, relative_msgid => ?, sequence_deviation => ?, "+
	  "exception_queue => ?, payload_type => ?, raw_user_data => null, "+
	  "bytes_message => ?, recipients => ?, msgid => ?, gen_payload => ?,"+
	  " signature => ?, transformation => ?"+ 
	  " ); end; ");
      else
        st_bytes = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_jms_enqueue_bytes_message( "+
	  "queue_name => ?, sender_name => ?, sender_addr => ?,"+
	  " sender_protocol => ?, original_msgid => ?, "+
	  "correlation => ?, visibility => ?, priority => ?, delay => ?, "+
	  "expiration=> ?, relative_msgid => ?, sequence_deviation => ?, "+
	  "exception_queue => ?, payload_type => ?, raw_user_data => null, "+
	  "bytes_message => ?, recipients => ?, msgid => ?"+ 
	  " ); end; ");
    else
      st_bytes.clearParameters();

    return st_bytes;
  }


  int getCloseCheckInterval()
  {
    return cl_check_interval;
  }


  /**
   * Returns the DB connection associated with this session.
   */ 
  public Connection getDBConnection() throws JMSException
  {
    // Unlike getOurDBConnection, this runs the closed check first (error 131). Through
    // isSessionClosed, that check can also mark the session closed when the connection is found
    // closed.
    checkSessionStarted();
    return db_conn;
  }

  /**
   * Positional dequeue call prepared once per session; the 8200 form takes more parameters. Later
   * calls only clear parameters, so callers must bind every index each time.
   */
  OracleCallableStatement getDequeueStmt() throws SQLException
  {
    if (deq_stmt == null )
      if ( is82compatible() )
        deq_stmt = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_dequeue_in( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); end; ");
      else
        deq_stmt = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_dequeue_in( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); end; ");
    else
      deq_stmt.clearParameters();

    return deq_stmt;
  }


  /**
   * Returns a durable subscriber to the specified topic destination.
   */
  public TopicSubscriber getDurableSubscriber(Topic topic, String subs_name) throws JMSException,
                                                 InvalidDestinationException
  {
    return getDurableSubscriber(topic, subs_name, null);
  }

  /**
   * Returns a durable subscriber to the specified topic destination.
   */
  public synchronized TopicSubscriber getDurableSubscriber(Topic topic, String subs_name, Object payload_factory) throws JMSException,
                                                 InvalidDestinationException
  {
    AQjmsOracleDebug.trace( 5, "AQjmsSession.getDurableSubscriber","entry");
    TopicSubscriber subscriber = null;

    checkSessionStarted();
    // A null name gives error 116 and a null topic gives InvalidDestinationException with message
    // 166. A foreign or non-topic destination gives error 126, and a session-wide listener gives
    // error 107.
    if (subs_name == null)
    {
      AQjmsError.throwEx(116);
    }

    if (topic == null)
    {
      throw new InvalidDestinationException(AQjmsError.getMessage(166));
    }

    if (!(topic instanceof AQjmsDestination) || !((AQjmsDestination) topic).isTopic())
    {
      AQjmsError.throwInvalidDestEx(126);
    }
    if((getMessageListener()) != null)
    {
      AQjmsError.throwEx(107, "getDurableSubscriber after MessageListener of Session is set");
    }

    // The name is chopped after the checks, the same way createDurableSubscriber chops it, so both
    // refer to the same subscription.
    subs_name = chopit(subs_name);
    AQjmsAgent agent = null;
    
    try
    {
      agent = new AQjmsAgent();
      agent.setName(subs_name);
    }
    catch (SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.getDurableSubscriber - error createing agent", sql_ex); 
      throw new AQjmsException(sql_ex);
    }

    // A subscription missing from the database yields null instead of an exception.
    if ( checkSubscriberExists(topic, agent) == false )
    {
      AQjmsOracleDebug.trace( 3, "AQjmsSession.getDurableSubscriber", "subscriber is not in database, return null!!!");
      return null;
    }

    AQjmsOracleDebug.trace( 3, "AQjmsSession.getDurableSubscriber", "found the subscriber in the database");

    String clientID = jms_conn.getClientID();
    AQjmsCliSubMapEntry entry =  AQjmsClientSubscriberMap.addClientSubscriber( clientID, subs_name, topic );
    // When the map has an entry, its selector, noLocal flag and transformation rebuild the
    // consumer so it matches the original subscription. Without one, the consumer has no selector
    // and no transformation, and noLocal is false.
    if (entry != null )
    {
      AQjmsOracleDebug.trace(3, "AQjmsSession.getDurableSubscriber", "found the subscriber in the map");
      AQjmsSelector jms_sel = getAQJmsSelector((AQjmsDestination)topic, entry.m_selector, entry.m_noLocal, payload_factory);
      subscriber = new AQjmsConsumer( this, topic,
                             AQjmsConstants.TOPIC,
                             3,
                             subs_name,
                             payload_factory,
                             jms_sel, entry.m_transformation,
                             entry.m_noLocal, true );
    }
    else
    {
      AQjmsOracleDebug.trace(3, "AQjmsSession.getDurableSubscriber", "Did not found the subscriber in the map");
      subscriber = new AQjmsConsumer( this, topic,
				      AQjmsConstants.TOPIC,
                                      3,
                                      subs_name,
                                      payload_factory, null, null, false, false );
    }
    cons_list.put(subscriber, subscriber);
    AQjmsOracleDebug.trace( 5, "AQjmsSession.getDurableSubscriber","exit");
    return subscriber;
  }


  /**
   * Get the JMS connection corresponding to the session.
   */ 
  public AQjmsConnection getJmsConnection() throws JMSException
  {
    checkSessionStarted();

    return jms_conn;
  }


  /**
   * Returns the name associated with the queue.
   */ 
  public Destination getJmsDestination(AQOracleQueue aq_queue) throws JMSException
  {
    Destination jms_dest = null;
    AQjmsDestinationProperty dest_property = null;
    Connection db_conn = null;
    String ptype = null;

    db_conn = getDBConnection();
    try
    {
      // Only queues whose object payload type is one of the six SYS.AQ$_JMS_* types become
      // destinations; others give null. A multi-consumer queue that is not an exception queue
      // becomes a topic. Everything else, multi-consumer exception queues included, becomes a
      // queue.
      ptype = aq_queue.getObjectPayloadType(); 
      // Do not create the destination object, if not a JMS queue
      if ( !ptype.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") &&
         !ptype.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") && 
         !ptype.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") &&
         !ptype.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") &&
         !ptype.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") &&
         !ptype.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
         jms_dest = null;
      else
      {
        AQjmsOracleDebug.trace( 5, "AQjmsSession.getJmsDestination", "before newAQjmsDestProp");
        dest_property = new  AQjmsDestinationProperty(aq_queue.getProperty(true));

        // queue type 1 is an exception queue
        if (aq_queue.isMultiConsumer() && dest_property.getQueueType() != 
            AQjmsDestinationProperty.EXCEPTION_QUEUE )
        {
          jms_dest = new AQjmsDestination(aq_queue.getOwner(),
                                  aq_queue.getName(), AQjmsConstants.TOPIC,
                                  aq_queue.getPayloadType(),
				  aq_queue.getObjectPayloadType(),
				  dest_property,
				  aq_queue.getQueueTableName(),
                                  aq_queue.isSecure() );
          
        }
        else
        {
          jms_dest = new AQjmsDestination(aq_queue.getOwner(),
                                  aq_queue.getName(), AQjmsConstants.QUEUE,
                                  aq_queue.getPayloadType(),
				  aq_queue.getObjectPayloadType(),
				  dest_property,
				  aq_queue.getQueueTableName(),
                                  aq_queue.isSecure() );
        }
      }
      return jms_dest;
    }
    catch (oracle.AQ.AQException aq_ex)
    {
      AQjmsOracleDebug.traceEx(5, "AQjmsSession.getJmsDestination", aq_ex);
      throw new AQjmsException(aq_ex);
    }

  }

  /**
   * Same pattern as getBytesStmt, with map_message at index 15 and the same totals of 20 and 17.
   */
  OracleCallableStatement getMapStmt() throws SQLException
  {
    if ( st_map == null )
      if ( is82compatible() )
        st_map = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_jms_enqueue_map_message( "+
	  "queue_name => ?, sender_name => ?, sender_addr =>?,"+
	  " sender_protocol => ?, original_msgid => ?, "+
	  "correlation => ?, visibility => ?, priority => ?, delay => ?, "+
	  "expiration=> ?, relative_msgid => ?, sequence_deviation => ?, "+
	  "exception_queue => ?, payload_type => ?, raw_user_data => null, "+
	  "map_message => ?, recipients => ?, msgid => ?, gen_payload => ?,"+
	  " signature => ?, transformation => ?"+ 
	  "); end; ");
      else
        st_map = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_jms_enqueue_map_message( "+
	  "queue_name => ?, sender_name => ?, sender_addr =>?,"+
	  " sender_protocol => ?, original_msgid => ?, "+
	  "correlation => ?, visibility => ?, priority => ?, delay => ?, "+
	  "expiration=> ?, relative_msgid => ?, sequence_deviation => ?, "+
	  "exception_queue => ?, payload_type => ?, raw_user_data => null, "+
	  "map_message => ?, recipients => ?, msgid => ?"+ 
	  " ); end; ");
    else
      st_map.clearParameters();

    return st_map;
  }

  /**
   * Returns the message listener of the current session.
   *
   * @return  The current messagelistener of the session.
   */
  public MessageListener getMessageListener() throws JMSException
  {

    return privileged_listener;
  }

  /**
   * get error handle if we have it
   *
   */
  private long getOCIErrorHandle()
  { return oci_handles[1];
  }

  /**
  * get the OCI handles at the instant. Used only for native methods
  *
  */

  protected long[] getOCIHandles() 
					 throws JMSException
  { String drv = jms_conn.getDriver();

    // A null result means the native path is off: the driver is not oci8 or oci, OCI AQ is
    // disabled, or OCI_NATIVE_PATH is false.
    if ((! ( drv.equalsIgnoreCase("oci8")) &&
        ! (drv.equalsIgnoreCase("oci"))) ||
        (!(AQDriverManager.isOciAQEnabled())) ||
        (!(AQjmsConstants.OCI_NATIVE_PATH)) )
      return null;

    Properties prop = new Properties();
    long h0, h1, h2;
    Connection db_conn = getDBConnection();

    // load library if not loaded already 
    try
    {
      // loaded_library guards the load so it is tried again only while it has not yet succeeded.
      // Load failures, including Errors such as UnsatisfiedLinkError, are only traced, and handle
      // setup goes on.
      if (! (loaded_library) )
      { 
        // Only loaded explicitly on Windows and OpenVMS
        String osName = System.getProperty("os.name");

        if ( osName.toUpperCase().startsWith("WINDOWS"))
        {
          System.loadLibrary("oraclient9");
          loaded_library=true;
        }
        else if ( osName.equalsIgnoreCase("OpenVMS"))
        { 
          System.loadLibrary("libclntsh");
          loaded_library=true;
        }
      }
    }
    catch ( Exception ex )
    { 
      AQjmsOracleDebug.traceEx ( 3, "AQjmsSession.loadLibrary excp:", ex);
    }
    catch ( Error err )
    {
      AQjmsOracleDebug.traceErr ( 3, "AQjmsSession.loadLibrary error:", err);
    }
    
    try
    { prop = ((OracleConnection)db_conn).getDBAccessProperties();  }
    catch (Exception e)
    { AQjmsError.throwEx(122, "Properties Not Found", e);}

    AQjmsOracleDebug.trace(5, "AQjmsSession.getOCIHandles():", 
                           "Got DBAccess properties ");

    // The three handles come as decimal strings in the DB access properties. A missing property
    // makes parseLong throw NumberFormatException, which propagates to the caller.
    h0 = Long.parseLong(prop.getProperty("OCIEnvHandle"));
    h1 = Long.parseLong(prop.getProperty("OCIErrHandle"));
    h2 = Long.parseLong(prop.getProperty("OCISvcCtxHandle"));

    // Init AQ structures
    if (( h0 ==  oci_handles[0] ) &&  ( h1 ==  oci_handles[1] ) &&   
       ( h2 ==  oci_handles[2] ))
    {
      // Same handles as last time, do nothing
      return oci_handles;
    }

    // Check if already created the AQ context before
    // Free them up first
    freeOCIHandles();

    oci_handles[0] = h0; // OciEnv
    oci_handles[1] = h1; // Error
    oci_handles[2] = h2; // Service context


    AQjmsOracleDebug.trace(3, "AQjmsSession.getOCIHandles():", 
                           "(Re)got oci handles ");


    // Get the thread number out from name, send it down
    String tname = Thread.currentThread().getName();
    int tid=0;
     
    try 
    {
      // Thread name will be 'Thread-nn..'
      AQjmsOracleDebug.println("Tname.substring:"+tname.substring(7)+"::");  
      // Example: thread name "Thread-12" gives tid 12, taken from the text after the first seven
      // characters. A name without a number there leaves tid at 0.
      tid = Integer.parseInt( tname.substring(7) );
    }catch (Exception e){ }

    // The native init stores the new AQ context. Its failure gives error 122 wrapping the cause.
    try
    { oci_aq_cntxt = ociinit (oci_handles,
               AQjmsOracleDebug.getTraceLevel(), tid, dbversion);
    } catch( Exception e) 
    { AQjmsError.throwEx(122, "OCI Init failed!", e);
    } 
    AQjmsOracleDebug.trace(3, "AQjmsSession.getOCIHandles():", 
                           "(Re)initialized AQ context");

    return oci_handles;
  }

  /**
   * Get service context if we have it
   *
   */

  private long getOCIServiceHandle()
  { return oci_handles[2];
  }

  /**
   * Same pattern as getBytesStmt, with object_message at index 15.
   */
  OracleCallableStatement getObjectStmt() throws SQLException
  {
    if ( st_object == null )
      if ( is82compatible() ) 
        st_object = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_jms_enqueue_object_message( "+
	  "queue_name => ?, sender_name => ?, sender_addr=> ?,"+
	  " sender_protocol => ?, original_msgid => ?, "+
	  "correlation => ?, visibility => ?, priority => ?, delay => ?, "+
	  "expiration=> ?, relative_msgid => ?, sequence_deviation => ?, "+
	  "exception_queue => ?, payload_type => ?, raw_user_data => null, "+
	  "object_message => ?, recipients => ?, msgid => ?, gen_payload => ?,"+
	  " signature => ?, transformation => ?"+
	  " ); end; ");
      else
        st_object = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_jms_enqueue_object_message( "+
	  "queue_name => ?, sender_name => ?, sender_addr=> ?,"+
	  " sender_protocol => ?, original_msgid => ?, "+
	  "correlation => ?, visibility => ?, priority => ?, delay => ?, "+
	  "expiration=> ?, relative_msgid => ?, sequence_deviation => ?, "+
	  "exception_queue => ?, payload_type => ?, raw_user_data => null, "+
	  "object_message => ?, recipients => ?, msgid => ?"+
	  " ); end; ");
    else
      st_object.clearParameters();

    return st_object;
  }


  /**
   * Returns the DB connection associated with this session.
   */ 
  public synchronized Connection getOurDBConnection() 
  {
    // Synchronized on the session but without the closed check, so closeSessionResources and
    // freeOCIHandles can still reach the connection.
    return db_conn;
  }

  /**
   * Returns the queue identity for a given queue ownername. 
   */
  public synchronized javax.jms.Queue getQueue(String owner, String name) throws JMSException
  {
    AQOracleSession sess = null;
    AQOracleQueue aq_queue = null;
    javax.jms.Queue jms_queue = null;
    AQjmsDestinationProperty dest_property = null;
    Connection db_conn = null;
    AQOracleQueueTable q_table = null;

    db_conn = getDBConnection();
 
    try
    {
      // A temporary AQOracleSession looks the queue up. The destination is built before the
      // queue-versus-topic check, so a rejected topic still costs one AQ lookup.
      sess = new AQOracleSession(db_conn);
      aq_queue = (AQOracleQueue) sess.getQueue(owner, name);
      dest_property = new  AQjmsDestinationProperty(aq_queue.getProperty(true));
      jms_queue = new AQjmsDestination(aq_queue.getOwner(),
                                        aq_queue.getName(), AQjmsConstants.QUEUE,
                                        aq_queue.getPayloadType(),
                                        aq_queue.getObjectPayloadType(),
                                        dest_property,
                                        aq_queue.getQueueTableName(),
                                        aq_queue.isSecure() );
 
      // The queue table is read to tell queues from topics. A multi-consumer table holding a
      // non-exception queue is a topic and is rejected with error 130.
      q_table = (AQOracleQueueTable) getQueueTable(aq_queue.getOwner(), aq_queue.getQueueTableName());
      // The AQ queue, the lookup session and the queue table's session are all closed before the
      // check, so the error-130 path leaves none of them open.
      aq_queue.close();
      sess.close();
      // Close the session of the AQQueueTable object.
      q_table.getAQSession().close();
      // queue type 1 is an exception queue
      if ( q_table.isMulticonsumerEnabled() && dest_property.getQueueType() != AQjmsDestinationProperty.EXCEPTION_QUEUE)
      { 
         AQjmsError.throwEx(130);
      }
      return jms_queue;
    }
    catch (oracle.AQ.AQException aq_ex)
    {
      AQjmsOracleDebug.traceEx(5, "AQjmsSession.getQueue", aq_ex);
      throw new AQjmsException(aq_ex);
    }
  }

  /**
   * Returns the queue table for a given qt owner and name. 
   */
  public synchronized AQQueueTable getQueueTable(String owner, String name) throws JMSException
  {
    AQOracleSession sess = null;
    AQQueueTable q_table = null;
    Connection db_conn = null;

    db_conn = getDBConnection();
 
    try
    {
      // Returns the table with its AQOracleSession still open; getQueue and getTopic close it
      // through getAQSession.
      sess = new AQOracleSession(db_conn);
      q_table = sess.getQueueTable(owner, name);
      return q_table;
    }
    catch (oracle.AQ.AQException aq_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.getQueueTable", aq_ex);
      throw new AQjmsException(aq_ex);
    }
  }


  OracleCallableStatement getRegisterStmt() throws SQLException
  {
    if ( reg_stmt == null )
      reg_stmt = (OracleCallableStatement)db_conn.prepareCall( 
        "begin dbms_aqjms.aq$_register(?, ?, ?, ?, ?, ?, ?); end;");
    else
      reg_stmt.clearParameters();

    return reg_stmt;
  }

  /**
   * Same pattern as getBytesStmt, with stream_message at index 15.
   */
  OracleCallableStatement getStreamStmt() throws SQLException
  {
    if ( st_stream == null )
      if ( is82compatible() ) 
        st_stream = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_jms_enqueue_stream_message( "+
          "queue_name => ?, sender_name => ?, sender_addr=> ?,"+
	  " sender_protocol => ?, original_msgid => ?, correlation => ?, "+
	  "visibility => ?, priority => ?, delay => ?, "+
	  "expiration=> ?, relative_msgid => ?, sequence_deviation => ?, "+
	  "exception_queue => ?, payload_type => ?, raw_user_data => null, "+
	  "stream_message => ?, recipients => ?, msgid => ?, gen_payload => ?,"+
	  " signature => ?, transformation => ?"+ 
	  "); end; ");
      else                      
        st_stream = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_jms_enqueue_stream_message( "+
          "queue_name => ?, sender_name => ?, sender_addr=> ?,"+
	  " sender_protocol => ?, original_msgid => ?, correlation => ?, "+
	  "visibility => ?, priority => ?, delay => ?, "+
	  "expiration=> ?, relative_msgid => ?, sequence_deviation => ?, "+
	  "exception_queue => ?, payload_type => ?, raw_user_data => null, "+
	  "stream_message => ?, recipients => ?, msgid => ?"+ 
	  " ); end; ");
    else
      st_stream.clearParameters();

    return st_stream;
  }


  /**
   * Returns a subscriber name. 
   */
  private String getSubsName() throws JMSException
  {
    String id = jms_conn.getConnectionID();
    int n = jms_conn.getTempCount();

    // Example: temp count 7 and connection ID ABC give TSUB_7_ABC. Longer results keep their first
    // 30 characters.
    String subs_name = chopit("TSUB_" + n + "_" + id);
    return subs_name;
  }

  /**
   * Returns a temporary queue name. 
   */
  private String getTempName() throws JMSException
  {
    String id = jms_conn.getConnectionID();
    int n = jms_conn.getTempCount();

    // Same pattern with the TMPQ_ prefix. It is not chopped here; makeTemporaryQueue chops it.
    return "TMPQ_" + n + "_" + id; 
  }



  /**
   * Same pattern as getBytesStmt, with text_message at index 15 and transformation at index 20 in
   * the 8200 form.
   */
  OracleCallableStatement getTextStmt() throws SQLException
  {
    if ( st_text == null )
      if ( is82compatible() ) 
        st_text = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_jms_enqueue_text_message( "+
	  "queue_name => ?, sender_name => ?, sender_addr => ?,"+
	  " sender_protocol => ?, original_msgid => ?, correlation => ?, "+
	  "visibility => ?, priority => ?, delay => ?, "+
	  "expiration=> ?, relative_msgid => ?, sequence_deviation => ?, "+
	  "exception_queue => ?, payload_type => ?, raw_user_data => null, "+
	  "text_message => ?, recipients => ?, msgid => ?,"+
	  " gen_payload => ?, signature => ?, transformation=> ?"+ 
	  " ); end; ");
      else
        st_text = (OracleCallableStatement)db_conn.prepareCall( 
	  "begin dbms_aqin.aq$_jms_enqueue_text_message( "+
	  "queue_name => ?, sender_name => ?, sender_addr => ?,"+
	  " sender_protocol => ?, original_msgid => ?, correlation => ?, "+
	  "visibility => ?, priority => ?, delay => ?, "+
	  "expiration=> ?, relative_msgid => ?, sequence_deviation => ?, "+
	  "exception_queue => ?, payload_type => ?, raw_user_data => null, "+
	  "text_message => ?, recipients => ?, msgid => ?"+
	  " ); end; ");
    else
      st_text.clearParameters();


    return st_text;
  }

  /**
   * Returns the topic identity  given a topic owner's name. 
   */
  public synchronized Topic getTopic(String owner, String name) throws JMSException
  {
    AQOracleSession sess = null;
    AQOracleQueue aq_queue = null;
    Topic jms_topic = null;
    AQjmsDestinationProperty dest_property = null;
    Connection db_conn = null;
    AQOracleQueueTable q_table = null;

    db_conn = getDBConnection();
 
    try
    {
      sess = new AQOracleSession(db_conn);
      aq_queue = (AQOracleQueue) sess.getQueue(owner, name);
      dest_property = new  AQjmsDestinationProperty(aq_queue.getProperty(true));
      jms_topic = new AQjmsDestination(aq_queue.getOwner(), aq_queue.getName(),
                                       AQjmsConstants.TOPIC, 
				       aq_queue.getPayloadType(), 
				       aq_queue.getObjectPayloadType(),
			 	       dest_property,
				       aq_queue.getQueueTableName(),
				       aq_queue.isSecure() );
      // The queue table is fetched by the AQ queue's owner and table name, to check that it
      // supports multiple consumers.
      q_table = (AQOracleQueueTable) getQueueTable(aq_queue.getOwner(), aq_queue.getQueueTableName());
      aq_queue.close();
      sess.close();
      // Close the session of the AQQueueTable object.
      q_table.getAQSession().close();
      // Topics need a multi-consumer queue table, otherwise error 142. The AQ queue and the
      // sessions are already closed before this check.
      if ( !q_table.isMulticonsumerEnabled() )
      {
         AQjmsError.throwEx(142);
      }

      return jms_topic;
    }
    catch (oracle.AQ.AQException aq_ex)
    {
      AQjmsOracleDebug.traceEx(5, "AQjmsSession.getTopic", aq_ex);
      throw new AQjmsException(aq_ex);
    }
  } 

  /**
   * Indicates whether the session is in transacted mode.
   */ 
  public synchronized boolean getTransacted() throws JMSException
  {
    checkSessionStarted();

    return transacted;
  }

  public Map getTypeMap() throws JMSException
  {
    Map type_map = null;
    oracle.jdbc.OracleConnection db_conn = null;

    try
    {
      db_conn = (oracle.jdbc.OracleConnection) getDBConnection();

      // The connection's type map is returned as it is, possibly null, after the closed check. SQL
      // errors become AQjmsException.
      type_map = db_conn.getTypeMap();

      if (type_map != null)
      {
        AQjmsOracleDebug.trace(5, "AQjmsSession.getTypeMap",
                               "typemap found");
      }
      else
      {
        AQjmsOracleDebug.trace(5, "AQjmsSession.getTypeMap",
                               "typemap NULL");
      }
      return type_map;
    }
    catch(SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.getTypeMap", sql_ex);
      throw new AQjmsException(sql_ex);
    }
  }

  /**
   * Five positional parameters for dbms_aqjms.aq$_unregister, prepared once and cleared on reuse.
   */
  OracleCallableStatement getUnregisterStmt() throws SQLException
  {
    if ( unreg_stmt == null )
    {
      unreg_stmt = (OracleCallableStatement)db_conn.prepareCall( 
        "begin dbms_aqjms.aq$_unregister(?, ?, ?, ?, ?); end;");
    }
    else
      unreg_stmt.clearParameters();
    return unreg_stmt;
  }

  /**
   * Grant system privileges to users and roles using grant_system_privilege 
   * procedure in dbms_aqadm.
   */
  public void grantSystemPrivilege(String privilege, String grantee, boolean admin_option)throws JMSException
  {
    AQOracleSession sess = null;
    Connection db_conn = null;

    db_conn = getDBConnection();
    try
    {
      // A temporary AQOracleSession runs the grant and is closed only after success; AQ errors
      // become AQjmsException.
      sess = new AQOracleSession(db_conn);
      AQOracleAdmin.grantSystemPrivilege(sess, privilege, grantee, 
                                         admin_option);
      sess.close();
    }
    catch (oracle.AQ.AQException aq_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.grantSystemPrivilege", aq_ex);
      throw new AQjmsException(aq_ex);
    }
  }


  /**
  * To decide if have OCI Context
  */
  public boolean hasOciAQContext()
  { return (oci_aq_cntxt != 0);
  }

  /**
   * Refreshes the state, then answers true for an XA connection or, inside a container, for any
   * recorded transaction. Taking m_sync again inside checkForGlobalTxn is allowed because Java
   * monitors are reentrant.
   */
  private boolean inGlobalTrans()
  {
    synchronized ( m_sync )
    {
      checkForGlobalTxn();
      boolean res = (dbXAFlag || ( in_container && (appTxnString != null) ) );
      AQjmsOracleDebug.trace( 4, "AQjmsSession.inGlobalTrans", "ans="+res );
      return res;
    }
  }
  
  /**
   * Reads m_inlis under m_lsync, so a flag set by the listener thread is seen by a recover call on
   * another thread.
   */
  boolean inListener()
  {
    boolean ret = false;
    
    synchronized ( m_lsync )
    {
        ret = m_inlis;
    }
    return ret;
  }

  /**
   * Whether the database version is at least 8200
   */
  boolean is82compatible()
  { boolean v82compatible = false;
    // Example: dbversion 8199 gives false and 8200 gives true.
    if ( dbversion >= 8200)
      v82compatible = true;

    return v82compatible;
  }

  /**
   * Whether the database version is at least 9200
   */
  boolean is92compatible()
  { boolean v92compatible = false;
    // Example: dbversion 9199 gives false and 9200 gives true; every version that passes here also
    // passes is82compatible.
    if ( dbversion >= 9200)
      v92compatible = true;

    return v92compatible;
  }

  /**
   * isDeqStmtCachingEnabled
   */

  public boolean isDeqStmtCachingEnabled()
    { return cache_deq_stmt; }

  /**
   * Is the current session running inside an OC4J container
   *
   * @return boolean indicating if the session is in a container
   */
  public boolean isInContainer()
  { synchronized ( m_sync )
    { return in_container; }
  }

  /**
   * Is the current session in a transaction ? 
   *
   * @return boolean indicating if the session is in a transaction 
   */
  public boolean isInTransaction( boolean recheck_txn_state ) 
           throws JMSException
  { if ( recheck_txn_state )
      checkForGlobalTxn();
    // A transacted session counts as in a transaction without any database check. getTransacted
    // also fails with error 131 on a closed session.
    return (this.getTransacted() || inGlobalTrans() );
  }

  /**
   * Checks if the session is closed or already dead
   *
   * @return boolean indicating if the session must be considered closed
   * and resources must be released
   */
  boolean isSessionClosed() throws JMSException
  { 
    // close_in_progress answers true without locking. Otherwise, under m_consync, a null jms_conn,
    // a closed connection or an isClosed call that throws all count as closed. A closed result
    // nulls jms_conn, so later checks and closeSessionResources see the session as gone. A null
    // db_conn with a live parent counts as open.
    boolean closed = false;
 
    if ( close_in_progress )
    { 
      // closing when we were about to stop the connection, return imm
      return true;
    }
    
    synchronized(m_consync)
    {
      if ( jms_conn == null)
      {
        closed = true;
      } 
      else
      { if ( db_conn != null )
        { try
          { if ( !(db_conn.isClosed()) ) 
              closed = false;
            else
              closed = true;
          } catch (Exception e) { closed = true; }
        }
        else
          closed = false;
      
        if ( closed )
        { jms_conn = null;
        }
      }
    }

    return closed;
  }


  /**
   * Create a Temporary AQQueueTable,Queue based on the type
   *
   */
  private AQjmsDestination makeTemporaryQueue( boolean isMulti )
   throws JMSException
  { AQjmsDestination q = null;
    // The owner is the current user, and the table and the destination share the same chopped
    // name. Example: count 3 and connection ID XYZ give table and queue TMPQ_3_XYZ.
    String owner = getAQOwner("");
    String qName = chopit(getTempName());
    String qtName= chopit(qName);
    AQQueueTableProperty qtProp = null;

    try
    { qtProp = new AQQueueTableProperty("SYS.AQ$_JMS_MESSAGE");
      qtProp.setSortOrder("priority,enq_time");
      qtProp.setMultiConsumer(isMulti);
    }
    catch (oracle.AQ.AQException e)
    { throw new AQjmsException(e); }
    
    AQQueueTable qt = createQueueTable(owner,qtName,qtProp);

    // The queue table is created in the local schema
                          
    if (isMulti)
      q = (AQjmsDestination)createTopic(qt, qName, 
                                      new AQjmsDestinationProperty());
    else
      q = (AQjmsDestination)createQueue(qt, qName,
                                      new AQjmsDestinationProperty());
    // The queue table's AQ session is not needed any more.
    try
    { ((AQOracleQueueTable) qt).getAQSession().close(); }
    catch (oracle.AQ.AQException e)
    { throw new AQjmsException(e); }
                                        
    // The destination is started on this session and then registered with the parent connection.
    q.start( this, true, true );
                                                                                                             
    jms_conn.registerTemp(q);
	                                                                                                          
    return q;
  }



  /**
  * Mark the intent of the session to be closed
  *
  */

  public void markClosed()
  { close_in_progress = true;

    // Cancel the on-going work of this session
    try
    { AQjmsOracleDebug.trace(5, "AQjmsSession.markClosed", 
                             System.currentTimeMillis()+": Calling cancelAllStatements()");
      // close_in_progress is already set, so other threads see the session as closed while its
      // statements are cancelled. With an OCI driver and native AQ enabled, on an OS other than
      // Windows, an existing AQ context is also broken natively. Any exception is traced and
      // swallowed, and no resources are released here.
      cancelAllStatements();

      String drv = jms_conn.getDriver();
      String osName = System.getProperty("os.name");

      if ( (drv!=null) && ( (drv.equalsIgnoreCase("oci8")) ||
             (drv.equalsIgnoreCase("oci")) ) &&
             (AQDriverManager.isOciAQEnabled()) &&
             (AQjmsConstants.OCI_NATIVE_PATH ) &&
          (!(osName.toUpperCase().startsWith("WINDOWS")))) 
        // Support breaking only in non-windows NT
      { if ((! (oci_aq_cntxt == 0))   )
        { ocibreak(getOCIServiceHandle(), getOCIErrorHandle(),oci_aq_cntxt);
      
        }
      }
      AQjmsOracleDebug.trace(4, "AQjmsSession.markClosed", 
                             System.currentTimeMillis()+": Ended cancelAllStatements");
    }
    catch( Exception e ) 
    { AQjmsOracleDebug.trace(4, "AQjmsSession.markClosed", 
                             "Got exception: "+e);
    }
  }

  /**
   * Polling for an event listener representative
   */
  synchronized void notifySession(Hashtable mProp, Hashtable consWListener)  
  throws JMSException
  { 
    // Returns without notifying anyone while the parent connection is stopped.
    AQjmsOracleDebug.trace(3, "AQjmsSession.notifySession", 
                           "enter");
    if ( ! (jms_conn.isConnectionStarted()) )
    { return;      // Return if imm if stopped
    }

    Hashtable consToNotify;

    // With a session-wide listener every consumer is notified and handed that listener. Otherwise
    // only the consumers in the caller's consWListener table are notified.
    if ( privileged_listener != null )
      consToNotify = cons_list;   
    else
      consToNotify = consWListener;

    Enumeration e = consToNotify.elements();
    while( e.hasMoreElements())
    {
      AQjmsConsumer currCons = (AQjmsConsumer) e.nextElement();
      currCons.notifyConsumer(mProp, privileged_listener);
    }
  }   //notifySession




  /*
  *  Cancel the on-going work.
  *
  */

  private native void ocibreak(long svcHandle, long errHandle, 
                               long aqContext)
      throws Exception;

  /**
   * Native entry points: markClosed calls ocibreak, freeOCIHandles calls ocifrctx, and
   * getOCIHandles calls ociinit, whose result becomes oci_aq_cntxt.
   */
  private native void ocifrctx(long[] handles, long ctx, 
                                      int trace_level)
      throws Exception;

  private native long ociinit(long[] handles, 
                              int trace_level, int thr_number, short dbversion)
      throws Exception;


  /**
   * Synchronized on the session, so a poll does not overlap other synchronized session calls. The
   * consumer does the work with the current session listener.
   */
  synchronized boolean pollMessage( AQjmsConsumer cons ) throws JMSException
  { AQjmsOracleDebug.trace( 3, "AQjmsSession.pollMessage", "enter-exit"); 
    return cons.pollMessage( privileged_listener);
  }



  /**
   * Rolls back the pending messages sent and received in this session. 
   */
  public synchronized void recover() throws JMSException
  {
    checkSessionStarted();
    Connection db_conn = null;

    // Rolls back explicitly for CLIENT_ACKNOWLEDGE or when called inside a listener, then asks the
    // connection's event listener to poll. Consumers are restarted in every case.
    if ((getAckMode() == Session.CLIENT_ACKNOWLEDGE) || inListener()) 
    { 
      // jdbc will not do rollback, have to do it ourselves
      try 
      { db_conn = getDBConnection(); 
        db_conn.rollback(); 
        
      } catch (SQLException sql_ex) 
      { throw new AQjmsException(sql_ex); 
      } 
      jms_conn.eventListenerToPoll();
    }  
    restartConsumers();
  }

  /**
   * register consumer
   */
  synchronized void register(int port, AQjmsConsumer consumer) 
                                                 throws JMSException
  { OracleCallableStatement reg_stmt = null;
    ResultSet reg_rset = null;
    AQjmsOracleDebug.trace( 4, "AQjmsSession.register", "enter");
 
    try 
    {
      // The owner and the subscription name are upper-cased before binding. The register statement
      // is taken from the session cache, and the local name hides the field.
      reg_stmt = getRegisterStmt();

      reg_stmt.setString(1, consumer.cons_dest.getQueueOwner().toUpperCase());

      String subname;

      // Example: a topic consumer named S1 on a topic with complete name N registers as N:S1,
      // upper-cased. A queue consumer registers under the queue's complete name alone.
      if (consumer.dest_type == AQjmsConstants.TOPIC )
        subname = consumer.cons_dest.getCompleteName()+ ':'+consumer.cons_name;
      else
        subname = consumer.cons_dest.getCompleteName();

      AQjmsOracleDebug.trace( 5, "AQjmsSession.register", "Subname "+subname);

      reg_stmt.setString(2, subname.toUpperCase());

      AQjmsOracleDebug.println("protocol jmsc:");
 
      reg_stmt.setString(3, "jmsc://");

      // The address is this host's IP address as reported by InetAddress.getLocalHost.
      String address = InetAddress.getLocalHost().getHostAddress();

      AQjmsOracleDebug.trace( 5, "AQjmsSession.register", "address "+address);

      reg_stmt.setString(4, address);

      Integer iport = new Integer(port);
      reg_stmt.setObject(5, iport, Types.INTEGER );

      Integer ipresent = new Integer(1);
      reg_stmt.setObject(6, ipresent, Types.INTEGER );

      Integer iversion = new Integer(1);
      reg_stmt.setObject(7, iversion, Types.INTEGER );

      reg_rset = reg_stmt.executeQuery();

    } catch (Exception ex1) 
    {
      // Any failure clears and closes the cached register statement, since destroyStmt matches it
      // to reg_stmt, and surfaces as error 199.
      destroyStmt(reg_stmt);
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.register-ex1", ex1); 
      AQjmsError.throwEx(199, ex1);
    }         
    AQjmsOracleDebug.trace( 4, "AQjmsSession.register","exit");
  }


  //Helper, removes consumer from list.
  public synchronized void removeConsumer(AQjmsConsumer que_con)
  { String subs_name;
    // A nondurable subscriber's generated subscription is removed from the database when its
    // consumer is removed. A failure is only traced, and the consumer leaves cons_list either way.
    if (m_ndsubs.containsKey(que_con))
    { subs_name = (String)m_ndsubs.get(que_con);
      try
      {
        unsubscribe(subs_name);
      }
      catch (Exception e)
      {
        AQjmsOracleDebug.trace(4, "AQjmsSession.removeConsumer", "Got Exception: "+e);
      }
      m_ndsubs.remove(que_con);
    }
    cons_list.remove(que_con);
  }

  //Helper, removes producer from list.
  public synchronized void removeProducer(AQjmsProducer que_prod)
  {
    prod_list.remove(que_prod);
  }

  /**
   * remove Durable subscriber from the specified non-temporary topic destination
   */
  synchronized void removeRemoteSubscriber(Topic topic, AQjmsAgent remote_subscriber)
    throws JMSException
  { 
    String remote_dest = null;
    Connection db_conn = null;

    // Same address and topic checks as createRemoteSubscriber, then an ordinary removeSubscriber
    // call.
    db_conn = getDBConnection();

    if (remote_subscriber == null)
    {
      AQjmsError.throwEx(105);
    }
    try
    {
      remote_dest = remote_subscriber.getAddress();
    }
    catch (SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.removeRemoteSubscriber2 - get address of remote subscriber", sql_ex);
      throw new AQjmsException(sql_ex);
    } 
    if (remote_dest == null || remote_dest.equals(""))
    {
      AQjmsError.throwEx(197);
    }
    if (topic == null)
    {
      AQjmsError.throwEx(166);
    }
    if (!(topic instanceof AQjmsDestination) || !((AQjmsDestination) topic).isTopic())
    {
      AQjmsError.throwInvalidDestEx(126);
    }
    removeSubscriber(topic, remote_subscriber);
  }



  /**
   * remove subscriber from the specified non-temporary topic destination
   */
  synchronized void removeSubscriber(Topic topic, AQjmsAgent subscriber)
  throws JMSException
  { String t_name = "";
    String subs_name = "";
    AQOracleAgent agt = null;
    Hashtable map = null;
    String subs_addr = null;
    int subs_prot = 0;
    Connection db_conn = null;

    // A null topic gives error 166 and a foreign or non-topic destination gives error 126, both
    // through the invalid-destination path. A null subscriber gives error 105.
    db_conn = getDBConnection();
    if (topic == null)
    {
      AQjmsError.throwInvalidDestEx(166);
    }
    if (!(topic instanceof AQjmsDestination) || !((AQjmsDestination) topic).isTopic())
    {
      AQjmsError.throwInvalidDestEx(126);
    }
	if (subscriber == null)
    {
      AQjmsError.throwEx(105);
    }


    try
    {
      t_name = ((AQjmsDestination) topic).getCompleteName();
      subs_name = subscriber.getName();
      subs_addr = subscriber.getAddress();
      subs_prot = subscriber.getProtocol(); 
      
      try
      {
        map = (Hashtable) ((oracle.jdbc.OracleConnection)db_conn).getTypeMap();
      }
      catch ( Exception e)
      {
        AQjmsError.throwEx(112);
      }
      try
      {
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      }
      catch ( Exception e)
      {
        AQjmsError.throwEx(146);
      }
      
      agt = new AQOracleAgent( subs_name, subs_addr, subs_prot);
      // From 9200 the statement takes three positional parameters, including a secure flag. Below
      // that it takes two named ones, queue and subscriber.
      if (rems_stmt != null)
        rems_stmt.clearParameters();
      else
      {
        if ( is92compatible() )
        { 
          AQjmsOracleDebug.trace( 5, "AQjmsSession.removeSubscriber", "before remove_sub-92");
          rems_stmt = db_conn.prepareCall(
          "begin dbms_aqjms.aq$_remove_subscriber(?, ?, ?); end;");
        }
        else
        {
          AQjmsOracleDebug.trace( 5, "AQjmsSession.removeSubscriber", "before remove_sub-81");
          rems_stmt = db_conn.prepareCall(
          "begin dbms_aqjms.aq$_remove_subscriber(queue => ?, subscriber => ?); end;");
        }
      }
      rems_stmt.setString(1, t_name);
      rems_stmt.setObject(2, agt, Types.STRUCT);
      // The secure flag is 1 for a secure topic and 0 otherwise, and is bound only when the
      // three-parameter form was prepared.
      if ( is92compatible() )
      {
        if ( ((AQjmsDestination) topic).isSecure() )
          rems_stmt.setInt(3, 1);
        else
          rems_stmt.setInt(3, 0);
      }
      rems_stmt.execute();
    }
    catch (SQLException sqlex)
    {
      // After a SQL failure the statement is closed and the cache cleared before the error is
      // wrapped.
      try
      {
        rems_stmt.close();
        rems_stmt = null;
      }
      catch (Exception e)
      {
      }
      
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.removeSubscriber", sqlex); 
      throw new AQjmsException(sqlex);
    }
  }


  /**
   * Restarts all the stopped consumers. 
   */
  // Not synchronized: checkForGlobalTxn calls it holding m_sync, and close takes m_sync holding the
  // session's lock.
  private void restartConsumers() 
  {
    // Calls restart on each consumer currently in cons_list. This happens after commit, rollback
    // and recover, and when checkForGlobalTxn sees a new container transaction.
    AQjmsOracleDebug.trace(5, "AQjmsSession.restartConsumers", "entry");
    Enumeration e = cons_list.elements();
    while (e.hasMoreElements())
    {
      AQjmsConsumer cons = (AQjmsConsumer) e.nextElement();
      cons.restart();
    }
  }


  /**
   * Revokes system privileges from users and roles using revoke_system_privilege
   * procedure in dbms_aqadm.
   */
  public void revokeSystemPrivilege(String privilege, String grantee) throws JMSException
  {
    AQOracleSession sess = null;
    Connection db_conn = null;

    db_conn = getDBConnection();
    try
    {
      // Mirrors grantSystemPrivilege: a temporary AQOracleSession, closed after success, and AQ
      // errors wrapped.
      sess = new AQOracleSession(db_conn);
      AQOracleAdmin.revokeSystemPrivilege(sess, privilege, grantee);
      sess.close();
    }
    catch (oracle.AQ.AQException aq_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.revokeSystemPrivilege", aq_ex);
      throw new AQjmsException(aq_ex);
    }
  }

  /**
   * Rolls back the work done in this transaction.
   */
  public synchronized void rollback() throws JMSException
  {
    // Non-transacted sessions get error 228. A failed rollback throws before the event-listener
    // poll and the consumer restart.
    checkSessionStarted();
    Connection db_conn = null;
 
    if(transacted == false)
    {
      AQjmsError.throwIllegalStateEx(228, null);
    } 
    db_conn = getDBConnection();
    try 
    { db_conn.rollback(); 
    } catch(SQLException sql_ex)  {
      throw new AQjmsException(sql_ex); }
 
    jms_conn.eventListenerToPoll();
    restartConsumers();
  }

  public void run()
  {
  }

  /**
   * Sets the close check interval; it must be at least 1.
   */
  public synchronized void setCloseCheckInterval(int interval ) 
  throws JMSException
  {
    // A value below MIN_CLOSE_CHK_INTERVAL raises error 123 with the minimum as text, and the
    // current interval stays unchanged.
    if (interval >= AQjmsConstants.MIN_CLOSE_CHK_INTERVAL)
      cl_check_interval = interval;
    else
      AQjmsError.throwEx(123, Integer.toString(AQjmsConstants.MIN_CLOSE_CHK_INTERVAL));
  }

  public void setDeqStmtCachingFlag(boolean value)
  {
    cache_deq_stmt = value;
  }

  /**
   * Indicates if the current session has own Connection
   * Used in close(). Will be true when auto-commit is false
   *
   * @param flag, TRUE for yes, FALSE for no
   */
  public void setHasOwnConnection(boolean flag)
  { has_own_connection=flag;
  }

  /**
   * Sets the message listener for the session. 
   *
   * @param  listener The message listener 
   */
  public synchronized void setMessageListener(MessageListener listener) 
                 throws JMSException
  {


    // The listener is stored before the event listener is created. From here on, the
    // consumer-creation methods that check for a listener refuse with error 107.
    privileged_listener=listener;
    evtListener = jms_conn.createEventListener();

    // Set the Listener representative  
    // Let the consumer know that it has a listener
    Enumeration e = cons_list.elements();

    while( e.hasMoreElements())
    {
      AQjmsConsumer currCons = (AQjmsConsumer) e.nextElement();
      currCons.register( evtListener.getPort() );
    } 
    // Every existing consumer is registered on the listener's port first, and only then is the
    // session added with its consumer table.
    evtListener.addSession(this,cons_list); 
    // The listener thread starts only if the connection is already started.
    if ( jms_conn.isConnectionStarted() )
      evtListener.startAQjmsEventListener();

    return ;
  }

  // Mark that we are is the listener method
  void startListener()
  {
    // Set under m_lsync so that inListener on another thread sees it; stopListener clears it the
    // same way.
    synchronized ( m_lsync )
    {
      m_inlis=true;
    }
  }

  // Mark that we done w/ listener method
  void stopListener()
  {
    synchronized ( m_lsync )
    {
      m_inlis=false;
    }
  }

  /*
  *
  * Unbind an AQ agent in the database
  */
  public void unbindAgent(AQjmsAgent agent) throws JMSException
  {
    Connection db_conn = null;
    String subs_name = "";
    AQOracleAgent agt = null;
    Hashtable map = null;
    String subs_addr = null;
    int subs_prot = 0;

    // Mirrors bindAgent through dbms_aq.unbind_agent with only the agent struct bound.
    db_conn = getDBConnection();
    if (agent == null)
    {
      AQjmsError.throwEx(105);
    }
    try
    {
      subs_name = agent.getName();
      subs_addr = agent.getAddress();
      subs_prot = agent.getProtocol();
    
      try
      {
        map = (Hashtable) ((oracle.jdbc.OracleConnection)db_conn).getTypeMap();
      }
      catch ( Exception e)
      {
        AQjmsError.throwEx(112);
      }
      try
      {
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      }
      catch ( Exception ex)
      {
        AQjmsError.throwEx(146, ex);
      }
      
      agt = new AQOracleAgent( subs_name, subs_addr, subs_prot);
      // ubnd_stmt is prepared once and reused, and is closed and cleared after a SQL failure.
      if (ubnd_stmt != null)
        ubnd_stmt.clearParameters();
      else
        ubnd_stmt = db_conn.prepareCall(
          "begin dbms_aq.unbind_agent(agent=>?); end;");
      ubnd_stmt.setObject(1, agt, Types.STRUCT);
      ubnd_stmt.execute();
    }
    catch (SQLException sqlex)
    {
      try
      {
        ubnd_stmt.close();
      }
      catch (Exception e)
      {
      }
      ubnd_stmt = null;
      throw new AQjmsException(sqlex);
    }
  }

  /**
   * Unsubscribe a durable subscriber. 
   */
  public synchronized void  unsubscribe(String subs_name) throws JMSException
  {	
    // The name is chopped exactly as createDurableSubscriber chopped it, so the lookup in m_subt
    // matches.
    checkSessionStarted();
    if ( subs_name != null )
      subs_name = chopit(subs_name);

    // Only names recorded by createDurableSubscriber in this session are accepted. A null or
    // unknown name gives InvalidDestinationException with message 102, and the record is removed
    // only after the database removal succeeds.
    if(subs_name == null || (!m_subt.containsKey(subs_name)))
    { throw new InvalidDestinationException(AQjmsError.getMessage(102));
    }
    unsubscribe( (Topic)m_subt.get(subs_name), subs_name );
    m_subt.remove(subs_name);
  }

  /**
   * Unsubscribe a durable subscriber. 
   */
  public synchronized void  unsubscribe(Topic topic, String subs_name) throws JMSException
  {
    AQjmsAgent agent = null;
    Connection db_conn = null;

    checkSessionStarted();
    db_conn = getDBConnection();
    if (subs_name == null)
    {
      AQjmsError.throwEx(116);
    }
    if (topic == null)
    {
      AQjmsError.throwEx(166);
    }


    // Chopped after the null checks, so a long name removes the same 30-character subscription it
    // was created under.
    subs_name = chopit(subs_name);
    if (!(topic instanceof AQjmsDestination) || !((AQjmsDestination) topic).isTopic())
    {
      AQjmsError.throwInvalidDestEx(126);
    }

    // Unsubscribe under the client subscriber map lock
    if (AQjmsConstants.isJ2eeCompliant())
    {
        Object mapLock = AQjmsClientSubscriberMap.getMapLock();
        synchronized(mapLock)
        {
            // The map entry is removed before the database call, and both steps run while holding
            // the map's lock. Code that takes the same lock sees them together.
            AQjmsClientSubscriberMap.unsubscribeClientSubscriber( jms_conn.getClientID(), subs_name );

            try
            {
                agent = new AQjmsAgent();
                agent.setName(subs_name);
                removeSubscriber(topic, agent);
            }
            catch (SQLException sql_ex)
            {
                throw new AQjmsException(sql_ex);
            }
        }
    }
    else
    {
        // Without J2EE compliance there is no map to update, so only the database subscriber is
        // removed.
        try
        {
            agent = new AQjmsAgent();
            agent.setName(subs_name);
            removeSubscriber(topic, agent);
        }
        catch (SQLException sql_ex)
        {
            throw new AQjmsException(sql_ex);
        }
    }
   
  }


  /**
   * Unsubscribe a subscriber for remote delivery
   */
  public synchronized void  unsubscribe(Topic topic, 
                                        AQjmsAgent remote_subscriber) 
                              throws JMSException
  {  
    // The closed check runs first, then the remote subscriber is removed through the same checks
    // as its creation.
    checkSessionStarted();
    removeRemoteSubscriber(topic, remote_subscriber);
  }


  // JMS 1.1 unified-domain methods, handed on to the queue/topic forms.

  // A destination of another provider goes by its interface, and is refused by the topic or queue form.
  static boolean isTopicDest(Destination destination)
  {
    // Example: an AQjmsDestination answers by its own topic flag, whatever interfaces it
    // implements. A foreign Topic goes to createPublisher and is refused there with error 126.
    return (destination instanceof AQjmsDestination) ? ((AQjmsDestination) destination).isTopic()
                                                      : (destination instanceof Topic);
  }

  public MessageProducer createProducer(Destination destination) throws JMSException
  {
    // A null destination is not a topic, so it becomes a queue sender with a null destination.
    if (isTopicDest(destination))
      return createPublisher((Topic) destination);
    return createSender((Queue) destination);
  }

  public MessageConsumer createConsumer(Destination destination) throws JMSException
  {
    return createConsumer(destination, null, false);
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector)
    throws JMSException
  {
    return createConsumer(destination, messageSelector, false);
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector,
                                        boolean noLocal) throws JMSException
  {
    // Topics get a nondurable subscriber, and queues ignore noLocal. A null destination goes to
    // createReceiver and fails with message 143.
    if (isTopicDest(destination))
      return createSubscriber((Topic) destination, messageSelector, noLocal);
    return createReceiver((Queue) destination, messageSelector);
  }

  // JMS 1.1: a transacted session answers SESSION_TRANSACTED, whatever mode it was created with.
  public int getAcknowledgeMode() throws JMSException
  {
    // Both branches fail with error 131 on a closed session, because getTransacted and getAckMode
    // each run the closed check.
    return getTransacted() ? Session.SESSION_TRANSACTED : getAckMode();
  }
}
