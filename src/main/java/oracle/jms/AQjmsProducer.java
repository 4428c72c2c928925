/*
 * Implements a JMS producer that acts as both a queue sender and a topic publisher, writing
 * messages into database queues. Each send and publish overload fills in any missing delivery
 * mode, priority or time to live from the producer's fields, then passes to the eight-argument
 * send or the nine-argument publish. Those methods resolve the destination and call enqueue.
 * enqueue normalises the message and checks it against the destination's payload type. It then
 * either calls the native ocienq or binds and runs a session-supplied callable statement, stamps
 * the JMS headers and commits outside a transaction. A null jms_sess marks the producer as closed.
 * The type field fixes whether it behaves as a queue sender or a topic publisher.
 */
package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import oracle.AQ.AQOracleAgent;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
 * One object serves both roles. The type field decides which role-bound overloads are accepted,
 * and overloads that take an explicit destination skip that role check.
 */
public class AQjmsProducer implements AQjmsQueueSender, AQjmsTopicPublisher
{
// These are set in the constructor
AQjmsSession jms_sess;
/**
 * Default destination for overloads without a destination argument. It may be null; the main send
 * and publish then reject the call when it lacks a queue or topic name.
 */
AQjmsDestination prod_dest;
/**
 * Either AQjmsConstants.QUEUE or AQjmsConstants.TOPIC. It gates the role-bound overloads and
 * decides whether enqueue adds the connection-id property.
 */
int type;

boolean msgid_disabled;
boolean timestamp_disabled; 
/**
 * Priority used by overloads that take no priority argument.
 */
int m_priority; 
/**
 * Time to live in milliseconds used by default. enqueue treats both 0 and -1 as no expiration.
 */
long m_timetolive;

/**
 * setDeliveryMode accepts only PERSISTENT or NON_PERSISTENT.
 */
int del_mode; // 2 = persistent, 1 = non persistent

/**
 * Transformation name, null by default. It is passed to ocienq and bound as the last parameter of
 * 8.2-compatible statements.
 */
private String transfxm;
/**
 * Read once at construction and stamped on every non-ADT message from a topic producer as
 * JMS_OracleConnectionID.
 */
private String connection_id;

/**
 * Does no validation. s must be non-null because its connection id is read at once.
 */
AQjmsProducer(AQjmsSession s, AQjmsDestination d, int t) throws JMSException
{
  jms_sess = s;
  prod_dest = d;
  type = t;

  del_mode = DeliveryMode.PERSISTENT;

  // In J2EE-compliant mode the JMS default priority is used; otherwise the AQjmsConstants default
  // is used.
  if (AQjmsConstants.isJ2eeCompliant())
    m_priority = Message.DEFAULT_PRIORITY;
  else
    m_priority = AQjmsConstants.DEFAULT_PRIORITY;
  // -1 means no expiration until setTimeToLive changes it.
  m_timetolive = -1L;
  
  // Both flags start false, so ids and timestamps start enabled.
  timestamp_disabled = false; 
  msgid_disabled = false;

  transfxm = null;
  connection_id = jms_sess.jms_conn.getConnectionID();
}

/**
 * Compares the message class with the destination's ADT type name, ignoring case, and throws error
 * 108 with a class label on a mismatch. A TextMessage sent to SYS.AQ$_JMS_BYTES_MESSAGE fails,
 * while the same message sent to SYS.ANYDATA or SYS.AQ$_JMS_MESSAGE passes. d.getAdtType() must be
 * non-null. enqueue ignores the returned value and relies on the exception.
 */
boolean checkMessageType(AQjmsDestination d, Message m) 
   throws JMSException
{
  boolean match = false;  
  String adt_type = null;
  boolean gen_pload;

  /* If the destination has a JMS payload type, the message has to be of
     the matching JMS message class (or the destination has to be generic
     or ANYDATA). An AQjmsAdtMessage cannot be used with a JMS payload type.
  */

  adt_type = d.getAdtType();
  AQjmsOracleDebug.trace(5, "AQjmsProducer.checkMessageType", 
	"adt_type: "+adt_type);
  AQjmsOracleDebug.trace(5, "AQjmsProducer.checkMessageType", 
        "message_class: "+m.getClass().getName());

  // The generic JMS payload type accepts any of the five JMS body classes.
  gen_pload = adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE");
  if (m instanceof AQjmsTextMessage) 
  {
    if (!(adt_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
          adt_type.equalsIgnoreCase("SYS.ANYDATA") ||
          gen_pload))
    {
      AQjmsError.throwEx(108, "TextMessage", adt_type);
    }
  }
  else if (m instanceof AQjmsBytesMessage) 
  {   
    if (!(adt_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
          adt_type.equalsIgnoreCase("SYS.ANYDATA") ||
          gen_pload))
    {
      AQjmsError.throwEx(108, "BytesMessage", adt_type);
    }
  }
  else if (m instanceof AQjmsStreamMessage) 
  {   
    if (!(adt_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE") ||
          adt_type.equalsIgnoreCase("SYS.ANYDATA") ||
          gen_pload))
    {
      AQjmsError.throwEx(108, "StreamMessage", adt_type);
    }
  }
  else if (m instanceof AQjmsMapMessage) 
  {
    if (!(adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
          adt_type.equalsIgnoreCase("SYS.ANYDATA") ||
          gen_pload))
    {
      AQjmsError.throwEx(108, "MapMessage", adt_type);
    }
  }
  else if (m instanceof AQjmsObjectMessage) 
  {
    if (!(adt_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
          adt_type.equalsIgnoreCase("SYS.ANYDATA") ||
	  gen_pload))
    {
      AQjmsError.throwEx(108, "ObjectMessage", adt_type);
    }
  }
  else if (m instanceof AQjmsAdtMessage)
  {
    // An ADT message is rejected only for the six JMS payload types. Any other ADT type,
    // SYS.ANYDATA included, is allowed.
    if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
	adt_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
	adt_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
	adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
	adt_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
    adt_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
    {
      AQjmsError.throwEx(108, "AdtMessage", adt_type);
    }
  }
  else 
  {
    // Any other class, including a bare AQjmsMessage, is rejected whatever the destination type.
    AQjmsError.throwEx(108, (m.getClass()).getName(), adt_type);
  }

  return match;
}

/**
 * Once close has cleared jms_sess, every guarded method throws illegal-state error 138.
 */
void checkProducerClosed() throws JMSException
{
  if (isProducerClosed())
    AQjmsError.throwIllegalStateEx(138, null);
}

//----------------------------------------------------------------
// Oracle specific API

public void close() throws JMSException
{
  AQjmsOracleDebug.trace(4, "AQjmsProducer.close", "entry");

  // Repeated closes do nothing, because the session is already null. removeProducer must run
  // before the field is cleared, since the call needs the session.
  if (!isProducerClosed())
  {
    jms_sess.removeProducer(this);
    jms_sess = null;
  }

  AQjmsOracleDebug.trace(4, "AQjmsProducer.close", "exit");
}

/* This function takes in msg and copies its contents into a new message of
   an appropriate type and returns that. Note: this method does not clean up
   the contents of msg. The caller should do that if needed
*/

private static Message convert(AQjmsSession s, Message msg)
  throws JMSException
{
  // Messages that are null or already AQjms are returned unchanged, so enqueue then changes the
  // caller's own object. Foreign messages are rebuilt through the session's factory methods,
  // checked in the order Bytes, Map, Object, Stream, Text, plain. Headers are copied first, then
  // properties, then the body.
  Message ret = null;

  if (msg == null || msg instanceof AQjmsMessage)
    return msg;

  if (msg instanceof BytesMessage)
    ret = s.createBytesMessage();
  else if (msg instanceof MapMessage)
    ret = s.createMapMessage();
  else if (msg instanceof ObjectMessage)
    ret = s.createObjectMessage();
  else if (msg instanceof StreamMessage)
    ret = s.createStreamMessage();
  else if (msg instanceof TextMessage)
    ret = s.createTextMessage();
  else // generic JMS message
    ret = s.createMessage();
      
  convertHeaders(ret, msg); 
  for (Enumeration pe = msg.getPropertyNames();
       pe != null && pe.hasMoreElements(); )
  {
    String k = (String)pe.nextElement();

    // Properties whose names start with JMS_Oracle are not carried over from a foreign message.
    // The provider sets its own values for these in enqueue.
    if (!k.startsWith("JMS_Oracle")) // add only non-oracle properties
    {
      ret.setObjectProperty(k, msg.getObjectProperty(k));
    }
  }

  // reset rewinds the source body for reading. readBytes returns -1 at the end, so a 2500-byte
  // body is copied in chunks of 1024, 1024 and 452 bytes.
  if (msg instanceof BytesMessage)
  {
    // transfer the contents
    ((BytesMessage)msg).reset();

    int len = 0;
    byte[] buf = new byte[1024];

    while ((len = ((BytesMessage)msg).readBytes(buf)) != -1)
    {
      ((BytesMessage)ret).writeBytes(buf, 0, len);
    }

    return ret;
  }
  else if (msg instanceof MapMessage)
  {
    // transfer the contents
    for (Enumeration e = ((MapMessage)msg).getMapNames();
         e != null && e.hasMoreElements(); )
    {
      String k = (String)e.nextElement();

      ((MapMessage)ret).setObject(k, ((MapMessage)msg).getObject(k));
    }
  }
  else if (msg instanceof ObjectMessage)
  {
    // transfer the contents
    Serializable body = ((ObjectMessage)msg).getObject();
    // A null body leaves the new message's body unset instead of setting null.
    if (body != null)
    {
      ((ObjectMessage)ret).setObject(body);
    }
  }
  else if (msg instanceof StreamMessage)
  {
    // transfer the contents
    ((StreamMessage)msg).reset();

    Object item = null;
    // Copying stops at the first null read or when MessageEOFException is thrown at the end of the
    // stream. The exception is swallowed because it only signals normal completion.
    try
    {
      while ((item = ((StreamMessage)msg).readObject()) != null)
      {
        ((StreamMessage)ret).writeObject(item);
      }
    }
    catch (MessageEOFException eof_ex)
    {
    }
  }
  else if (msg instanceof TextMessage)
  {
    // transfer the contents
    String body = ((TextMessage)msg).getText();
    if (body != null)
    {
      ((TextMessage)ret).setText(body);
    }
  }

  return ret;
}

// Given a Message 'ret' this method copies the headers from 'msg'.
private static void convertHeaders(Message ret, Message msg)
  throws JMSException
{
  // The nullable reference headers are copied only when set. The rest, including message id and
  // timestamp, are always copied. The same routine also copies headers back from the sent message
  // to the caller's original at the end of enqueue.
  if (msg.getJMSCorrelationID() != null)
    ret.setJMSCorrelationID(msg.getJMSCorrelationID());
   
  if (msg.getJMSReplyTo() != null)
    ret.setJMSReplyTo(msg.getJMSReplyTo());

  if (msg.getJMSType() != null)
    ret.setJMSType(msg.getJMSType());

  ret.setJMSDeliveryMode(msg.getJMSDeliveryMode());
  ret.setJMSDestination(msg.getJMSDestination());
  ret.setJMSExpiration(msg.getJMSExpiration());
  ret.setJMSMessageID(msg.getJMSMessageID());
  ret.setJMSPriority(msg.getJMSPriority());
  ret.setJMSRedelivered(msg.getJMSRedelivered());
  ret.setJMSTimestamp(msg.getJMSTimestamp());  
}

/* convert the input array of 'AQjmsAgent' to an
   ARRAY consisting of 'AQOracleAgent'
   this ARRAY can be sent in a sql statement for sending
   the recipients
*/
  
private ARRAY createRecpArrayfromAgentList (AQjmsAgent[] recp_list)
  throws JMSException
{
   // Builds a SYS.AQ$_RECIPIENTS array on the session's connection, with one AQOracleAgent per
   // input agent at the same index. For three agents the result has three elements. A null or
   // empty list raises error 145, and a null element raises error 201.
   Connection db_conn = null; 
   ArrayDescriptor desc = null; // Array descriptor
   Object[] obj_array = null;
   ARRAY recp_array = null;
   int num_recps = 0;
   
   // AQ agent objects
   AQOracleAgent ora_agt = null;
   AQjmsAgent agt = null;
   int i = 0, j=0;

    AQjmsOracleDebug.trace(5, "AQjmsProducer.createRecpArrayfromAgentList",
      "entry");

    if (recp_list == null || recp_list.length == 0)
       AQjmsError.throwEx(145);

    num_recps = recp_list.length;

    obj_array = new Object[num_recps];

    try
    {
       for (i=0; i<num_recps; i++)
       {
          agt = recp_list[i];
          if (agt == null) {
             j = i+1;
             AQjmsError.throwEx(201);
		  }
           
          // Each element keeps the agent's name, address and protocol. SQLExceptions from building
          // the agent are wrapped as AQjmsException.
          ora_agt = new  AQOracleAgent(agt.getName(),
              agt.getAddress(), agt.getProtocol());
          AQjmsOracleDebug.trace(5, "AQjmsProducer", "recp["+i+"]: "+
                 agt.getName()+"::"+agt.getAddress()+"::"+agt.getProtocol());

          obj_array[i] = ora_agt;
       }
    }
    catch(java.sql.SQLException sqlex)
    {
      //an SQLException - convert it to JMSException and throw that
      throw new AQjmsException(sqlex);
    }

    // get the db connection
    try
    {
      // Any failure to get the connection is reported as error 112, and the cause is not kept.
      db_conn = jms_sess.getDBConnection();
    }
    catch(Exception e)
    {
      AQjmsError.throwEx(112);
    }

    // create a non null array of agents
    try
    {
      // get the array descriptor
      desc = ArrayDescriptor.createDescriptor("SYS.AQ$_RECIPIENTS", db_conn);
      // The descriptor and the array must use the same connection that the enqueue statement runs
      // on.
      recp_array = new ARRAY(desc, db_conn, obj_array);
    }
    catch(SQLException sqlex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsProducer.createRecpArrayfromAgentList", sqlex);
      // an SQLException - convert it to JMSException and throw that
      throw new AQjmsException(sqlex);
    }

    AQjmsOracleDebug.trace(5, "AQjmsProducer.createRecpArrayfromAgentList",
      "exit");

    return recp_array;
}  


/**
 * Core of every send and publish. It converts the message, sets the provider properties, checks
 * the payload type and builds the header extension. It then enqueues through native OCI or a bound
 * callable statement, writes LOB bodies under the returned message id, stamps the headers and
 * commits outside a transaction. It is synchronized on the producer, and the OCI path also locks
 * the session.
 */
synchronized void enqueue(AQjmsDestination msg_dest, int dest_type, 
   Message message, int deliveryMode, int priority, long timeToLive,
   Integer seq_deviation, byte[] relative_msg_id, boolean immediate_visibility,
   AQjmsAgent[] recipient_list)
  throws JMSException
{
  Connection db_conn = null;

  // Jms Connection in the entire code
  AQjmsConnection jms_conn = null;

  // the following are used to create SYS.AQ$_JMS_HEADER
  // object for sending from ADT message
  AQjmsMessageHeaderExt  header_ext = null;
  AQjmsPropertyList prop_list = null;
  String q_name = ""; 
  OracleCallableStatement enq_stmt = null;
  ResultSet rset = null;
  AQjmsAgent sender = null;

  byte[] msg_id = null; 

  Integer visib = null;
  Integer prior = null;
  Integer delay = null;
  long expire = 0;
  long ttl_secs = 0;
  Integer p_type = null;
  Hashtable map = null;

  ARRAY recp_array = null; 
  
  Object co_payload;

  String userid = null;
  String exceptionQ = null;
  int msg_delay = 0;
  
  AQjmsAgent dummy_agt = null;
  AQjmsSignature signature = null;
  int index = 0;
  
  boolean gen_pload = false;
  boolean is_anydata_dest = false;
  
  Message orig_msg = null;
  Date curr_date = new Date();

  AQjmsOracleDebug.trace(4, "AQjmsProducer.enqueue", "entry");

  // A null message fails with error 133 before any conversion.
  if (message == null)
    AQjmsError.throwEx(133);

  orig_msg = message;
  // From here on message is always an AQjmsMessage, so the casts below hold. orig_msg is kept so
  // that headers can be copied back to the caller's object.
  message = convert(jms_sess, message);

  /*
   * When in compliance mode, map the priority into a valid value. 
   */
  if (((AQjmsMessage)message).isJMSBody() && AQjmsConstants.isJ2eeCompliant())
  {
    // Only JMS-body messages in compliant mode are mapped. The mapped value is what gets bound and
    // what is stamped back as JMSPriority.
    priority = AQjmsMessage.toJMSPriority(priority);
  }

  // Header-only messages are marked through a property so the flag travels with the stored
  // properties.
  if (((AQjmsMessage)message).isHeaderOnly())
  {
    // set the 'HeaderOnly' property in the message
    ((AQjmsMessage)message).setStringProperty2("JMS_OracleHeaderOnly", "yes");
  }

  /*
   * Always set deliveryMode, even when it has the default value 2.
   */

  if (!(message instanceof AQjmsAdtMessage))
  {
    ((AQjmsMessage)message).setStringProperty2
        ("JMS_OracleDeliveryMode", String.valueOf(deliveryMode));
  }

  // also set the connection id into the message if this producer
  // is a topic publisher.
  if (type == AQjmsConstants.TOPIC && !(message instanceof AQjmsAdtMessage))
  {
    ((AQjmsMessage)message).setStringProperty2
        ("JMS_OracleConnectionID", connection_id);
  }
  // A null destination fails with error 127.
  if (msg_dest == null)
    AQjmsError.throwEx(127);

  jms_conn = jms_sess.getJmsConnection();

  // SYS.ANYDATA destinations change both the choice of OCI and how LOB bodies are written.
  is_anydata_dest = msg_dest.getAdtType().equalsIgnoreCase("SYS.ANYDATA");

  // The native path is used only when the session has an OCI context, the message has a JMS body
  // and the destination is not ANYDATA.
  boolean usingOCI =
     (jms_sess.hasOciAQContext() && !(message instanceof AQjmsAdtMessage) && !is_anydata_dest); 

  // check if the msg type is appropriate 
  checkMessageType(msg_dest, message);

  // The fully qualified name is the target for both ocienq and statement parameter 1.
  q_name = msg_dest.getCompleteName();
  AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "q_name: "+q_name);

