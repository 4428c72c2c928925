/*
 * Implements a JMS queue receiver and topic subscriber on top of a database AQ queue. The
 * constructor checks the destination, dequeue mode and payload factory against the queue's payload
 * type. Each synchronous receive, browse, no-data or signature call picks a navigation mode and
 * goes into the synchronized dequeue. dequeue either calls the native ocideq through syncedOCIDeq
 * or binds the session's dequeue callable statement, waits in slices so that a close is noticed,
 * and builds the matching AQjmsMessage subclass. For asynchronous delivery, setMessageListener
 * registers a database notification and an event listener; notifyConsumer and pollMessage then run
 * a no-wait dequeue and pass the message to the listener. close releases the statement and
 * registrations and nulls jms_sess, which isConsumerClosed treats as the closed marker.
 */
package oracle.jms;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Reference;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.util.RepConversion;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * One class serves both queue receivers and topic subscribers. dest_type decides which of getQueue
 * and getTopic succeeds, whether dequeue passes cons_name as the consumer name, and how the
 * notification subscription name is built.
 */
public class AQjmsConsumer implements oracle.jms.AQjmsQueueReceiver, 
                          oracle.jms.AQjmsTopicSubscriber,
                          oracle.jms.AQjmsTopicReceiver,
                          javax.naming.Referenceable
{
  /**
   * Owning session. closeConsumerResources sets it to null, and isConsumerClosed treats null as
   * closed, so guarded methods call checkConsumerClosed before they use it.
   */
  AQjmsSession        jms_sess;
  /**
   * Optional selector. dequeue reads its type to bind either a message id, a correlation id or a
   * dequeue condition. purgeSeen swaps it out for a while and restores it afterwards.
   */
  AQjmsSelector       selector;
  /**
   * Application listener for asynchronous delivery. notifyConsumer and pollMessage use it when no
   * privileged listener is passed in.
   */
  MessageListener     listener;
  /**
   * Destination cast to AQjmsDestination in the constructor. It supplies the queue name, the
   * payload type, the owner and the transformation cache.
   */
  AQjmsDestination    cons_dest;
  /**
   * Compared with AQjmsConstants.QUEUE and AQjmsConstants.TOPIC. Any other value makes
   * receiveFromAQ, receiveNoData and receiveSignature skip the dequeue and return null.
   */
  int                 dest_type;
  /**
   * Checked to be 1 through 5 in the constructor. browse and browseNoWait overwrite it with 2 or
   * 1, and purgeSeen sets it to 3 for a while. receiveFromAQ passes it to dequeue as the message
   * dequeue mode.
   */
  int                 deq_mode;
  /**
   * Starts at 3 and is used for every receive after the first; setNavigationMode accepts 1, 2 or
   * 3.
   */
  int                 navig_mode;
  /**
   * Always 2 here. It is bound as statement parameter 7 or passed to the native call as the
   * visibility.
   */
  int                 visibility;
  String              cons_name;
  /**
   * While true, the next receive uses navigation mode 1 and clears the flag. restart sets it
   * again.
   */
  volatile boolean    first_receive;
  /**
   * Stored only so that getNoLocal can return it.
   */
  boolean             nolocal;
  /**
   * Passed to AQjmsObjectMessage construction and to the native dequeue so that an XML payload can
   * come back as an object message.
   */
  boolean             xml_receive;

  /**
   * At most one of the two factories is non-null, and only for custom ADT queues. dequeue uses
   * whichever is set to read the payload, and both being null marks a JMS or ANYDATA queue.
   */
  CustomDatumFactory  cd_factory;
  ORADataFactory      od_factory;

  /**
   * Volatile so that a thread blocked in dequeue's wait loop sees a close made by another thread.
   * It stops after the current wait slice and returns null.
   */
  volatile boolean    close_in_progress;
  /**
   * Set only by setMessageListener once registration has succeeded. closeConsumerResources uses
   * its port to unregister the notification and detach this consumer.
   */
  private 
  AQjmsEventListener  evtListener;
  /**
   * Dequeue statement taken from the session on each JDBC-path dequeue. It is destroyed on close,
   * on any failure, and after each dequeue unless the session caches statements.
   */
  private 
  OracleCallableStatement   deq_stmt;
  /**
   * Transformation name. When non-null, dequeue binds it and registers the payload out parameter
   * with the transformation's output type from getTransfxmDest.
   */
  private 
  String              transfxm;
  /**
   * Client id of the connection, read at construction. close uses it to deactivate the durable
   * subscriber.
   */
  private 
  String              client_id;
  /**
   * Defaults to true. When false, getMessageSelector and getNoLocal throw error 233 and close
   * skips subscriber deactivation.
   */
  private
  boolean             hasInfo = true;

  /**
   * Same as the full constructor with no selector, no transformation and no_local false; p_fact
   * still goes through the payload-type checks.
   */
  AQjmsConsumer(AQjmsSession jms_sess,
                Destination  cons_dest,
                int          dest_type, 
                int          deq_mode,
                String       cons_name,
                Object       p_fact) throws JMSException
  {
    this(jms_sess, cons_dest, dest_type, deq_mode, cons_name,
         p_fact, (AQjmsSelector)null, (String)null, false);
  }

  /**
   * Same as the full constructor with no_local false.
   */
  AQjmsConsumer(AQjmsSession jms_sess,
                Destination  cons_dest,
                int          dest_type, 
                int          deq_mode,
                String       cons_name,
                Object       p_fact,
                AQjmsSelector selector,
                String        transfxm) throws JMSException
  {
    this(jms_sess, cons_dest, dest_type, deq_mode, cons_name,
                p_fact, selector, transfxm, false);
   }

  /**
   * Validates and stores the consumer's settings. Each check throws through AQjmsError before
   * anything is registered with the session or the database, so a rejected consumer leaves nothing
   * to release.
   */
  AQjmsConsumer(AQjmsSession jms_sess,
                Destination  cons_dest,
                int          dest_type, 
                int          deq_mode,
                String       cons_name,
                Object       p_fact,
                AQjmsSelector selector,
                String        transfxm,
                boolean       no_local) throws JMSException
  {
    String                p_type = null;
    Map                   typemap = null;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer-constructor", "entry");
    // Must run before the cast and getCompleteName calls below, which would otherwise fail on a
    // null destination.
    if (cons_dest == null)
    {
      AQjmsError.throwEx(200);
    }

    this.jms_sess = jms_sess;
    this.cons_dest = (AQjmsDestination)cons_dest;
    this.dest_type = dest_type;
    this.listener  = null;
    deq_stmt = null;

    if (cons_dest instanceof AQjmsDestination)
    {
      // A temporary destination can only be consumed on the JMS connection that owns it; any other
      // connection gets error 231.
      if (((AQjmsDestination)cons_dest).isTemp())
      {
        if (jms_sess.getJmsConnection() != AQjmsConnection.getJmsConnection((AQjmsDestination)cons_dest)) 
          AQjmsError.throwEx(231);
      }
    }

    // Only dequeue modes 1 to 5 are accepted; for example, 0 or 6 throws error 124 and the field
    // keeps its default.
    if (deq_mode != 1 && 
        deq_mode != 2 && 
        deq_mode != 3 &&
        deq_mode != 4 &&
        deq_mode != 5)
    {
      AQjmsError.throwEx(124);
    }
    else
    {
      this.deq_mode = deq_mode;
    }

    // This default applies only after the first receive, because receiveFromAQ, receiveNoData and
    // receiveSignature use navigation mode 1 while first_receive is set.
    navig_mode = 3;

    visibility = 2;

    // A topic consumer needs a name: dequeue passes it as the subscriber and register builds the
    // subscription name "queue:name" from it.
    if (dest_type == AQjmsConstants.TOPIC && cons_name == null)
    {
      // cons_name cannot be null for topics
      AQjmsError.throwEx(116);
    }
    this.cons_name = cons_name;

    AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", "dest_type: "+dest_type);
    AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", "cons_dest: "+this.cons_dest.getCompleteName());
    if (this.cons_name != null)
      AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", "consumer_name: "+this.cons_name);

    // Check p_fact against the payload type of the destination

    p_type = this.cons_dest.getAdtType();
    AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", "p_type: "+p_type);

    // The six JMS system payload types carry their own factories in dequeue, so a caller-supplied
    // factory is rejected with error 136 and both factory fields are cleared.
    if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
        p_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
        p_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
        p_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
        p_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
        p_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
    {
      if (p_fact != null)
        AQjmsError.throwEx(136);
      this.cd_factory = null;
      this.od_factory = null;
    }
    else if (p_type.equalsIgnoreCase("SYS.ANYDATA"))
    {
      if (p_fact != null)
        AQjmsError.throwEx(223);

      // Maps the embedded JMS payload types to their _C classes in the session's type map, so an
      // ANYDATA payload can be read back as one of these classes. A failing Class.forName is only
      // traced and construction continues.
      typemap = jms_sess.getTypeMap();
      try
      {
        typemap.put("SYS.AQ$_JMS_TEXT_MESSAGE", Class.forName("oracle.jms.AQjmsTextMessage_C"));
        typemap.put("SYS.AQ$_JMS_BYTES_MESSAGE", Class.forName("oracle.jms.AQjmsBytesMessage_C"));
        typemap.put("SYS.AQ$_JMS_STREAM_MESSAGE", Class.forName("oracle.jms.AQjmsStreamMessage_C"));
        typemap.put("SYS.AQ$_JMS_MAP_MESSAGE", Class.forName("oracle.jms.AQjmsMapMessage_C"));
        typemap.put("SYS.AQ$_JMS_OBJECT_MESSAGE", Class.forName("oracle.jms.AQjmsObjectMessage_C"));
      }
      catch(Exception ex)
      {
        AQjmsOracleDebug.traceEx(5, "AQjmsConsumer-constructor-typemap-ex", ex);
      }
    }
    else 
    {
      // Any other payload type is a custom ADT and needs a factory: none gives error 137, and one
      // that is neither kind gives error 222.
      if (p_fact == null)
           AQjmsError.throwEx(137);
      this.cd_factory = null;
      this.od_factory = null;

      // CustomDatumFactory is tested first, so an object implementing both interfaces is stored
      // only as cd_factory.
      if (p_fact instanceof CustomDatumFactory)
        this.cd_factory = (CustomDatumFactory)p_fact;
      else
      {
        if (p_fact instanceof ORADataFactory)
          this.od_factory = (ORADataFactory) p_fact;
        else
          AQjmsError.throwEx(222);
      }
    }
    this.selector = selector;

    if (selector != null) 
    {
      AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", "selector: " + selector.getSelectorString());
    }
    this.nolocal = no_local;
    this.first_receive = true;
    this.close_in_progress = false;
    this.transfxm = null;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer-constructor", "exit");

    // Read once here, so close deactivates the subscriber under the client id the connection had
    // when this consumer was created.
    this.client_id = jms_sess.jms_conn.getClientID();
  }

  //Constructor with one more boolean parameter for setting hasInfo
  AQjmsConsumer(AQjmsSession jms_sess,
                Destination  cons_dest,
                int          dest_type, 
                int          deq_mode,
                String       cons_name,
                Object       p_fact,
                AQjmsSelector selector,
                String        transfxm,
                boolean       no_local,
                boolean       hasInfo) throws JMSException
  {
    this(jms_sess, cons_dest, dest_type, deq_mode, cons_name,
                p_fact, selector, transfxm, no_local);
    // Set after the delegated constructor has finished. It only affects getMessageSelector,
    // getNoLocal and subscriber deactivation in closeConsumerResources.
    this.hasInfo = hasInfo;
  }

  /**
   * A timeout of 0 means wait without limit, as in receive(long). The mode chosen from lockflag is
   * stored in deq_mode, so later receive calls on this consumer use it too until it is changed
   * again.
   */
  public Message browse (long          timeout,
                  boolean       lockflag) throws JMSException
  {

    if (timeout == 0)
      timeout = AQjmsConstants.WAIT_FOREVER;

    if (lockflag)
      this.deq_mode = 2;
    else
      this.deq_mode = 1;

    return (receiveFromAQ(timeout));
  }
 
  /**
   * Same as browse but with AQjmsConstants.WAIT_NONE as the wait, so dequeue makes a single
   * attempt.
   */
  public Message browseNoWait(boolean  lockflag) throws JMSException
  {
    if (lockflag)
      this.deq_mode = 2;
    else
      this.deq_mode = 1;

    return (receiveFromAQ(AQjmsConstants.WAIT_NONE));
  }

  /**
   * Throws an IllegalStateException with code 115 once close has started or completed.
   */
  void checkConsumerClosed() throws JMSException
  {
    if (isConsumerClosed())
      AQjmsError.throwIllegalStateEx(115, null);
  }

  // Closes the consumer
  public void close() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.close", "entry");

    if (!isConsumerClosed())
    {
      close_in_progress = true;  // don't wait on consumer which is closed

      closeConsumerResources(jms_sess.getJmsConnection());
    }

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.close", "exit");
  }

  /**
   * Idempotent: the jms_sess check returns early on a repeat call. Order matters: the statement is
   * destroyed and the consumer removed from the session, the notification is unregistered and the
   * subscriber deactivated, and only then are the fields nulled, because unregister still reads
   * jms_sess and cons_dest.
   */
  synchronized void closeConsumerResources(AQjmsConnection this_conn)
  {

    // The resources may already have been released
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.closeConsumerResources", "entry");
    if (jms_sess == null)
    {
      AQjmsOracleDebug.trace(4, "AQjmsConsumer.close", "exit-1");
      return;
    }

    jms_sess.destroyStmt(deq_stmt);
    jms_sess.removeConsumer(this);

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.close", "deq_stmt closed");
    // deregister if listener is there
    try {
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.close", "deleting listener info");
      if (evtListener != null)
      {
        AQjmsOracleDebug.println("there was a listener");
        // evtListener is set only when a listener was set and registered for notification, so
        // this consumer is unregistered even if the listener was cleared since. Any failure in
        // this block is ignored so that close always completes.
        unregister(evtListener.getPort(), this_conn);
        evtListener.removeConsumer(this);
      }
    } catch (Exception ex) { }

    // Deactivate durable subscriber if any
    if (AQjmsConstants.isJ2eeCompliant() && hasInfo && 
        cons_name != null && !cons_name.equals("") && 
        client_id != null) 
    {
      boolean succ =
        AQjmsClientSubscriberMap.deactivateClientSubscriber(client_id, 
                                                            cons_name);
      if (succ)
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.close", 
             "deactivate subscriber " + cons_name + " success.");
      else
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.close", 
             "deactivate subscriber, "+cons_name+" not found.");
    }

    // Nulling jms_sess makes isConsumerClosed true for good, independent of close_in_progress.
    this.evtListener = null;
    this.listener = null;
    this.selector = null;
    this.cons_dest = null;
    this.cd_factory = null;
    this.od_factory = null;
    this.jms_sess = null;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.close", "exit-2");

    return;
  }

  /**
   * Close path used when the session itself closes. It skips the isConsumerClosed check, because
   * closeConsumerResources already ignores a second call, and it uses the connection passed in for
   * unregistering.
   */
  void closeFromSession(AQjmsConnection this_conn)
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.closeFromSession", "entry");
    close_in_progress = true;  // don't wait on consumer which is closed
    closeConsumerResources(this_conn);

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.closeFromSession", "exit");

    return;
  }

  /**
   * Core dequeue shared by every receive path. consumer_name is null for queues and the subscriber
   * name for topics. in_listener suppresses the commit so listener paths can commit after
   * onMessage. It returns null on timeout, when the consumer or session closes during the wait, or
   * in mode 4, and it wraps other failures as error 120.
   */
  synchronized Message dequeue(AQjmsDestination dest_queue, long timeout,
                 String consumer_name, int navigation_mode,
                 int msg_dequeue_mode, AQjmsSignature signature,boolean in_listener) throws JMSException
  {
    Object                    payload_fact    = null;
    Connection                db_conn         = null;
    AQjmsConnection           jms_conn        = null;
    String                    q_name          = "";
    ResultSet                 deq_rset        = null;
    Integer                   navig           = null;
    Integer                   visib           = null;
    Integer                   dq_mode         = null;
    AQjmsGenMessage_C         gen_msg_c       = null;
    AQjmsTextMessage_C        text_msg_c      = null;
    AQjmsTextMessage          text_msg        = null;
    AQjmsBytesMessage_C       bytes_msg_c     = null;
    AQjmsBytesMessage         bytes_msg       = null;
    AQjmsMapMessage_C         map_msg_c       = null;
    AQjmsMapMessage           map_msg         = null;
    AQjmsObjectMessage_C      obj_msg_c       = null;
    AQjmsObjectMessage        obj_msg         = null;
    AQjmsStreamMessage_C      stream_msg_c    = null;
    AQjmsStreamMessage        stream_msg      = null;
    AQjmsMessage              ret_msg         = null;
    CustomDatum               cust_data       = null;
    ORAData                   ora_data        = null;
    AQjmsAdtMessage           adt_msg         = null;
    AQjmsPropertyList         prop_list       = null;
    AQjmsMessageHeaderExt     header_ext      = null;
    Hashtable                 props_ht        = null;
    Hashtable                 map             = null;
    byte[]                    msg_id          = null;

    byte[]                    sel_msg_id      = null;
    String                    sel_deq_cnd     = null;
    String                    sel_corr_id     = null;
    String                    s_name          = null;
    AQjmsAgent                sender          = null;
    Timestamp                 etime           = null;
    int                       msg_delay       = 0;
    int                       interval        = 0;
    long                      iterations      = 1;
    long                      last_interval   = 0;
    int                       idx             = 0;
    boolean                   retry           = false;
    long                      sec_timeout     = 0;
    long                      exp_time        = 0;
    int                       attempts        = 0;

    int                       mtype           = -1;
    boolean                   gen_pload       = false;
    long[]                    oci_handles     = null;
    boolean                   use_ociaq_lib   = false;
    long                      cntxt           = 0; 
    Object                    anyd_msg        = null;
    boolean                   anyd_jms        = false;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.dequeue", "entry");
    checkConsumerClosed();
    // Compute the iteration go for sql execution
    // If the timeout is -1, the dequeue is blocking
    // If the timeout is zero, the dequeue is non-blocking
    // If the timeout is greater than zero, the dequeue is limited wait

    // Type conversion: Convert the milliseconds into seconds
    if (timeout >= 0)
      sec_timeout = (timeout + 999)/1000;
    else
      sec_timeout = AQjmsConstants.WAIT_FOREVER;

    // Check the close every interval
    interval = jms_sess.getCloseCheckInterval();
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "sec_timeout: "+sec_timeout+"  "+"close_check_interval: "+interval);
    // Splits the wait into slices of the close-check interval. For example, with an interval of
    // 10, a 25-second timeout gives 2 full slices plus a remainder of 5, so 3 iterations with a
    // last slice of 5. A 20-second timeout gives 2 iterations with a last slice of 10. A 7-second
    // timeout is a single slice of 7.
    if ( sec_timeout > interval )
    {
      iterations = sec_timeout/interval;
      // if the timeout is a multiple of interval then need to do one iteration less!
      long temp_num = sec_timeout%interval;
      if(temp_num>0)
      {
	 last_interval = sec_timeout%interval;
	 iterations++;
      }
      else
      {
	 last_interval = interval;
      }
    }
    else
    {
      iterations = 1;
      last_interval = sec_timeout;
    }

    AQjmsOracleDebug.println("Timeout: "+sec_timeout+" Iterations: "+iterations+" Interval: "+interval+" Last_interval: "+last_interval);
     
    // Checked only after the timing is computed; a null destination or name throws error 200
    // before any database call.
    if ( (dest_queue == null ) || (dest_queue.getCompleteName() == null ) )
    {
      AQjmsError.throwEx(200);
    }

    String p_data_type = dest_queue.getAdtType();
    q_name  = dest_queue.getCompleteName();
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "q_name: "+q_name+"  p_data_type: "+p_data_type);

    jms_conn = jms_sess.getJmsConnection();

    // ANYDATA payloads are read only through the oci8 driver; any other driver gets error 225.
    if (p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
    {
      if (!jms_conn.getDriver().equalsIgnoreCase("oci8"))
      {
        AQjmsError.throwEx(225);
      }
    }
 
    try
    {
      // Failing to get the connection or its type map is reported as error 112.
      db_conn = jms_sess.getDBConnection();
      map = (Hashtable)((OracleConnection)db_conn).getTypeMap();
    }
    catch(Exception ex)
    {
      AQjmsError.throwEx(112);
    }

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "After getDbConnection");

    try
    {
      // Adds the agent class for SYS.AQ$_AGENT to the map the connection returns. A missing class
      // gives error 146.
      map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
    }
    catch(Exception ex)
    {
      AQjmsError.throwEx(146);
    }

    try
    {
      // Initialize the input payload data type based on the queue that we dequeue from
      if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE")) 
        {
          gen_pload = true;	
          payload_fact = AQjmsGenMessage_C.getFactory();
	  mtype = AQjmsConstants.JMS_TEXT_MESSAGE;
        }
      else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
      {
        payload_fact = AQjmsTextMessage_C.getFactory();
	mtype = AQjmsConstants.JMS_TEXT_MESSAGE;
      }
      else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
      {   
        payload_fact = AQjmsBytesMessage_C.getFactory();
	mtype = AQjmsConstants.JMS_BYTES_MESSAGE;
      }
      else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
      {   
        payload_fact = AQjmsStreamMessage_C.getFactory();
	mtype = AQjmsConstants.JMS_STREAM_MESSAGE;
      }
      else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
      {   
        payload_fact = AQjmsMapMessage_C.getFactory();
	mtype = AQjmsConstants.JMS_MAP_MESSAGE;
      }
      else if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
      {   
        payload_fact = AQjmsObjectMessage_C.getFactory();
	mtype = AQjmsConstants.JMS_OBJECT_MESSAGE;
      }
        else if (p_data_type.equalsIgnoreCase("SYS.ANYDATA"))
      {   
        payload_fact = null;
      }
      else
      {
        if (cd_factory == null && od_factory == null)
          AQjmsError.throwEx(129, p_data_type);
        else
          payload_fact = ((cd_factory != null) ? cd_factory: od_factory);
      }
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "Payload type"+mtype);

      // Selector values are copied into locals once, because the native call takes them as
      // separate arguments rather than through the statement.
      if (selector != null)
      {
        AQjmsOracleDebug.println("AQjmsConsumer selector: " + selector);

        if (selector.getSelectorType() == AQjmsConstants.SEL_MSGID)
        {
          sel_msg_id = selector.getSelectorMessageId();

          AQjmsOracleDebug.println("AQjmsConsumer selector-msgid: " +
                                   RepConversion.bArray2String(selector.getSelectorMessageId()));
        }
        else if (selector.getSelectorType() == AQjmsConstants.SEL_CORRID)
        {
          sel_corr_id = selector.getSelectorCorrelationId();

          AQjmsOracleDebug.println("AQjmsConsumer selector corr_id: " + sel_corr_id);
        }
        else if (selector.getSelectorType() == AQjmsConstants.SEL_DEQCND)
        {
          sel_deq_cnd = selector.getRule();

          AQjmsOracleDebug.println("AQjmsConsumer selector deq_cnd: " + sel_deq_cnd);
        }
      }
        
      // check if can use the AQ thick driver
      if (jms_sess.hasOciAQContext() && cd_factory == null &&
          od_factory == null && 
          (!p_data_type.equalsIgnoreCase("SYS.ANYDATA")) )
      {
        oci_handles = jms_sess.getOCIHandles();
        cntxt = jms_sess.oci_aq_cntxt;
        use_ociaq_lib = true;
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "use_ociaq_lib = true");
      }
      else  // Using the JDBC dequeue statement
      {
        use_ociaq_lib = false;
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "use_ociaq_lib = false");
        // Binds: 1 is the queue, 2 the consumer, 3 the message id, 4 the correlation id and, on
        // 8.2-compatible sessions, 26 the dequeue condition. Exactly one selector slot gets a
        // value and the others are set to null.
        deq_stmt = jms_sess.getDequeueStmt();

        deq_stmt.setString(1, q_name);
        deq_stmt.setString(2, consumer_name);

        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "consumer_name: "+consumer_name);
        
        if (selector != null)
        {
          AQjmsOracleDebug.println("AQjmsConsumer selector: " + selector);
        
          if (selector.getSelectorType() == AQjmsConstants.SEL_MSGID)
          {
            sel_msg_id = selector.getSelectorMessageId();
            deq_stmt.setBytes(3, sel_msg_id);
            deq_stmt.setString(4, null);
            if (jms_sess.is82compatible())
              deq_stmt.setString(26, null);
            
            AQjmsOracleDebug.println("AQjmsConsumer selector-msgid: " +
                                     RepConversion.bArray2String(selector.getSelectorMessageId()));
          }
          else if (selector.getSelectorType() == AQjmsConstants.SEL_CORRID)
          {
            deq_stmt.setNull(3, Types.BINARY);
            deq_stmt.setString(4, sel_corr_id);
            if (jms_sess.is82compatible())
              deq_stmt.setString(26, null);
      
            AQjmsOracleDebug.println("AQjmsConsumer selector-corrid: " + sel_corr_id);
          }
          else if (selector.getSelectorType() == AQjmsConstants.SEL_DEQCND)
          {
            deq_stmt.setNull(3, Types.BINARY);
            deq_stmt.setString(4, null);
            if (jms_sess.is82compatible())
              deq_stmt.setString(26, sel_deq_cnd);
      
            AQjmsOracleDebug.println("AQjmsConsumer selector-condition: " + sel_deq_cnd);
          }
          else 
          {
            deq_stmt.setNull(3, Types.BINARY);
            deq_stmt.setString(4, null);
            if (jms_sess.is82compatible())
              deq_stmt.setString(26, null);
          }
        }
        else
        {
          deq_stmt.setNull(3, Types.BINARY);
          deq_stmt.setString(4, null);
          if (jms_sess.is82compatible())
            deq_stmt.setString(26, null);
        }

        // Setting the Parameters
        dq_mode = new Integer(msg_dequeue_mode);
        // Parameters 5 to 7 carry the dequeue mode, navigation mode and visibility. Parameter 8,
        // the wait time, is bound separately on each attempt inside the wait loops.
        deq_stmt.setObject(5, dq_mode, Types.INTEGER);
        navig = new Integer(navigation_mode);
        deq_stmt.setObject(6, navig, Types.INTEGER);
        visib = new Integer(this.visibility);
        deq_stmt.setObject(7, visib, Types.INTEGER);

        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "dq_mode: "+dq_mode+ "navig: "+navig+ "visibility: "+visib);

        // Out parameters 9 to 22 hold the message header fields that are copied onto the returned
        // message after execution.
        deq_stmt.registerOutParameter(9, Types.DATE); // enqueue time associated with a message
        deq_stmt.registerOutParameter(10, Types.INTEGER); // state
        deq_stmt.registerOutParameter(11, Types.BINARY); // msgid
        deq_stmt.registerOutParameter(12, Types.VARCHAR); // corr_id
        deq_stmt.registerOutParameter(13, Types.INTEGER); // priority
        deq_stmt.registerOutParameter(14, Types.INTEGER); // delay
        deq_stmt.registerOutParameter(15, Types.INTEGER); // exp time
        deq_stmt.registerOutParameter(16, Types.INTEGER); // attempts
        deq_stmt.registerOutParameter(17, Types.VARCHAR); // exceptionq
        deq_stmt.registerOutParameter(18, Types.ARRAY, "SYS.AQ$_RECIPIENTS");
        deq_stmt.registerOutParameter(19, Types.VARCHAR); // sender
        deq_stmt.registerOutParameter(20, Types.VARCHAR); // sender address
        deq_stmt.registerOutParameter(21, Types.INTEGER); // sender protocol
        deq_stmt.registerOutParameter(22, Types.BINARY); // orig_msg_id

        // Register the position of the payload type to return the appropriate payload data
        Integer p_type = new Integer(1);
        deq_stmt.setObject(23, p_type, Types.INTEGER);
        deq_stmt.registerOutParameter(24, Types.BINARY);

        // The payload out parameter takes the transformation's output type when a transformation
        // is set, otherwise the queue's payload type. An XMLTYPE is registered with the numeric
        // type 2007 instead of Types.STRUCT.
        if (transfxm != null)
        { 
          String dtype = getTransfxmDest(dest_queue, transfxm);
          if (dtype.equalsIgnoreCase("SYS.XMLTYPE"))
            deq_stmt.registerOutParameter(25, 2007, dtype); // adtpayload
          else
            deq_stmt.registerOutParameter(25, Types.STRUCT, dtype); // adtpayload
        }
        else if (p_data_type.equalsIgnoreCase("SYS.XMLTYPE"))
          deq_stmt.registerOutParameter(25, 2007, p_data_type); // adtpayload
        else
          deq_stmt.registerOutParameter(25, Types.STRUCT, p_data_type); // adtpayload

        // 8.2-compatible sessions also bind the signature in (27), register the signature out (28)
        // and bind the transformation name (29).
        if (jms_sess.is82compatible())
        {
          if (signature != null)
            deq_stmt.setORAData(27, signature);
          else
            deq_stmt.setNull(27, Types.STRUCT, "SYS.AQ$_SIG_PROP");
          deq_stmt.registerOutParameter(28, Types.STRUCT, "SYS.AQ$_SIG_PROP");
          deq_stmt.setString(29, transfxm);
        }
      }
      
      // Blocking wait: each attempt waits one interval. A timeout error restarts the attempt after
      // Thread.yield, any other SQL error propagates to the outer handler, and a successful
      // attempt leaves the loop.
      if (sec_timeout == AQjmsConstants.WAIT_FOREVER)
      {
	  while (true)
          {
	     retry = false;
	     try 
             {
		 long wt_time = interval;
	         AQjmsOracleDebug.println("AQjmsConsumer.dequeue: wt_time: "+wt_time);
                 
		 if (use_ociaq_lib)
                 {
                   AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "Calling Native Deq-1");
                   // Only the native path upper-cases the consumer name; the JDBC path binds it as
                   // given.
                   if (consumer_name != null)
                     consumer_name = consumer_name.toUpperCase();

                   ret_msg = syncedOCIDeq(q_name, consumer_name, mtype, gen_pload,
                                      navigation_mode, msg_dequeue_mode,
                                      sel_corr_id,
                                      sel_deq_cnd, sel_msg_id,
                                      this.visibility, wt_time, this.xml_receive,
                                      oci_handles, cntxt, transfxm, jms_sess);
		 } 
                 else
                 {
                   deq_stmt.setLong(8, wt_time);
                   deq_rset = deq_stmt.executeQuery();
		 }
             } 
             catch(SQLException sql_ex) 
             {
		 AQjmsOracleDebug.println("SQL excpetion-1:" + sql_ex.getErrorCode());
		 // These two codes are the timeout codes named in the outer handler. Here they mean only
		 // that this slice passed with no message, so the attempt is retried.
		 if (sql_ex.getErrorCode() == 25228 || sql_ex.getErrorCode() == 25263)
                 {
		     retry = true;
		     try 
                     {
			 if (deq_rset != null)
			     deq_rset.close();
		     }
                     catch(Exception ex)
                     {
		     }
		 }
                 else
                 {
                   AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.dequeue-sqlex", sql_ex);
		   throw sql_ex;
                 }
	     }
	     AQjmsOracleDebug.println("Checking if session is closed: retry: "+retry);
	     // Checked after every attempt, so a close from another thread ends a blocking wait within
	     // one interval. The statement is destroyed and null returned.
	     if (jms_sess.isSessionClosed() || close_in_progress)
             {
		 AQjmsOracleDebug.println("Session closed: return");
                 if (this.deq_stmt != null)
                   jms_sess.destroyStmt(this.deq_stmt);
		 return null;
	     }
	     if (retry)
                 Thread.yield();    // relinquish the cpu for other threads
	     else
                 break;
	 }
      }
       else
       {
	   // Bounded wait: each iteration waits one interval and the last waits last_interval. With 25
	   // seconds and an interval of 10, the waits are 10, 10 and 5.
	   for (idx=0; idx<iterations; idx++)
           {
	       retry = false;
	       try 
               {
		   long wt_time;
	           
                   if (idx == iterations - 1)
                       wt_time = last_interval;
		   else
                       wt_time = interval;
		   AQjmsOracleDebug.println("AQjmsConsumer.dequeue: wt_time: "+wt_time);
		   if (use_ociaq_lib)
                   {
                     AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "Calling Native Deq-2");
                     AQjmsOracleDebug.println("Context: " + cntxt);

                     if (consumer_name != null)
                       consumer_name = consumer_name.toUpperCase();

                     AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "msg_dequeue_mode: "+msg_dequeue_mode);
                     AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "consumer_name: "+ consumer_name);
                     ret_msg = syncedOCIDeq(q_name, consumer_name, mtype, gen_pload,
                                       navigation_mode, msg_dequeue_mode,
                                       sel_corr_id,
                                       sel_deq_cnd, sel_msg_id,
                                       this.visibility, wt_time, this.xml_receive,
                                       oci_handles, cntxt, transfxm, jms_sess);
		   }
                   else
                   {
		     deq_stmt.setLong(8, wt_time);
		     deq_rset = deq_stmt.executeQuery();
		   }
	       } 
               catch(SQLException sql_ex) 
               {
		   AQjmsOracleDebug.println("SQL excpetion-2:" + sql_ex.getErrorCode());
		   // A timeout is retried only before the last slice. On the last slice it is rethrown,
		   // and the outer handler turns it into a null result, or into error 120 in mode 4.
		   if (idx < iterations - 1 && (sql_ex.getErrorCode() == 25228 ||
						sql_ex.getErrorCode() == 25263))
                   {
		       retry = true;
		       try 
                       {
			   if (deq_rset != null)
			       deq_rset.close();
		       }
                       catch(Exception ex)
                       {
		       }
		   }
                   else
                   {
		     throw  sql_ex;
                   }
	       }
	       AQjmsOracleDebug.println("Checking if session is closed: retry: "+retry);
	       if (jms_sess.isSessionClosed() || close_in_progress)
               {
		   AQjmsOracleDebug.println("Session closed: return");
		   if (this.deq_stmt != null)
                     jms_sess.destroyStmt(this.deq_stmt);
		   return null;
	       }
	       if (retry)
               {
		   Thread.yield();    // relinquish the cpu for other threads
	       }
               else
               {
		   break;         // no need to retry
	       }
	   }
       }
       
       // Mode 4 returns no message, so the out parameters are not read. The statement is still
       // released unless caching is on.
       if (  msg_dequeue_mode == 4)
       {
         // no data is returned in this mode
          AQjmsOracleDebug.trace(4,"AQjmsConsumer.dequeue", "exit-1");
          if (!jms_sess.isDeqStmtCachingEnabled())
            if (this.deq_stmt != null) jms_sess.destroyStmt(this.deq_stmt);
          return null;
       }

       // On the JDBC path ret_msg is always null at this point, and each payload branch below
       // replaces this empty message. On the native path it becomes the returned message when
       // syncedOCIDeq returned null without throwing.
       if (ret_msg == null)
       {
         // Not very elegant, but we use an empty bytes message 
         AQjmsOracleDebug.trace(1, "AQjmsConsumer.dequeue", "faking empty bytes message");
         ret_msg = (AQjmsMessage) jms_sess.createBytesMessage();  
       }

       // A native-path message already has its header fields set, so only the attempt count is
       // taken for the redelivered flag below.
       if (use_ociaq_lib)
         attempts = ret_msg.getAttempts();
       else
       {
         // The generic payload carries its own message type, which picks the JMS class. An unknown
         // type throws error 108, which the outer handler reports as error 120.
         if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
         {
           gen_msg_c = (AQjmsGenMessage_C) deq_stmt.getORAData(25, (ORADataFactory) payload_fact);
           int msg_type = gen_msg_c.getMessageType();
           switch(msg_type)
           {
             case AQjmsConstants.JMS_TEXT_MESSAGE:
               ret_msg = new AQjmsTextMessage(jms_sess, gen_msg_c);
               break;
             case AQjmsConstants.JMS_BYTES_MESSAGE:
               ret_msg = new AQjmsBytesMessage(jms_sess, gen_msg_c);
               break;
             case AQjmsConstants.JMS_STREAM_MESSAGE:
               ret_msg = new AQjmsStreamMessage(jms_sess, gen_msg_c);
               break;
             case AQjmsConstants.JMS_MAP_MESSAGE:
               ret_msg = new AQjmsMapMessage(jms_sess, gen_msg_c);
               break;
             case AQjmsConstants.JMS_OBJECT_MESSAGE:
               ret_msg = new AQjmsObjectMessage(jms_sess, gen_msg_c);
               break;
             default:
               AQjmsError.throwEx(108, "The message_type within aq$_jms_message ADT "+msg_type+" is not valid JMS message type");
               break;
           }
           AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "general payload messaeg retrieved"); 
         }
         else
         if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
         {
           text_msg_c = (AQjmsTextMessage_C) deq_stmt.getORAData(25, (ORADataFactory) payload_fact);
           text_msg = new AQjmsTextMessage(this.jms_sess, text_msg_c, (OracleConnection) db_conn);
           ret_msg = text_msg;
           AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "text_message retrieved");
         }
         else
         if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
         {
           bytes_msg_c = (AQjmsBytesMessage_C) deq_stmt.getORAData(25, (ORADataFactory) payload_fact);
           bytes_msg = new AQjmsBytesMessage(this.jms_sess, bytes_msg_c);
           ret_msg = bytes_msg;
           AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "bytes_message retrieved");
         }
         else
         if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
         {
           map_msg_c = (AQjmsMapMessage_C) deq_stmt.getORAData(25, (ORADataFactory) payload_fact);
           map_msg = new AQjmsMapMessage(this.jms_sess, map_msg_c);
           ret_msg = map_msg;
           AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "map_message retrieved");
         }
         else
         if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
         {
           obj_msg_c = (AQjmsObjectMessage_C) deq_stmt.getORAData(25, (ORADataFactory) payload_fact);
           obj_msg = new AQjmsObjectMessage(this.jms_sess, obj_msg_c, this.xml_receive);
           ret_msg = obj_msg;
           AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "object_message retrieved");
         }
         else
         if (p_data_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
         {
           stream_msg_c = (AQjmsStreamMessage_C) deq_stmt.getORAData(25, (ORADataFactory) payload_fact);
           stream_msg = new AQjmsStreamMessage(this.jms_sess, stream_msg_c);
           ret_msg = stream_msg;
           AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "stream_message retrieved");
         }
         else
         if (p_data_type.equalsIgnoreCase( "SYS.ANYDATA"))
         {
           AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "before receiving anydata message");
           // The embedded object's class follows from the type map filled in the constructor. JMS
           // payload classes become JMS messages with anyd_jms set, so their properties are read.
           // Other ORAData becomes an AQjmsAdtMessage, and anything else, including null, throws
           // error 224.
           anyd_msg = deq_stmt.getAnyDataEmbeddedObject(25);
           
           if (anyd_msg instanceof ORAData)
           {
             if (anyd_msg instanceof AQjmsTextMessage_C)
             {
               text_msg_c = (AQjmsTextMessage_C) anyd_msg;
               AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
                                      "text_message retrieved from anydata");
               text_msg = new AQjmsTextMessage(this.jms_sess, text_msg_c,
                                               (OracleConnection) db_conn);
               ret_msg = text_msg;
               anyd_jms = true;
             }
             else if (anyd_msg instanceof AQjmsBytesMessage_C)
             {
               bytes_msg_c = (AQjmsBytesMessage_C) anyd_msg;
               AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
                                      "bytes_message retrieved from anydata");
               bytes_msg = new AQjmsBytesMessage(this.jms_sess, bytes_msg_c);
               ret_msg = bytes_msg;
               anyd_jms = true;
             }
             else if (anyd_msg instanceof AQjmsMapMessage_C)
             {
               map_msg_c = (AQjmsMapMessage_C) anyd_msg;
               AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
                                      "map_message retrieved from anydata");
               map_msg = new AQjmsMapMessage(this.jms_sess, map_msg_c);
               ret_msg = map_msg;
               anyd_jms = true;
             }
             else if (anyd_msg instanceof AQjmsObjectMessage_C)
             {
               obj_msg_c = (AQjmsObjectMessage_C) anyd_msg;
               AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
                                      "object_message retrieved from anydata");
               obj_msg = new AQjmsObjectMessage(this.jms_sess, obj_msg_c, 
                                                this.xml_receive);
               ret_msg = obj_msg;
               anyd_jms = true;
             }
             else if (anyd_msg instanceof AQjmsStreamMessage_C)
             {
               stream_msg_c = (AQjmsStreamMessage_C) anyd_msg;
               AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
                                      "stream_message retrieved from anydata");
               stream_msg = new AQjmsStreamMessage(this.jms_sess, 
                                                   stream_msg_c);
               ret_msg = stream_msg;
               anyd_jms = true;
             }
             else // custom payload
             {
               adt_msg = new AQjmsAdtMessage((ORAData) anyd_msg);
               ret_msg = adt_msg;
               anyd_jms = false;
             }
           } 
           else 
           {
             AQjmsOracleDebug.trace(3, "AQjmsConsumer.dequeue", 
                                    "anydata-invalid obj");
             if (anyd_msg != null)
               AQjmsOracleDebug.trace(3, "AQjmsConsumer.dequeue", 
                                      "anydata-invalid obj class:"+
                                      anyd_msg.getClass().getName());
             AQjmsError.throwEx(224);
           }

           AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "AnyData AdtMessage retrieved");
         }
         else
         {
           // Depending on the payload type, get the CustomDatum or ORAData
           if (payload_fact instanceof CustomDatumFactory)
           {
             cust_data = (CustomDatum) deq_stmt.getCustomDatum(25, (CustomDatumFactory) payload_fact);
             adt_msg = new AQjmsAdtMessage(cust_data);
           }
           else
           {
             ora_data = (ORAData) deq_stmt.getORAData(25, (ORADataFactory) payload_fact);
             adt_msg = new AQjmsAdtMessage(ora_data);
           }
           ret_msg = adt_msg;
           AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "adt_message retrieved");
         }

         // Get the enqueue time from the callable statement
         // Converting java.sql.Timestamp to java.util.Date miliseconds
         etime = deq_stmt.getTimestamp(9);
         ret_msg.setJMSTimestamp(etime.getTime());
         AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "enq_time: "+etime);

         // Get the msg state from the callable statement
         ret_msg.setMessageState(deq_stmt.getInt(10));
         // Extract the msg_id and corr_id from the dequeue data object

         msg_id  = deq_stmt.getBytes(11);

         ret_msg.setJMSMessageID(msg_id);

         // Set the Correlation ID
         ret_msg.setJMSCorrelationID(deq_stmt.getString(12));

         // Get the priority of the message and set it on the message object
         ret_msg.setJMSPriority(deq_stmt.getInt(13));

         AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "msg_id: "+RepConversion.bArray2String(msg_id)+
                                " corrid: "+ deq_stmt.getString(12)+
                                " priority: "+deq_stmt.getInt(13));

         // Get the delay of the message from the callable statement
         msg_delay = deq_stmt.getInt(14);
         ret_msg.setDelay(msg_delay);
         AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "msg_delay(secs): "+msg_delay);

         // Get the expiration time of the message from the callable statement
         exp_time = deq_stmt.getLong(15);
         ret_msg.setJMSExpiration(exp_time);
         AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "exptime(secs): "+exp_time);

         // Setting the attempts in the message
         attempts = deq_stmt.getInt(16);
         ret_msg.setAttempts(attempts);
         AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "attempts: "+attempts);

         // Getting the exception queue name from the callable statement
         ret_msg.setExceptionQueue(deq_stmt.getString(17));
         AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "excp_q: "+deq_stmt.getString(17));

         // Get the sender ID from the callable statement and store it in message object
         s_name = deq_stmt.getString(19);
         if (s_name != null && !s_name.equals(""))
         {
           sender = new AQjmsAgent();
           sender.setName(s_name);
           sender.setAddress(deq_stmt.getString(20));
           sender.setProtocol(deq_stmt.getInt(21));
           ret_msg.setSenderID(sender);
           AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "Sender"+sender);
         }

         // Get the original message id
         ret_msg.setOriginalMessageId(deq_stmt.getBytes(22));

         // The signature out parameter exists only when the session is 8.2-compatible.
         if (jms_sess.is82compatible())
           ret_msg.setSignature((AQjmsSignature) deq_stmt.getORAData(28, AQjmsSignature.getFactory()));
      } // not using ociaq library

      // In J2EE-compliant mode, messages with a JMS body get their queue priority mapped through
      // toJMSPriority. This applies to both the native and the JDBC path.
      if (ret_msg.isJMSBody() && AQjmsConstants.isJ2eeCompliant()) 
      { 
          ret_msg.setJMSPriority(AQjmsMessage.toJMSPriority(ret_msg.getJMSPriority()));
      } 
      
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "after receive- anyd_jms "+anyd_jms);
      // The && binds tighter than ||: properties are read for JMS-typed queues with no ANYDATA
      // object, or for ANYDATA carrying a JMS payload. ADT messages leave props_ht null, which
      // also skips the two property checks below.
      if (cd_factory == null && od_factory == null && anyd_msg == null || anyd_jms)
      {
        // setting the properties
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "after receive-0 "+ret_msg);
        header_ext = ret_msg.getMessageHeaderExt();

        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "after receive-1");
        prop_list = header_ext.getProperties();

        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "after receive-2");
        if (prop_list == null)
        {
          props_ht = new Hashtable();
        }
        else
          props_ht = AQjmsMessage.convertPropertyListToHashtable(prop_list);
        ret_msg.setPropertiesHashtable(props_ht);
      }

      //Header only message check
      if ((props_ht != null) && (props_ht.get("JMS_OracleHeaderOnly") != null))
      {
	  AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", " Header only, Copying to generic msg");
	  AQjmsMessage hdronly_msg = new AQjmsMessage(ret_msg);
	  ret_msg = hdronly_msg;
	  ret_msg.setHeaderOnly();
      }
      //Delivery mode 
      if ((props_ht != null) && (props_ht.get("JMS_OracleDeliveryMode") != null))
      {
	  ret_msg.setJMSDeliveryMode
	      (Integer.parseInt(ret_msg.getStringProperty("JMS_OracleDeliveryMode")));
      }
      // Expiration in seconds becomes an absolute millisecond time. For example, 60 with a
      // timestamp T gives T + 60000. Zero or less is stored as 0.
      if (ret_msg.getJMSExpiration() <= 0)
        ret_msg.setJMSExpiration(0);
      else
        ret_msg.setJMSExpiration(ret_msg.getJMSExpiration()*1000 +
               ret_msg.getJMSTimestamp());

      // Setting the receive time of the message 
      Date recv_time = new Date();
      ret_msg.setReceiveTime(recv_time.getTime());

      // A message counts as redelivered once it has at least one recorded dequeue attempt.
      if (attempts > 0)
         ret_msg.setJMSRedelivered(true);
      else
         ret_msg.setJMSRedelivered(false);

      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "recv_time: "+ recv_time);
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "enq_time: "+ ret_msg.getJMSTimestamp() +
                             "  "+ new java.sql.Date(ret_msg.getJMSTimestamp()));

      // Set the read-only property of the message to be true
      ret_msg.setPropReadOnly(true);

      // Set the access mode for generic messages
      ret_msg.setAccessMode(AQjmsConstants.READONLY);

      // setting the destination on the newly created JMS message
      ret_msg.setJMSDestination(dest_queue);

      // Commit if its not an transactional session
      if (!in_listener)  // do not commit otherwise
        doCommit(jms_sess);

      //Close the statement
      if (!jms_sess.isDeqStmtCachingEnabled())
        if (this.deq_stmt != null) jms_sess.destroyStmt(this.deq_stmt);
    }
    catch(SQLException sql_ex2)
    {
      // Every SQL failure destroys the statement, whether or not caching is on. Only the two
      // timeout codes yield a null result outside mode 4.
      jms_sess.destroyStmt(this.deq_stmt);
      // Check if it was a timeout condition
      if ((sql_ex2.getErrorCode() == 25228) ||
          (sql_ex2.getErrorCode() == 25263))
      {
        // a timeout returns no message, except in NO_DATA mode
        if (msg_dequeue_mode == 4)
          AQjmsError.throwEx(120, sql_ex2);
        else
          ret_msg = null;
      }
      else
        AQjmsError.throwEx(120, sql_ex2);
    }
    catch(Exception ex3)
    {
      // Reset the prepared statement incase of exceptions
      jms_sess.destroyStmt(this.deq_stmt);
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.dequeue-ex3", ex3);
      AQjmsError.throwEx(120, ex3);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.dequeue", "exit-2");
    return ret_msg;
  }

  /**
   * Commits the database connection only when the session is not in a transaction and does not use
   * CLIENT_ACKNOWLEDGE. In those cases the commit is left to the transaction or to the acknowledge
   * call, and a failure becomes error 120.
   */
  private void doCommit(AQjmsSession jms_sess) throws JMSException
  {
    try
    {
      if (!jms_sess.isInTransaction(false) && 
          jms_sess.getAckMode() != Session.CLIENT_ACKNOWLEDGE)
      {
        (jms_sess.getDBConnection()).commit();
      }
    }
    catch (Exception ex)
    {
      AQjmsError.throwEx(120, ex);
    }
  }

  /**
   * Only traces; nothing is released here, so a consumer keeps its statement and registrations
   * until close or closeFromSession runs.
   */
  public void finalize()
  {
    AQjmsOracleDebug.println("AQjmsConsumer.finalize");
  }

  public synchronized MessageListener getMessageListener() throws JMSException
  {
    checkConsumerClosed();
    return this.listener;
  }

  /**
   * Returns the selector's original string, or null when there is none. It throws error 233 for
   * consumers created without info.
   */
  public synchronized String getMessageSelector() throws JMSException
  {
    checkConsumerClosed();
    if (hasInfo == false)
       AQjmsError.throwEx(233);

    if (selector != null)
      return selector.getSelectorString();
    else
      return null;
  }

  public synchronized int getNavigationMode() throws JMSException
  {
    checkConsumerClosed();
    return this.navig_mode;
  }

  synchronized public boolean getNoLocal() throws JMSException
  {
    checkConsumerClosed();
    if (hasInfo == false)
       AQjmsError.throwEx(233);

    return this.nolocal;
  }

  /**
   * Only a queue consumer can return a queue; a topic consumer gets error 107. The return after
   * throwEx keeps the compiler satisfied.
   */
  public synchronized Queue getQueue() throws JMSException
  {
    checkConsumerClosed();
    if (dest_type == AQjmsConstants.QUEUE)
      return (Queue)this.cons_dest;
    else
    {
      AQjmsError.throwEx(107, "TopicSubscriber");
      return null;
    }
  }

  /**
   * The reference names only the class and AQjmsSubscriberFactory, with no address, so it carries
   * none of this consumer's state.
   */
  public Reference getReference ()
  {
    Reference r = new Reference("oracle.jms.AQjmsConsumer",
                      "oracle.jms.AQjmsSubscriberFactory", (String) null);
    return r;
  } 

  public synchronized Topic getTopic() throws JMSException
  {
    checkConsumerClosed();
    if (dest_type == AQjmsConstants.TOPIC)
      return (Topic)cons_dest;
    else
    {
      AQjmsError.throwEx (107, "QueueReceiver");
      return null;
    }
  }
  
  /**
   * Does not check for close, so it also works on a closed consumer.
   */
  public synchronized String getTransformation()
  {
    return this.transfxm;
  }

  /**
   * Resolves a transformation name, with an optional schema prefix, to its output type, and caches
   * it per destination. An unqualified name takes the connection user as schema. A SQL failure
   * is thrown as an AQjmsException once the statement is closed.
   */
  String getTransfxmDest (AQjmsDestination dest_queue, String transfxm)
         throws JMSException
  {
    int dot_pos = -1;
    OracleCallableStatement pstmt = null;
    ResultSet pstmt_rset = null;
    String src_type = null;
    String dest_type = null;
    String transfxm_schema = null;
    String transfxm_name = null;
    Hashtable trans_list = dest_queue.getTransTable();
    Connection db_conn = null;
    SQLException lookup_ex = null;

    // The search starts at index 1, so a leading dot is not treated as a separator. "HR.T1" gives
    // schema HR and name T1, "A.B.C" gives schema A and name "B.C", and ".T" counts as unqualified
    // and uses the connection user as schema.
    dot_pos = transfxm.indexOf(".", 1);
    AQjmsOracleDebug.trace(3, "AQjmsConsumer.getTransfxmDest", "enter:"+transfxm);
    try
    {
      db_conn = jms_sess.getDBConnection();
    }
    catch(Exception ex)
    {
      AQjmsError.throwEx(112);
    }
    try
    {
      if (dot_pos == -1)
      {
        transfxm_schema = ((OracleConnection)db_conn).getUserName();
        transfxm_name = transfxm;
      }
      else
      {
        transfxm_schema = transfxm.substring(0, dot_pos);
        transfxm_name = transfxm.substring(dot_pos + 1);
      }
      AQjmsOracleDebug.trace(3, "AQjmsConsumer.getTransfxmDest", "schema"+ 
          transfxm_schema+" name: "+transfxm_name);
      // Cache key is "schema.name" in the destination's transformation table. A hit returns at
      // once, before any statement is prepared.
      dest_type = (String)
               trans_list.get(transfxm_schema + "." + transfxm_name);
      if (dest_type != null)
      {
        AQjmsOracleDebug.trace(3, "AQjmsConsumer.getTransfxmDest", "dest_type cached:"+dest_type);
        return dest_type;
      }
      // The PL/SQL call returns the source type in parameter 3 and the output type in parameter 4;
      // only the output type is used.
      pstmt = (OracleCallableStatement) db_conn.prepareCall( 
          "begin dbms_aqjms.aq$_get_trans_type(?, ?, ?, ?);end;");
      pstmt.setString(1, transfxm_schema);
      pstmt.setString(2, transfxm_name);
      pstmt.registerOutParameter(3, Types.VARCHAR);
      pstmt.registerOutParameter(4, Types.VARCHAR);
      pstmt_rset = pstmt.executeQuery();
      src_type = pstmt.getString(3);
      dest_type = pstmt.getString(4);
      AQjmsOracleDebug.trace(3, "AQjmsConsumer.getTransfxmDest", 
                             "dest_type:"+dest_type);
    }
    catch(SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.getTransfxmDest ex", ex);
      lookup_ex = ex;
    }
    // Runs after both success and SQL failure. A failure to close is ignored, so the lookup's own
    // exception is still the one thrown.
    try
    {
      pstmt.close();
    }
    catch(Exception ex)
    {
    }
    if (lookup_ex != null)
      throw new AQjmsException(lookup_ex);
    // A null output type is not cached, so the next dequeue queries the database again.
    if (dest_type != null)
      trans_list.put(transfxm_schema + "." + transfxm_name, dest_type);
    return dest_type;
  }

  /**
   * Covers both a close in progress and a completed one, so new calls are refused as soon as close
   * starts.
   */
  boolean isConsumerClosed()
  {
    if (close_in_progress || jms_sess == null)
      return true;
    else
      return false;
  }

  /**
   * Handles a notification whose properties carry the queue and consumer names. It returns false
   * when they do not match this consumer: the queue must match ignoring case, and for topics the
   * consumer as well. On a match it runs a no-wait dequeue and hands any message to the privileged
   * listener if given, otherwise to this consumer's listener.
   */
  boolean notifyConsumer(Hashtable mProp, MessageListener privileged_listener) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.notifyConsumer", "entry");
    Message          m;
    String           queue;
    String           consumer;
    MessageListener lsnr_to_notify;
    String           myQueueName;

    if(privileged_listener!=null)
       lsnr_to_notify = privileged_listener;
    else
       lsnr_to_notify = this.listener;

    queue = (String)mProp.get("QueueName");
    consumer = (String)mProp.get("Consumer");

    myQueueName = cons_dest.getCompleteName();
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.notifyConsumer", 
	    " queue:"+queue + " queue length:" + queue.length() 
	    + " myqueue:" + myQueueName + " myQueueLength:" + myQueueName.length());
    if (dest_type == AQjmsConstants.TOPIC){
	AQjmsOracleDebug.trace(5, "AQjmsConsumer.notifyConsumer", " consumer:"+consumer+ 
	    "consumer length:" + consumer.length() + " cons_name: " + cons_name + 
	    " cons_name length:" + cons_name.length());
    }

    if (dest_type == AQjmsConstants.TOPIC)
    {
      if (!myQueueName.equalsIgnoreCase(queue) || !consumer.equalsIgnoreCase(cons_name))
      {
        AQjmsOracleDebug.println("false1");
        return false;
      }
    }
    else
    {
      if (!myQueueName.equalsIgnoreCase(queue))
      {
        AQjmsOracleDebug.println("false2");
        return false;
      }
    }
    // Uses the consumer name from the notification, which for topics has just been matched against
    // cons_name ignoring case. in_listener is true so that the commit happens only after
    // onMessage.
    m = dequeue(cons_dest, AQjmsConstants.WAIT_NONE, consumer, 1,
                  3, null, true);

    if (m != null)
    {
      AQjmsOracleDebug.println("there was a message");

      // stopListener runs in finally, so the session leaves listener state even if onMessage
      // throws. In that case the commit is skipped and the exception propagates.
      try
      {
        jms_sess.startListener();
        lsnr_to_notify.onMessage(m);
        doCommit(jms_sess);  // Commit to handle the return case
      }
      finally
      {
        jms_sess.stopListener();
      
      }
      AQjmsOracleDebug.trace(4, "AQjmsConsumer.notifyConsumer", "exit");  
      return true;
    }
    else
       return false;
  }

  /**
   * Native dequeue; the only caller is syncedOCIDeq, which serializes it on the physical
   * connection.
   */
  private native     
  AQjmsMessage ocideq(String qname, String consname, int mtype, boolean gen_pload, int nav_mode, 
                          int deq_mode, String corr_id, String deq_cond, 
                          byte[] deq_msg_id, int visib, long wait_time, boolean xml_recv,
                          long[] ocihandles, long context, String transformation, 
                          AQjmsSession session) throws Exception;

  /**
   * Polling form of notifyConsumer with no name matching. With no listener it returns false
   * without dequeuing. Otherwise it makes one no-wait attempt for cons_name and returns whether a
   * message was delivered.
   */
  boolean pollMessage(MessageListener privilegedListener) throws JMSException {
    Message   m;
    boolean   foundMessage = false;
    MessageListener lsnr_to_post = null;

    AQjmsOracleDebug.trace(3, "AQjmsConsumer.pollMessage",
                           "entry");
    AQjmsOracleDebug.trace(3, "AQjmsConsumer.pollMessage",
		    " cons_name:" + cons_name + "cons_length: " + cons_name);

    if(privilegedListener!=null)
    {
      lsnr_to_post = privilegedListener;
    }
    else    
      lsnr_to_post = listener;
  

    if(lsnr_to_post == null)
    {
      AQjmsOracleDebug.trace(4, "AQjmsConsumer.pollMessage", "exit");
      return foundMessage;
    }


    m = dequeue(cons_dest, AQjmsConstants.WAIT_NONE, cons_name, 
        1, 3, null, true);


    if (m != null)
    {
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.pollMessage",
	                     "before onMessage");
      try
      {
        jms_sess.startListener();
        lsnr_to_post.onMessage(m);
        doCommit(jms_sess);  // Commit to handle the return case
      }
      finally
      {
        jms_sess.stopListener();
      }
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.pollMessage", 
                             "after onMessage");
      foundMessage = true;
    }
    AQjmsOracleDebug.trace(3, "AQjmsConsumer.pollMessage",
                           "exit");
    return foundMessage;
  }

  /**
   * Removes the given messages one by one. Each table value must be a String id, which becomes the
   * selector "JMSMessageID = 'id'" for a no-wait receiveNoData. The first failure stops the loop,
   * and the selector and deq_mode are restored before that exception is rethrown.
   */
  synchronized void purgeSeen(Hashtable msgIds, int dest_pload_type)
        throws JMSException
  {
    AQjmsOracleDebug.trace(4,"AQjmsConsumer.purgeSeen", "entry");
    if (msgIds!=null)    
    {
      AQjmsSelector old_sel = this.selector;
      int old_deq = this.deq_mode;
      deq_mode = 3;
      JMSException ex = null;
      Enumeration me = msgIds.elements();

      while (me.hasMoreElements())
        try
        {
          String id = (String)me.nextElement();
          String sel = "JMSMessageID = '" + id + "'";
          selector = new AQjmsSelector(sel, 
                                       AQjmsConstants.QUEUE,
                                       dest_pload_type,
                                       jms_sess.is82compatible());
          // receiveNoData needs a started connection and clears first_receive, so later receives
          // use navig_mode.
          receiveNoData(AQjmsConstants.WAIT_NONE);
        }
        catch (JMSException ex1)
        {
          AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.purgeSeen", ex1);
          ex = ex1;
          break;
        }
      selector = old_sel;
      deq_mode = old_deq;
      if (ex!=null)
      {
        throw ex;
      }
    }
    AQjmsOracleDebug.trace(4,"AQjmsConsumer.purgeSeen", "exit");
  }

  /**
   * Blocks until a message arrives, the consumer closes, or the connection is not started, in
   * which case receiveFromAQ returns null at once.
   */
  public Message receive() throws JMSException
  {
    return (receiveFromAQ(AQjmsConstants.WAIT_FOREVER));
  }

  /**
   * Per JMS, a timeout of 0 means wait without limit and is turned into WAIT_FOREVER.
   */
  public Message receive(long timeout)  throws JMSException
  {
    if (timeout == 0)
      timeout = AQjmsConstants.WAIT_FOREVER;

    return (receiveFromAQ(timeout));
  }

  public Message receive(long timeout, AQjmsSignature signature)  throws JMSException
  {
    if (timeout == 0)
      timeout = AQjmsConstants.WAIT_FOREVER;

    return (receiveFromAQ(timeout, signature));
  }

  public Message receive(AQjmsSignature signature) throws JMSException
  {
    return (receiveFromAQ(AQjmsConstants.WAIT_FOREVER, signature));
  }

  public Message receiveFromAQ(long timeout) throws JMSException
  {
    return receiveFromAQ(timeout, null);
  }

  /**
   * Returns null at once if the connection is not started, and throws error 198 if the session has
   * its own listener. It then checks global-transaction support and picks the navigation mode: 1
   * on the first receive, navig_mode after that. Queues dequeue with no consumer name and topics
   * with cons_name.
   */
  synchronized Message receiveFromAQ(long timeout, AQjmsSignature signature) 
         throws JMSException
  {
    Message              ret_message = null;
    AQjmsConnection      jms_conn    = null;
    
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receive-2", "entry");
    checkConsumerClosed();

    jms_conn = jms_sess.getJmsConnection();
    if (!jms_conn.isConnectionStarted())
      return null;

    if (this.jms_sess.getMessageListener() != null)
      AQjmsError.throwEx(198);

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.receive-2", "timeout(millisecs): "+ timeout);

    // check for global transaction support
    jms_sess.checkForGlobalTxn();

    int navigation_mode;
    if (this.first_receive)
    {
      navigation_mode = 1;
      first_receive = false;
    }
    else navigation_mode = this.navig_mode;

    if (this.dest_type == AQjmsConstants.QUEUE)
    {
      ret_message = dequeue(cons_dest, timeout, null,
                            navigation_mode, deq_mode, signature, false);

    }
    else if (this.dest_type == AQjmsConstants.TOPIC)
    {
      ret_message = dequeue(cons_dest, timeout, cons_name,
                            navigation_mode, deq_mode, signature, false);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receive-2", "exit");
    return ret_message;
  }

  /**
   * Blocking form of receiveNoData, passing WAIT_FOREVER.
   */
  public synchronized void receiveNoData() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveNoData-1", "entry");
    receiveNoData(AQjmsConstants.WAIT_FOREVER);  
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveNoData-1", "exit");
  }

  /**
   * Like receiveFromAQ but in dequeue mode 4, which returns no message. A stopped connection
   * throws error 113 instead of returning, and the session-listener check is not made.
   */
  public synchronized void receiveNoData(long timeout) throws JMSException
  {
    Message              ret_message = null;
    AQjmsConnection      jms_conn    = null;
    
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveNoData-2", "entry");
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.receiveNoData", "timeout: "+timeout);
    checkConsumerClosed();

    jms_conn = jms_sess.getJmsConnection();
    if (!jms_conn.isConnectionStarted())
      AQjmsError.throwEx(113);

    // check for global transaction support
    jms_sess.checkForGlobalTxn();

    int navigation_mode;
    if (this.first_receive)
    {
      navigation_mode = 1;
      first_receive = false;
    }
    else navigation_mode = this.navig_mode;

    if (this.dest_type == AQjmsConstants.QUEUE)
    {
      ret_message = dequeue(cons_dest, timeout, null,
                            navigation_mode, 4, null, false);

    }
    else if (this.dest_type == AQjmsConstants.TOPIC)
    {
      ret_message = dequeue(cons_dest, timeout, cons_name,
                            navigation_mode, 4, null, false);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveNoData-2", "exit");
  }

  public Message receiveNoWait() throws JMSException
  {
    return (receiveFromAQ(AQjmsConstants.WAIT_NONE));
  }

  /**
   * Blocking form of receiveSignature, passing WAIT_FOREVER.
   */
  public Message receiveSignature() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveSignature-1", "entry");
    return receiveSignature(AQjmsConstants.WAIT_FOREVER);  
  }

  /**
   * Same flow as receiveNoData but in dequeue mode 5, and it returns the dequeued message.
   */
  public synchronized Message receiveSignature(long timeout) throws JMSException
  {
    Message              ret_message = null;
    AQjmsConnection      jms_conn    = null;
    
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveSignature-2", "entry");
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.receiveSignature-2", "timeout: "+ timeout);
    checkConsumerClosed();

    jms_conn = jms_sess.getJmsConnection();
    if (!jms_conn.isConnectionStarted())
      AQjmsError.throwEx(113);

    // check for global transaction support
    jms_sess.checkForGlobalTxn();

    int navigation_mode;
    if (this.first_receive)
    {
      navigation_mode = 1;
      first_receive = false;
    }
    else navigation_mode = this.navig_mode;

    if (this.dest_type == AQjmsConstants.QUEUE)
    {
      ret_message = dequeue(cons_dest, timeout, null,
                            navigation_mode, 5, null, false);

    }
    else if (this.dest_type == AQjmsConstants.TOPIC)
    {
      ret_message = dequeue(cons_dest, timeout, cons_name,
                            navigation_mode, 5, null, false);
    }

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveSignature-2", "exit");
    return ret_message;
  }

  void register(int port) throws JMSException 
  {
    OracleCallableStatement reg_stmt = null;
    ResultSet reg_rset = null;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.register", "enter");
    try 
    {
      reg_stmt = jms_sess.getRegisterStmt();

      reg_stmt.setString(1, 
           cons_dest.getQueueOwner().toUpperCase());
      String subname;

      if (dest_type == AQjmsConstants.TOPIC)
        subname = cons_dest.getCompleteName()+":"+cons_name;
      else
        subname = cons_dest.getCompleteName();

      AQjmsOracleDebug.trace(5, "AQjmsConsumer.register", "Subname "+subname);
      reg_stmt.setString(2, 
           subname.toUpperCase());
      AQjmsOracleDebug.println("protocol jmsc:");

      reg_stmt.setString(3, "jmsc://");
      String address =  InetAddress.getLocalHost().getHostAddress();
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.register", "address "+address);
      reg_stmt.setString(4, address);
      Integer iport = new Integer(port);
      reg_stmt.setObject(5, iport, Types.INTEGER);
      Integer ipresent = new Integer(1);
      reg_stmt.setObject(6, ipresent, Types.INTEGER);
      Integer iversion = new Integer(1);
      reg_stmt.setObject(7, iversion, Types.INTEGER);

      reg_rset = reg_stmt.executeQuery();
     
    }
    catch(Exception ex1)
    {
      jms_sess.destroyStmt(reg_stmt);
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.register-ex1", ex1);
      AQjmsError.throwEx(199, ex1);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.register", "exit");
  }

  /**
   * Makes the next receive start again with navigation mode 1.
   */
  public void restart()
  {
    this.first_receive = true;
  }

  /**
   * Throws error 198 when the session has a listener. Only setting a non-null listener when none
   * is present creates an event listener, registers it and attaches this consumer. Replacing a
   * listener only swaps the reference. The event listener is started here only if the connection
   * is already started.
   */
  public void setMessageListener(MessageListener myListener) throws JMSException
  {
    boolean  bListenerAlreadyExists = false;
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.setMessageListener", "entry");
    this.checkConsumerClosed();

    AQjmsConnection jms_conn = jms_sess.getJmsConnection();
    if (this.jms_sess.getMessageListener() != null)
      AQjmsError.throwEx(198);

    if (this.listener != null)
      bListenerAlreadyExists = true;
      
    this.listener = myListener;

    if (!bListenerAlreadyExists && this.listener != null)
    {
      this.evtListener = jms_conn.createEventListener();
      jms_sess.register(this.evtListener.getPort(), this);
      if (jms_conn.isConnectionStarted())
        this.evtListener.startAQjmsEventListener();
      this.evtListener.addConsumer(jms_sess, this);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.setMessageListener", "exit");
  }

  /**
   * Accepts 1, 2 or 3 and throws error 128 otherwise. The mode takes effect from the second
   * receive, since the first always uses 1.
   */
  public synchronized void setNavigationMode(int mode) throws JMSException
  {
    checkConsumerClosed();
    if (mode == 1 ||
        mode == 3 ||
        mode == 2 )
    {
      navig_mode = mode;
    }
    else
      AQjmsError.throwEx(128);

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.setNavigationMode",
                           "navig_mode: "+mode);
  }

  /**
   * Read by the next dequeue. It neither checks for close nor validates the name; the name is only
   * resolved on the JDBC path through getTransfxmDest.
   */
  public synchronized void setTransformation(String transformation)
  {
    this.transfxm = transformation;
  }

  //
  // Setting the xml_receive flag is important to specify whether we are 
  // receive a XMLType object as a JMS object message or an ADT type. If this 
  // flag is set to true, we expect to return a JMS object message from the 
  // RECEIVE call.
  //
  public void setXmlReceive(boolean flag)
  {
    this.xml_receive = flag;
  }

/**
 * Serializes native dequeues on the physical connection from _getPC. With no physical connection
 * the logical one is used unsynchronized if open, and error 112 is thrown if it is closed. A
 * closed physical connection, or an IllegalStateException from the call, gives null. The
 * connection always comes from this.jms_sess, not from the session argument.
 */
private AQjmsMessage syncedOCIDeq(String qname, String consname, int mtype, boolean gen_pload,
                                  int nav_mode, int deq_mode, String corr_id, String deq_cond,
                                  byte[] deq_msg_id, int visib, long wait_time, boolean xml_recv,
                                  long[] ocihandles, long context, String transformation,
                                  AQjmsSession session) throws  Exception
{
  AQjmsSession aqsess = this.jms_sess;
  AQjmsMessage retmsg = null;

  AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", "ENTRY");
  try
  {
    Connection db_conn = aqsess.getDBConnection();
    Connection pconn = ((OracleConnection) db_conn)._getPC();
    if (pconn == null)
    {
      if (!db_conn.isClosed())
      {
        retmsg = ocideq(qname, consname, mtype, gen_pload, nav_mode, 
                        deq_mode, corr_id, deq_cond,
                        deq_msg_id, visib, wait_time, xml_recv,
                        ocihandles, context, transformation, session);
      }
      else
      {
        AQjmsOracleDebug.trace(1, "AQjmsConsumer.syncedOCIDeq",
                               "WARNING!!: Physical connection is null");
        AQjmsError.throwEx(112, "ocideq: Physical conn is null");
      }
    }
    else
    {
      // Synchronize on the physical connection
      synchronized (pconn)
      {
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq",
                               "in connection sync block, conn= " + db_conn + ", pc-conn=" + pconn);
        if (pconn.isClosed())
          return null;

        retmsg = ocideq(qname, consname, mtype, gen_pload, nav_mode, 
                        deq_mode, corr_id, deq_cond,
                        deq_msg_id, visib, wait_time, xml_recv,
                        ocihandles, context, transformation, session);
      }
    }
  }
  catch (javax.jms.IllegalStateException ex)
  {
    // no message is returned
  }
  finally
  {
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.syncedOCIDeq", "EXIT: retmsg=" + retmsg);
  }

  return retmsg;        
}

  
  /**
   * Mirrors register with the same subscription name, protocol, host address and port. On failure
   * the statement is destroyed and error 202 is thrown without the cause; closeConsumerResources
   * ignores that error, so close still completes.
   */
  void unregister(int port, AQjmsConnection this_conn) throws JMSException 
  {
    OracleCallableStatement reg_stmt = null;
    ResultSet reg_rset = null;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.unregister", "enter");
    try 
    {
      reg_stmt = jms_sess.getUnregisterStmt();

      AQjmsOracleDebug.trace(5, "AQjmsConsumer.unregister", 
              "Schema "+cons_dest.getQueueOwner());

      reg_stmt.setString(1, 
           cons_dest.getQueueOwner().toUpperCase());
      String subname;

      if (dest_type == AQjmsConstants.TOPIC)
        subname = cons_dest.getCompleteName()+":"+cons_name;
      else
        subname = cons_dest.getCompleteName();

      AQjmsOracleDebug.trace(5, "AQjmsConsumer.unregister", "Subname "+subname);
      reg_stmt.setString(2, 
           subname.toUpperCase());
      AQjmsOracleDebug.println("protocol jmsc:");
      reg_stmt.setString(3, "jmsc://");
      String address =  InetAddress.getLocalHost().getHostAddress();

      AQjmsOracleDebug.trace(5, "AQjmsConsumer.unregister", "address "+address);
      reg_stmt.setString(4, address);
      Integer iport = new Integer(port);
      reg_stmt.setObject(5, iport, Types.INTEGER);
      reg_rset = reg_stmt.executeQuery();
    }
    catch(Exception ex1)
    {
      jms_sess.destroyStmt(reg_stmt);
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.unregister-ex1", ex1);
      AQjmsError.throwEx(202);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.unregister", "exit");
  }

}