  // Converts milliseconds to whole seconds by integer division, so 90500 becomes 90. Both 0 and -1
  // become -1, meaning no expiration.
  if (timeToLive != 0 && timeToLive != -1L)
    ttl_secs = timeToLive/1000; 
  else
    ttl_secs = -1L; 

  
  try
  {
    db_conn = jms_sess.getDBConnection();
    
    // The connection's type map receives the agent class mapping on the statement path.
    map = (Hashtable)((OracleConnection)db_conn).getTypeMap();
  }
  catch(Exception e)
  {
      // Failure to get the connection or its type map is reported as error 112.
      AQjmsError.throwEx(112);
  }
  try
  {
    if (!(message instanceof AQjmsAdtMessage))
    {
      // Only JMS-body messages carry a header extension. ADT messages send their header fields
      // only as statement parameters.
      header_ext = ((AQjmsMessage)message).getMessageHeaderExt();

      // if replyto is not set, use a dummy agent with a blank name
      if (header_ext.getReplyto() == null)
      {
        // With no reply-to set, a placeholder agent with a blank name is used instead of a null.
        dummy_agt = new AQjmsAgent(" ", null, 0) ;
        header_ext.setReplyto(dummy_agt) ;
      }

      // the connection's client id is sent as the userid
      userid =jms_conn.getClientID();
      // The connection's client id is stored as the message's user id.
      header_ext.setUserid(userid);
  
 
      // convert properties into oracle raw data
      prop_list = 
         AQjmsMessage.convertHashtableToPropertyList(
              ((AQjmsMessage)message).getPropertiesHashtable());
     // The properties are serialised after the JMS_Oracle properties above have been set, so those
     // values are included. Setting a property after this line would not reach the stored header.
     header_ext.setProperties(prop_list);
   }


   // Delay, exception queue and signature come from the message and are written back onto it after
   // the enqueue.
   msg_delay = ((AQjmsMessage)message).getDelay();
   exceptionQ = ((AQjmsMessage)message).getExceptionQueue();
   signature  =  ((AQjmsMessage)message).getSignature();
   // Same generic-payload test as in checkMessageType. It chooses the body flag and how LOB bodies
   // are written.
   gen_pload =
   "SYS.AQ$_JMS_MESSAGE".equalsIgnoreCase(msg_dest.getAdtType());
   if (usingOCI)
   {
        long[] hdls = jms_sess.getOCIHandles();
       //OCI calls can only be made on one session at a time.
        int m_type = 0;    

        // Maps the body class to the numeric message type that the native call expects.
        if (message instanceof AQjmsTextMessage) 
        {
          m_type = AQjmsConstants.JMS_TEXT_MESSAGE;
        }
        else if (message instanceof AQjmsBytesMessage) 
        {
          m_type = AQjmsConstants.JMS_BYTES_MESSAGE;
        }   
        else if (message instanceof AQjmsStreamMessage) 
        {
          m_type = AQjmsConstants.JMS_STREAM_MESSAGE;
        }   
        else if (message instanceof AQjmsMapMessage) 
        {
          m_type = AQjmsConstants.JMS_MAP_MESSAGE;
        }
        else if (message instanceof AQjmsObjectMessage) 
        {
          m_type = AQjmsConstants.JMS_OBJECT_MESSAGE;
        }
        else 
        {
          AQjmsError.throwEx(122, "wrong msg type for OCI calls");
        }
        AQjmsOracleDebug.println("Context: " + jms_sess.oci_aq_cntxt);
        // Same visibility value that the statement path binds as parameter 7.
        visib = new Integer(2);//AQDEQ_ON_COMMIT
        // The session lock keeps this native call from overlapping other users of the same
        // session's handles.
        synchronized(jms_sess) {
                    ocienq(q_name, message, m_type, gen_pload, priority, 
                visib, ttl_secs, recipient_list, hdls, jms_sess.oci_aq_cntxt, transfxm);
        }
        AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "message id: "+ 
                  message.getJMSMessageID());
   }
   else
   {
    // register the Oracle class for the agent SQL type
    map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
    
    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "message type: "+
                  message.getClass().getName());

    // Each JMS body type fills its container, takes the session's prepared statement for that type
    // and binds the payload as parameter 15. The text container needs the connection; the others
    // do not.
    if (message instanceof AQjmsTextMessage) 
    {
        // fill the message container before binding it
        ((AQjmsTextMessage)message).populateTextMessageContainer((OracleConnection)db_conn);

        enq_stmt = jms_sess.getTextStmt();

        // set the payload in the 15th parameter
        enq_stmt.setORAData(15, 
           ((AQjmsTextMessage)message).getMessageCont());
    }
    else if (message instanceof AQjmsBytesMessage) 
    {
        // fill the message container before binding it
        ((AQjmsBytesMessage)message).populateBytesMessageContainer();

        enq_stmt = jms_sess.getBytesStmt();

        // set the payload in the 15th parameter
        enq_stmt.setORAData(15, 
           ((AQjmsBytesMessage)message).getBytesMessageCont());

    }
    else if (message instanceof AQjmsStreamMessage) 
    {
        // fill the message container before binding it
        ((AQjmsStreamMessage)message).populateStreamMessageContainer();

        enq_stmt = jms_sess.getStreamStmt();

        // set the payload in the 15th parameter
        enq_stmt.setORAData(15, 
           ((AQjmsStreamMessage)message).getStreamMessageCont());

    }
    else if (message instanceof AQjmsMapMessage) 
    {
        // fill the message container before binding it
        ((AQjmsMapMessage)message).populateMapMessageContainer();

        enq_stmt = jms_sess.getMapStmt();

        // set the payload in the 15th parameter
        enq_stmt.setORAData(15, 
          ((AQjmsMapMessage)message).getMessageCont());
    }
    else if (message instanceof AQjmsObjectMessage) 
    {
        // fill the message container before binding it
        ((AQjmsObjectMessage)message).populateObjectMessageContainer();
        enq_stmt = jms_sess.getObjectStmt();
        // set the payload in the 15th parameter
        enq_stmt.setORAData(15, 
          ((AQjmsObjectMessage)message).getMessageCont());
    }
    else if (message instanceof AQjmsAdtMessage)
    {
        // the ADT payload must already be set on the message;
        // it only needs to be bound to the enqueue statement
        co_payload = ((AQjmsAdtMessage)message).getAdtPayload();
        // An ADT message without a payload fails with error 104.
        if (co_payload == null)
        {
          AQjmsError.throwEx(104);
        }
        AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "co_payload: "+
                       co_payload.getClass().getName());

        // With recipients, the ADT statement takes the array at parameter 17. Without them, a
        // separate statement with no recipient parameter is used, which shifts the later indices.
        if (recipient_list != null && recipient_list.length > 0)
        {
           AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", 
                 "recipient list specified");
           enq_stmt = jms_sess.getAdtStmt();
  
           // set the specified recipients
           recp_array = createRecpArrayfromAgentList(recipient_list);
           enq_stmt.setObject(17, recp_array, Types.ARRAY);
        }
        else
        {
           AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", 
                 "recipient list not specified");
           enq_stmt = jms_sess.getAdtNoRecplStmt();
        }

      // The payload must implement CustomDatum or ORAData, checked in that order. Anything else
      // raises error 129.
      if(co_payload instanceof CustomDatum) 
        {
          enq_stmt.setCustomDatum(15, 
               (CustomDatum)co_payload);
        }
        else if (co_payload instanceof ORAData)
        {
          enq_stmt.setORAData(15, 
               (ORAData)co_payload);
        }
        else
        {
          AQjmsError.throwEx(129);
        }
    }
    else
    {
        AQjmsError.throwEx(129);
    }

    // set the destination 
    enq_stmt.setString(1, q_name);

    // set the sender - get the data from the message
    // if sender is not set, then sender should be set to null, 
    
    sender = ((AQjmsMessage)message).getSenderID();

    // Sender fields fill parameters 2 to 4. Without a sender, name and address are bound null and
    // the protocol is bound as 0.
    if (sender!=null)
    {
      enq_stmt.setString(2, sender.getName());
      enq_stmt.setString(3, sender.getAddress());
      enq_stmt.setInt(4   , sender.getProtocol());
      AQjmsOracleDebug.trace (5, "AQjmsProducer.enqueue", 
         "sender: "+sender.getName()+":: "+sender.getAddress());
    }
    else
    {
      enq_stmt.setString(2, null);
      enq_stmt.setString(3, null);
      enq_stmt.setInt(4   , 0);
    }

    // delivery mode
    enq_stmt.setNull(5, Types.BINARY);

    // correlation id 
    enq_stmt.setString(6, message.getJMSCorrelationID());
    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", 
          "corrid: "+message.getJMSCorrelationID());
    // visibility
    visib = new Integer(2);
    // Visibility is always bound as 2, whatever the caller passed for immediate_visibility.
    enq_stmt.setObject(7, visib, Types.INTEGER);

    // priority
    prior = new Integer(priority);
    enq_stmt.setObject(8, prior, Types.INTEGER);
    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "priority: "+prior);

    // delay
    delay = new Integer(msg_delay);
    enq_stmt.setObject(9, delay, Types.INTEGER);
    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "delay: "+delay);

    // expiration
    enq_stmt.setLong(10, ttl_secs);
    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "ttl_secs: "+ttl_secs);

    // non null dependent message id is set only
    // if sequence deviation is supplied
    if (seq_deviation != null)
    {
      // Only DEVIATION_BEFORE or DEVIATION_TOP is accepted, and any other value raises error 154.
      // The relative message id may still be null. With no deviation, parameters 11 and 12 are
      // both bound null.
      if ((seq_deviation.intValue() == AQjmsConstants.DEVIATION_BEFORE) || 
          (seq_deviation.intValue() == AQjmsConstants.DEVIATION_TOP))
      {
        // seq_deviation

        enq_stmt.setObject(12, seq_deviation, Types.INTEGER);
        AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "seq_dev: "+seq_deviation);
      
        // dependent_msgid
        if (relative_msg_id != null) 
          enq_stmt.setObject(11, relative_msg_id, Types.BINARY);
        else  
          enq_stmt.setNull(11, Types.BINARY);
      }
      else
        AQjmsError.throwEx(154);
    }
    else
    {
      // seq_deviation
      enq_stmt.setNull(12, Types.NUMERIC);

      // dependent_msgid
      enq_stmt.setNull(11, Types.BINARY);
    }

    // exception queue
    enq_stmt.setString(13, exceptionQ);
    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "exceptionQ: "+exceptionQ);

    // delivery_type
    p_type = new Integer(1);
    // Parameter 14 is always bound as 1 here.
    enq_stmt.setObject(14, p_type, Types.INTEGER);
    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "p_type: "+p_type);

    // the no_recpl procedure has the following arguments
    // registered
    // 
    // Arguments
    // 1: destination
    // 2: sender.name
    // 3: sender.address
    // 4: sender.protocol
    // 5: deliverymode
    // 6: corrid
    // 7: visibility
    // 8: priority
    // 9: delay
    // 10: expiration
    // 11: dependent_msgid
    // 12: seq_dev
    // 13: exceptionq
    // 14: enq_deliverymode
    // 15: adt payload
    // 16: msgid(OUT param)
    // 17 ....
    //
     index = 18; // default index for 
                              // comp_mesg and signature attributes
    if (message instanceof AQjmsAdtMessage)
    {
       // the OUT param msgid is at 16
       enq_stmt.registerOutParameter(16, Types.BINARY);
       
       // without a recipient list, signature and comp_mesg start at 17
       if (recipient_list == null || recipient_list.length <= 0)
         index = 17;
    }
    else
    {
      // JMS-body statements take recipients at 16, as a typed null SYS.AQ$_RECIPIENTS when there
      // are none, and register the message-id OUT parameter at 17. Their extra parameters
      // therefore start at index 18. An ADT statement has its OUT parameter at 16 and extras at 18
      // with recipients, or at 17 without.
      if (recipient_list != null && recipient_list.length > 0)
      {
         AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", 
             "recp_list_len: "+recipient_list.length);
         recp_array = createRecpArrayfromAgentList(recipient_list);
         enq_stmt.setObject(16, recp_array, Types.ARRAY);
      }
      else
        enq_stmt.setNull(16, Types.ARRAY, 
                "SYS.AQ$_RECIPIENTS");

      // the OUT param is msgid - set its data type
      enq_stmt.registerOutParameter(17, Types.BINARY);
    }

    /* For compatibility with 8.2
     * we need to set the signature, and the isOracleBody flag
     * for JMS message types
     */
    
    if (jms_sess.is82compatible())
    {
      // set the isOracleBody flag  
      if (message instanceof AQjmsTextMessage ||
          message instanceof AQjmsBytesMessage ||
          message instanceof AQjmsStreamMessage ||
          message instanceof AQjmsMapMessage ||
          message instanceof AQjmsObjectMessage )
          
      {
        // The body flag is bound only for JMS-body messages: 1 for a generic payload, 0 otherwise.
        // For a JMS message this gives flag 18, signature 19 and transformation 20. For an ADT
        // message without recipients it gives signature 17 and transformation 18.
        if (gen_pload)     
          enq_stmt.setInt(index, 1);
        else 
          enq_stmt.setInt(index, 0);
        index ++;
      }
      if (signature != null) {
        // A missing signature is bound as a typed null SYS.AQ$_SIG_PROP so the parameter count
        // stays fixed.
        enq_stmt.setORAData(index, signature);
      }
      else {
        enq_stmt.setNull(index,  Types.STRUCT , 
           "SYS.AQ$_SIG_PROP");
      }
      index ++;

      // set the transformation string
      enq_stmt.setString(index, transfxm);
    }

    // execute the enqueue statement
    rset = enq_stmt.executeQuery();

    // get the msgid and store it into the message
    if (message instanceof AQjmsAdtMessage)
    {
       // Reads back the OUT parameter at the same index registered above; the two must stay in
       // step.
       msg_id = enq_stmt.getBytes(16);
    }
    else
    {
       msg_id = enq_stmt.getBytes(17);
    }
    
    ((AQjmsMessage)message).setJMSMessageID(msg_id);
  }

  // Read back as bytes for both paths. The id is the key for the LOB writes that follow.
  msg_id = ((AQjmsMessage)message).getJMSMessageIDAsBytes();

  // JMS body content is written into the queue table after the enqueue, keyed by the new message
  // id and shaped by the generic and ANYDATA flags. ADT messages skip this step.
  if (message instanceof AQjmsTextMessage)
  {
    ((AQjmsTextMessage)message).write_lob(db_conn, 
           msg_dest.getCompleteTableName(), msg_id, 
           gen_pload, is_anydata_dest);
  }
  else if (message instanceof AQjmsBytesMessage) 
  {
    ((AQjmsBytesMessage)message).write_blob(db_conn, 
         msg_dest.getCompleteTableName(), msg_id, 
         gen_pload, is_anydata_dest);
  }
  else if (message instanceof AQjmsStreamMessage) 
  {
      ((AQjmsStreamMessage)message).write_blob(db_conn, 
         msg_dest.getCompleteTableName(), msg_id, 
         gen_pload, is_anydata_dest);

  }
  else if (message instanceof AQjmsMapMessage) 
  {
       ((AQjmsMapMessage)message).write_blob(db_conn, 
         msg_dest.getCompleteTableName(), msg_id, 
         gen_pload, is_anydata_dest);
  }
  else if (message instanceof AQjmsObjectMessage) 
  {
       ((AQjmsObjectMessage)message).write_blob(db_conn, 
         msg_dest.getCompleteTableName(), msg_id, 
         gen_pload, is_anydata_dest);
  }

  // set the JMS header fields computed for this enqueue

  message.setJMSTimestamp(curr_date.getTime());
  // Headers are stamped only after the database work succeeds. The timestamp is the time captured
  // when enqueue began.
  message.setJMSDestination(msg_dest);
  message.setJMSDeliveryMode(deliveryMode);

  // Expiration uses the truncated seconds. A timeToLive of 90500 at timestamp 1000000 gives
  // 1000000 + 90000 = 1090000, and no time to live gives 0.
  if (timeToLive != 0 && timeToLive != -1L)
  {
      // unit is millisec in JMS
      expire = (curr_date.getTime() + (ttl_secs*1000));
      message.setJMSExpiration(expire);
  }
  else
      message.setJMSExpiration(0);

  message.setJMSPriority(priority);
  ((AQjmsMessage)message).setDelay(msg_delay);
  ((AQjmsMessage)message).setExceptionQueue(exceptionQ);

  // Outside a transaction each enqueue is committed here. Inside one, the commit is left to the
  // session.
  if (!jms_sess.isInTransaction(true))
  {
    jms_sess.getDBConnection().commit();
  }
  }
  catch(SQLException ex)
  {
    try 
    {
      // On an SQL error the failed statement is passed to destroyStmt, and any failure there is
      // only traced.
      if (enq_stmt != null)
        jms_sess.destroyStmt(enq_stmt);
    }
    catch(Exception ex2) { 
        AQjmsOracleDebug.traceEx(5, "AQjmsProducer.enqueue-ex2", ex2);}

    // When error code 24033 is not rethrown, control continues to the header copy-back below.
    AQjmsOracleDebug.traceEx(3, "AQjmsProducer.enqueue-ex3", ex);
     
    // error 24033 is not rethrown
    if (ex.getErrorCode() != 24033)
    {
      // throw JMSException
      throw new AQjmsException(ex);
    }
  }
  catch (ClassNotFoundException ex2)
  {
    // Throw JMSException 
    AQjmsError.throwEx(146, ex2);
  }
  catch (Exception ex3)
  {
    // Throw JMSException
    AQjmsError.throwEx(204, ex3);
  }

  /* copy the headers back to the original message, since the caller
   * may still use it after sending a foreign message
  */
  if (orig_msg != message)
   convertHeaders(orig_msg, message); 

  // Any other exception, including a non-SQL one from ocienq, is reported as error 204 with the
  // cause attached.
  AQjmsOracleDebug.trace(4, "AQjmsProducer.enqueue", "exit");
}

/**
 * Like the other getters, it fails on a closed producer before returning the stored field.
 */
public synchronized int getDeliveryMode() throws JMSException
{
  checkProducerClosed();
  return del_mode;
}

public synchronized boolean getDisableMessageID() throws JMSException
{
  checkProducerClosed();
  return msgid_disabled;
}

public synchronized boolean getDisableMessageTimestamp() throws JMSException
{
  checkProducerClosed();
  return timestamp_disabled;
}

public synchronized int getPriority() throws JMSException
{
  checkProducerClosed();
  return m_priority;
}

public synchronized Queue getQueue() throws JMSException
{
  checkProducerClosed(); 
  
  // Only a queue-role producer may ask for its queue; a topic producer gets error 107.
  if (type == AQjmsConstants.QUEUE)
    return prod_dest;
  else
    AQjmsError.throwEx(107, "TopicPublisher");

  return null;
}

public synchronized long getTimeToLive() throws JMSException
{
  checkProducerClosed();
  return m_timetolive;
}

public synchronized Topic getTopic() throws JMSException
{
  checkProducerClosed(); 
  
  // Only a topic-role producer may ask for its topic; a queue producer gets error 107.
  if (type == AQjmsConstants.TOPIC)
    return prod_dest;
  else
    AQjmsError.throwEx(107, "QueueReceiver");

  return null;
}

// Oracle specific API
public synchronized String getTransformation()
{
  // Has no closed check, so it still answers after close.
  return transfxm;
}

/**
 * The producer counts as closed exactly when its session reference has been cleared.
 */
boolean isProducerClosed()
{
  if (jms_sess == null) 
  {
    AQjmsOracleDebug.trace(5, "AQjmsProducer.isProducerClosed", "Producer closed");
    return true;
  }
  return false;
}

/**
 * Native enqueue for the OCI path. It takes the same queue name, priority, visibility,
 * seconds-based time to live and recipients as the statement path, plus the session's handles,
 * context and transformation.
 */
private native void ocienq(String q_name, Message message, int m_type, boolean gen_pload, int priority, 
                         int visib, long ttl_secs, AQjmsAgent[] recipient_list, long[] hdls, long oci_cntxt, String transfxm) throws Exception;

/**
 * Uses the producer's defaults and its own destination. A queue-role producer is refused with
 * error 107.
 */
public synchronized void publish(Message message) throws JMSException
{
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-1", "entry");

  checkProducerClosed();

  if (type != AQjmsConstants.TOPIC)
    AQjmsError.throwEx(107, "QueueSender");

  publish(prod_dest, message, del_mode, m_priority, m_timetolive, null,
      null, false,  null);
 
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-1", "exit");
}


public synchronized void publish(Message message, int deliveryMode, 
  int priority, long timeToLive) throws JMSException
{
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-2", "entry");

  checkProducerClosed();

  if (type != AQjmsConstants.TOPIC)
    AQjmsError.throwEx(107, "QueueSender");

  publish(prod_dest, message, deliveryMode, priority, timeToLive, null,
      null, false,  null);
 
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-2", "exit");
}


public synchronized void publish(Message message, AQjmsAgent[] recipient_list) 
   
  throws JMSException
{
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-6", "entry");

  checkProducerClosed();

  if (type != AQjmsConstants.TOPIC)
    AQjmsError.throwEx(107, "QueueSender");

  publish(prod_dest, message, del_mode, m_priority, m_timetolive,
    null, null, false,  recipient_list);

  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-6", "exit");
}

/**
 * The closed check comes from the nine-argument publish it calls.
 */
public synchronized void publish(Message message, AQjmsAgent[] recipient_list,
       int deliveryMode, int priority, long timeToLive) throws JMSException
{
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-8", "entry");

  if (type != AQjmsConstants.TOPIC)
    AQjmsError.throwEx(107, "QueueSender");

  publish(prod_dest, message, deliveryMode, priority, timeToLive, null,
            null, false,  recipient_list);
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-8", "exit");

}


/**
 * No role check here: an explicit topic is accepted from either kind of producer, and a null topic
 * falls back to prod_dest.
 */
public synchronized void publish(Topic topic, Message message)
  throws JMSException
{
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-3", "entry");
  publish(topic, message, del_mode, m_priority, m_timetolive,
              null, null, false,  null);
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-3", "exit");
}

public synchronized void publish(Topic topic, Message message,
              int deliveryMode, int priority, long timeToLive) 
  throws JMSException
{
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-4", "entry");
  publish(topic, message, deliveryMode, priority, timeToLive,
          null, null, false, null);
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-4", "exit");
}

/**
 * Resolves the target. A null topic uses prod_dest if it has a topic name, otherwise error 166. A
 * topic that is not an AQjmsDestination also gives error 166. The message null check here runs
 * before the one in enqueue.
 */
synchronized void publish(Topic topic, Message message, int deliveryMode, 
    int priority, long timeToLive, Integer seq_deviation, 
    byte[] relative_msg_id, boolean immediate_visibility,
    AQjmsAgent[] recipient_list)
  throws JMSException
{
  AQjmsDestination dest_topic = null;
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-5", "entry");

  checkProducerClosed();

  if (message == null)
    AQjmsError.throwEx(133);

  if (topic == null)
  {
    if ((prod_dest != null) && (prod_dest.getTopicName() != null))
      dest_topic = prod_dest;
    else
      AQjmsError.throwInvalidDestEx(166);
  }
  else
  {
    if (topic instanceof AQjmsDestination)
    {
      AQjmsOracleDebug.trace(5, "AQjmsProducer.publish", "topic: "+
   ((AQjmsDestination)topic).getCompleteName());
      dest_topic = (AQjmsDestination)topic;
    }
    else
      AQjmsError.throwInvalidDestEx(166);
    }

    enqueue(dest_topic, AQjmsConstants.TOPIC, message, deliveryMode, 
       priority, timeToLive, seq_deviation, relative_msg_id, 
       immediate_visibility, recipient_list);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-5", "exit");
}

public synchronized void publish(Topic topic, Message message, 
       AQjmsAgent[] recipient_list)
  throws JMSException
{
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-7", "entry");
  publish(topic, message, del_mode, m_priority, m_timetolive, null, null, 
      false, recipient_list);
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-7", "exit");
}

public synchronized void publish(Topic topic, Message message,
       AQjmsAgent[] recipient_list, int deliveryMode, int priority, 
                                 long timeToLive) throws JMSException
{
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-9", "entry");
  publish(topic, message, deliveryMode, priority, timeToLive,
            null, null,  false, recipient_list);
  AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-9", "exit");
}

/**
 * Works out immediate visibility from whether the session is in a transaction. A topic-role
 * producer is refused with error 107.
 */
public synchronized void send(Message message) throws JMSException
{
  boolean immediate_visibility = false;
  AQjmsOracleDebug.trace(4, "AQjmsProducer.send-1", "entry");

  checkProducerClosed();

  // if no txn then immediate visibility
  if (!jms_sess.isInTransaction(true))
    immediate_visibility = true;

  if (type != AQjmsConstants.QUEUE)
    AQjmsError.throwEx(107, "TopicPublisher");

  send(prod_dest, message, del_mode, m_priority, m_timetolive, null, null,
     immediate_visibility);
  AQjmsOracleDebug.trace(4, "AQjmsProducer.send-1", "exit");
}

public synchronized void send(Message message, int deliveryMode, 
  int priority, long timeToLive) throws JMSException
{
  boolean immediate_visibility = false;
  AQjmsOracleDebug.trace(4, "AQjmsProducer.send-2", "entry");

  checkProducerClosed();

  // if no txn then immediate visibility
  if (!jms_sess.isInTransaction(true))
    immediate_visibility = true;

  if (type != AQjmsConstants.QUEUE)
    AQjmsError.throwEx(107, "TopicPublisher");

  send(prod_dest, message, deliveryMode, priority, timeToLive, null, null,
      immediate_visibility);
  AQjmsOracleDebug.trace(4, "AQjmsProducer.send-2", "exit");
}

/**
 * No role check: an explicit queue is accepted from either kind of producer, and a null queue
 * falls back to prod_dest.
 */
public synchronized void send(Queue queue, Message message) 
  throws JMSException
{
  boolean immediate_visibility = false;
  AQjmsOracleDebug.trace(4, "AQjmsProducer.send-3", "entry");

  checkProducerClosed();

  // if no txn then immediate visibility
  if (!jms_sess.isInTransaction(true))
    immediate_visibility = true;

  send(queue, message, del_mode, m_priority, m_timetolive, null, null,
                         immediate_visibility);

  AQjmsOracleDebug.trace(4, "AQjmsProducer.send-3", "exit");
}


public synchronized void send(Queue queue, Message message,
          int deliveryMode, int priority, long timeToLive) throws JMSException
{
  boolean immediate_visibility = false;
  AQjmsOracleDebug.trace(4, "AQjmsProducer.send-4", "entry");

  checkProducerClosed();

  // if no txn then immediate visibility
  if (!jms_sess.isInTransaction(true))
    immediate_visibility = true;

  send(queue, message, deliveryMode, priority, timeToLive, null, 
    null, immediate_visibility);
  AQjmsOracleDebug.trace(4, "AQjmsProducer.send-4", "exit");
}


/**
 * A null queue uses prod_dest if it has a queue name, otherwise error 143. An explicit queue with
 * a null name gives error 143, and a queue that is not an AQjmsDestination gives error 125.
 * Recipient lists are never passed on the queue path.
 */
synchronized void send(Queue queue, Message message,
      int deliveryMode, int priority, long timeToLive, 
      Integer seq_deviation, byte[] relative_msg_id, 
       boolean immediate_visibility) throws JMSException
{
  AQjmsDestination dest_queue = null;
  AQjmsOracleDebug.trace(4, "AQjmsProducer.send-main", "entry");

  checkProducerClosed();

  if (message == null)
    AQjmsError.throwEx(133);

  // verify whether the destination is valid
  if (queue == null) 
  {
    if ((prod_dest != null) && (prod_dest.getQueueName() != null))
    {
    AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "prod_dest: "+
         prod_dest.getCompleteName());
      dest_queue = prod_dest;
    }
    else
    {
      AQjmsError.throwInvalidDestEx(143);
    }
  }
  else 
  {
    if (queue.getQueueName() == null)
      AQjmsError.throwInvalidDestEx(143);
    else
    {
      if (queue instanceof AQjmsDestination)
      {
        AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "queue: "+
           ((AQjmsDestination)queue).getCompleteName());
        dest_queue = ((AQjmsDestination)queue);
      }
      else
      {
        AQjmsError.throwInvalidDestEx(125);    
      }
    }
  }

  AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "dest_queue: "+
           dest_queue.getCompleteName());

  enqueue(dest_queue, AQjmsConstants.QUEUE, message, deliveryMode, 
     priority,timeToLive, seq_deviation, relative_msg_id, 
      immediate_visibility, null);

  AQjmsOracleDebug.trace(4, "AQjmsProducer.send-main", "exit");

}

public synchronized void setDeliveryMode(int deliveryMode) throws JMSException
{
  checkProducerClosed();

  // Any value other than the two JMS delivery modes is rejected with error 101 and the stored mode
  // is left unchanged.
  if ((deliveryMode != DeliveryMode.PERSISTENT) && 
      (deliveryMode != DeliveryMode.NON_PERSISTENT))
    AQjmsError.throwEx(101, Integer.toString(deliveryMode));

  del_mode = deliveryMode;
}

public synchronized void setDisableMessageID(boolean value) 
  throws JMSException
{ 
  checkProducerClosed();
  msgid_disabled = value;
}

public synchronized void setDisableMessageTimestamp(boolean value) 
  throws JMSException
{
  checkProducerClosed();
  timestamp_disabled = value;
}

public synchronized void setPriority(int priority) throws JMSException
{
  checkProducerClosed();
  // Not range-checked here. Compliant mode maps JMS-body priorities in enqueue.
  m_priority = priority;
}

public synchronized void setTimeToLive(long timeToLive) throws JMSException
{
  checkProducerClosed();
  // In milliseconds. 0 or -1 means no expiration, and other values are truncated to whole seconds
  // in enqueue.
  m_timetolive = timeToLive;
}

// Oracle specific API
public synchronized void setTransformation(String transformation)
{
  // Has no closed check. It applies to every enqueue that follows, through ocienq or the
  // 8.2-compatible bind.
  transfxm = transformation;
}


// JMS 1.1 unified-domain methods, handed on to the queue/topic forms.

public Destination getDestination() throws JMSException
{
  // Delegates by role, so the closed check and role check come from getTopic or getQueue.
  return (type == AQjmsConstants.TOPIC) ? (Destination) getTopic() : (Destination) getQueue();
}

// A producer without a destination of its own sends to queues and topics alike.
private boolean toTopic(Destination destination)
{
  // For example, a topic-role producer given null routes to publish, while any non-null
  // destination is classified by the session whatever the producer's role.
  return (destination == null) ? (type == AQjmsConstants.TOPIC) : AQjmsSession.isTopicDest(destination);
}

public void send(Destination destination, Message message) throws JMSException
{
  // A null destination survives the cast and then selects prod_dest inside the main send or
  // publish.
  if (toTopic(destination))
    publish((Topic) destination, message);
  else
    send((Queue) destination, message);
}

public void send(Destination destination, Message message, int deliveryMode,
                 int priority, long timeToLive) throws JMSException
{
  if (toTopic(destination))
    publish((Topic) destination, message, deliveryMode, priority, timeToLive);
  else
    send((Queue) destination, message, deliveryMode, priority, timeToLive);
}

}
