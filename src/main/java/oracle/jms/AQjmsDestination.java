package oracle.jms;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.naming.Reference;
import javax.naming.Referenceable;

import oracle.AQ.AQException;
import oracle.AQ.AQOracleQueue;

/**
 * One class serves as queue, topic and their temporary forms. The type field decides whether
 * getQueueName or getTopicName answers, and is_temp marks temporary use.
 */
public class AQjmsDestination implements Queue,  Topic, 
                                         Referenceable,
                                         Serializable,
                                         TemporaryQueue, TemporaryTopic
{
  private int type;
  private String owner;
  private String name;
  private String table;
  private int pload_type;
  private String p_data_type;
  private AQjmsDestinationProperty property;
  private Hashtable dest_properties;
  private Hashtable trans_list;
  private boolean secure;
  private boolean is_temp;

 /*
  * Create a destination with a default destination property
  */

  AQjmsDestination(String owner, String name, int dest_type, 
                    int payload_type, String adt_type, 
                    String table, boolean is_secure)
                                               throws JMSException
  {
     this.owner  = owner;
     this.name = name;
     this.type = dest_type;
     // For payload type 2, the value of AQjmsConstants.DESTPLOAD_USERADT, adt_type is discarded
     // and p_data_type is null.
     if (payload_type == AQjmsConstants.DESTPLOAD_USERADT)
       p_data_type = null;
     else
       p_data_type = adt_type;

     this.pload_type = payload_type;
     // Each destination built this way gets its own default property object.
     this.property = new AQjmsDestinationProperty(); 
     this.table = table;
     // The trans table starts empty and belongs to this destination alone.
     this.trans_list = new Hashtable();
     this.secure = is_secure;
     // Destinations are never temporary at construction; makeTemp sets the flag afterwards.
     this.is_temp = false;
  }

 /*
  * Create a destination with the given destination property
  */

  AQjmsDestination(String owner, String name, 
                    int dest_type,
                    int payload_type, String adt_type, 
                    AQjmsDestinationProperty dest_property, 
                    String table, boolean is_secure)
                                        throws JMSException
  {
     this.owner  = owner;
     this.name = name;
     this.type = dest_type;
     if (payload_type == AQjmsConstants.DESTPLOAD_USERADT)
       p_data_type = null;
     else
       p_data_type = adt_type;

     this.pload_type = payload_type;
     // The caller's property object is stored itself and shared with the caller.
     this.property = dest_property;
     this.table = table;
     this.trans_list = new Hashtable();
     this.secure = is_secure;
     this.is_temp = false;
  }

/**
 * Alter a destination
 * @param session     Session for the call
 * @param dest_property alteration property
 *
 * @exception JMSException  JMS destination property cannot be altered
 **/

  public void alter(Session session, 
                    AQjmsDestinationProperty dest_property) throws JMSException
  {
    // Every administrative call builds a fresh AQOracleQueue from this destination's fields, runs
    // one operation, then closes it. session must be an AQjmsSession or the cast fails.
    AQOracleQueue aq_queue  = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session,
                                   this.owner, this.name, this.table,
                                   this.property,
                                   this.pload_type, 
                                   this.p_data_type, this.secure);
      // this.property is not replaced, so later calls still pass the property held before the
      // alteration.
      aq_queue.alterQueue(dest_property);
      aq_queue.close();
    }
    catch (AQException aq_ex)
    {
      try { if (aq_queue != null) aq_queue.close(); } catch (AQException ex) {}
      // Callers see only JMSException; the AQException travels inside it.
      throw new AQjmsException(aq_ex);
    }
  }

  public void alterPropagationSchedule(Session session, 
                                       String destination,
                                       Double duration, 
                                       String next_time, 
                                       Double latency) throws JMSException
  {
    AQOracleQueue aq_queue  = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session,
                                   this.owner, this.name, this.table,
                                   this.property,
                                   this.pload_type, 
                                   this.p_data_type,
                                   this.secure);
      aq_queue.alterPropagationSchedule(destination, duration, next_time, latency);
      aq_queue.close();
    }
    catch (AQException aq_ex)
    {
      try { if (aq_queue != null) aq_queue.close(); } catch (AQException ex) {}
      throw new AQjmsException(aq_ex);
    }
  }

  /**
   * The copy is built with a new default property, not this.property, and is never temporary even
   * if this one is.
   */
  public AQjmsDestination cloneDestination() throws JMSException
  {
     AQjmsDestination c_dest = null;

     c_dest = new AQjmsDestination(this.owner, this.name, this.type,
                                   this.pload_type, 
                                   this.p_data_type, 
                                   this.table, this.secure);
     // Hashtable.clone is shallow: the copy gets its own table, but keys and values are shared
     // with this destination.
     c_dest.setTransTable((Hashtable)(this.trans_list).clone());
     return c_dest;
  }

 /**
  * For a temporary destination, delete the destination
  */
  public void delete() throws JMSException
  {
     // On a non-temporary destination this does nothing.
     if (this.is_temp) 
     {
       AQjmsConnection.findCloseTemp(this);
     }
  }

/**
 * Disable propagation schedule through JMS
 * @param session     Session for the call
 * @param destination Destination database link for the schedule
 *
 * @exception JMSException  Propagation schedule cannot be disabled
 **/

  public void disablePropagationSchedule(Session session, String destination) 
    throws JMSException
  {

    AQOracleQueue aq_queue  = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session,
                                   this.owner, this.name, this.table,
                                   this.property,
                                   this.pload_type, 
                                   this.p_data_type,
                                   this.secure);
      aq_queue.disablePropagationSchedule(destination);
      aq_queue.close();
    }
    catch (AQException aq_ex)
    {
      try { if (aq_queue != null) aq_queue.close(); } catch (AQException ex) {}
      throw new AQjmsException(aq_ex);
    }
  }


/**
 * Drop a destination
 * @param session     Session for the call
 *
 * @exception JMSException  JMS destination cannot be dropped
 **/

  public void drop(Session session) throws JMSException
  {
    AQOracleQueue aq_queue  = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session,
                                   this.owner, this.name, this.table,
                                   this.property,
                                   this.pload_type, 
                                   this.p_data_type,
                                   this.secure);
      aq_queue.drop();
      aq_queue.close();
    }
    catch (AQException aq_ex)
    {
      try { if (aq_queue != null) aq_queue.close(); } catch (AQException ex) {}
      throw new AQjmsException(aq_ex);
    }
  }

/**
 * Enable propagation schedule through JMS
 * @param session     Session for the call
 * @param destination Destination database link for the schedule
 *
 * @exception JMSException  Propagation schedule cannot be enabled
 **/

  public void enablePropagationSchedule(Session session, String destination) 
    throws JMSException
  {
    AQOracleQueue aq_queue  = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session,
                                   this.owner, this.name, this.table,
                                   this.property,
                                   this.pload_type, 
                                   this.p_data_type,
                                   this.secure);
      aq_queue.enablePropagationSchedule(destination);
      aq_queue.close();
    }
    catch (AQException aq_ex)
    {
      try { if (aq_queue != null) aq_queue.close(); } catch (AQException ex) {}
      throw new AQjmsException(aq_ex);
    }
  }

  String getAdtType()
  {
     return this.p_data_type;
  }

  public String getCompleteName()
  {
     String ret = null;

     // A null or empty owner yields the bare name; owner "APP" and name "ORDERS" give
     // "APP.ORDERS".
     if (this.owner == null || this.owner.equals(""))
       ret = this.name;
     else
       ret = this.owner + "." + this.name;

     return ret;
  }

  public String getCompleteTableName()
  {
     String ret = null;

     // Same rule with the table name: owner "APP" and table "QT" give "APP.QT".
     if (this.owner == null || this.owner.equals(""))
       ret = this.table;
     else
       ret = this.owner + "." + this.table;

     return ret;
  }


  int getPloadType()
  {
     return this.pload_type;
  }

  AQjmsDestinationProperty getProperty()
  {
     return property;
  }

  public java.lang.String getQueueName() throws JMSException
  {
    // A topic destination returns null here rather than throwing.
    if (type == AQjmsConstants.QUEUE)
      return this.name;
    else
    {
      AQjmsOracleDebug.println("Type: "+type);
      return null; 
    }
  }

  /**
   * The owner is returned whatever the type, so a topic also answers this.
   */
  public java.lang.String getQueueOwner() throws JMSException
  {
     return this.owner;
  }

  String getQueueTableName()
  {
     return this.table;
  }

  public javax.naming.Reference getReference()
  {
     // The reference holds only the class name and the factory class name. A null factory location
     // means the factory class is loaded from the local class path.
     return new Reference("oracle.jms.AQjmsDestination", "oracle.jms.AQjmsDestinationFactory", null);
  }

  public String getTopicName() throws JMSException
  {
    if (type == AQjmsConstants.TOPIC)
      return this.name;
    else
    {
      AQjmsOracleDebug.println("Type: "+type);
      return null;
    }
  }
 
 
  public String getTopicOwner() throws JMSException
  {
     return this.owner;
  }
 
  Hashtable getTransTable()
  {
     return this.trans_list;
  }

/**
 * Manage privileges on destination - grant
 * @param session     Session for the call
 * @param privilege   privilege to grant
 * @param grantee     either user or role name
 * @param grant_option flag if the privilege is granted with "with grant
 *                     option" or not
 *
 * @exception JMSException  privilege cannot be granted
 **/

  public void grantQueuePrivilege (Session session, String privilege, 
                                   String grantee, boolean grant_option) 
                                 throws JMSException
  {

    AQOracleQueue aq_queue  = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session,
                                   this.owner, this.name, this.table,
                                   this.property,
                                   this.pload_type, 
                                   this.p_data_type,
                                   this.secure);
      aq_queue.grantQueuePrivilege(privilege, grantee, grant_option);
      aq_queue.close();
    }
    catch (AQException aq_ex)
    {
      try { if (aq_queue != null) aq_queue.close(); } catch (AQException ex) {}
      throw new AQjmsException(aq_ex);
    }
  }

  /* Manage privileges on destination - grant */
  public void grantTopicPrivilege (Session session, String privilege,
                                   String grantee, boolean grant_option) throws JMSException
  {
     // Topic privileges go through the same queue-privilege operation.
     grantQueuePrivilege(session, privilege, grantee, grant_option);
  }

  boolean isQueue()
  {
     return this.type == AQjmsConstants.QUEUE;
  }

  public boolean isSecure()
  {
    return secure;
  }

  boolean isTemp()
  {
    return this.is_temp;
  }

  boolean isTopic()
  {
     return this.type == AQjmsConstants.TOPIC;
  }

  void makeTemp()
  {
     this.is_temp = true;
  }

/**
 * Manage privileges on destination - revoke
 * @param session     Session for the call
 * @param privilege   privilege to revoke
 * @param grantee     either user or role name
 *
 * @exception JMSException  privilege cannot be revoked
 **/
 
  public void revokeQueuePrivilege (Session session, String privilege,
                                    String grantee)
                                 throws JMSException
  {

    AQOracleQueue aq_queue  = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session,
                                   this.owner, this.name, this.table,
                                   this.property,
                                   this.pload_type, 
                                   this.p_data_type,
                                   this.secure);
      aq_queue.revokeQueuePrivilege(privilege, grantee);
      aq_queue.close();
    }
    catch (AQException aq_ex)
    {
      try { if (aq_queue != null) aq_queue.close(); } catch (AQException ex) {}
      throw new AQjmsException(aq_ex);
    }
  }

  /* Manage privileges on destination - revoke */
  public void revokeTopicPrivilege(Session session, 
                                   String privilege,
                                   String grantee) throws JMSException
  {
    // Topic revocation goes through the same queue-privilege operation.
    revokeQueuePrivilege(session, privilege, grantee);
  }

/**
 * Set schedule for message propagation through JMS
 * @param  session     Session for the call
 * @param  destination Destination database link for the schedule 
 * @param  start_time  The date of the first propagation
 * @param  duration    Window of service for the propagation window in seconds
 * @param  next_time   A date expression specifying when the next window
 *                     of service will occur
 * @param  latency     Maximum wait time in seconds for propagation when
 *                     there is one or more messages for the destination
 *
 * @exception JMSException  Propagation schedule cannot be set
 **/

  public void schedulePropagation(Session session, 
                                  String destination,
                                  Date start_time, 
                                  Double duration,
                                  String next_time, Double latency)
                                 throws JMSException
  {

    AQOracleQueue aq_queue  = null;

    try
    {
     aq_queue = new AQOracleQueue((AQjmsSession)session,
                                  this.owner, this.name, this.table,
                                  this.property,
                                  this.pload_type, 
                                  this.p_data_type, this.secure);
     // start_time, duration, next_time and latency pass through unchanged; their units and meaning
     // follow the javadoc above.
     aq_queue.schedulePropagation(destination, start_time, duration, next_time,
                                  latency);
     aq_queue.close();
    }
    catch (AQException aq_ex) 
    {
      try { if (aq_queue != null) aq_queue.close(); } catch (AQException ex) {}
      throw new AQjmsException(aq_ex);
    }

  }

  /**
   * Stores the given table itself, not a copy, so later changes by the caller are seen here.
   * cloneDestination passes a fresh clone.
   */
  void setTransTable(Hashtable t_list)
  {
    trans_list = t_list;
  }

/**
 * Start a destination
 * @param session     Session for the call
 * @param enqueue     if true, set destination to enqueue enabled 
 * @param dequeue     if true, set destination to dequeue enabled 
 *
 * @exception JMSException  JMS destination cannot be started
 **/

  public void start(Session session, boolean enqueue, boolean dequeue)
                                                throws JMSException
  {
    AQOracleQueue aq_queue  = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session,this.owner, this.name, 
                                    this.table, this.property,
                                    this.pload_type,this.p_data_type, 
                                    this.secure);
      aq_queue.start(enqueue, dequeue);
      aq_queue.close();
    }
    catch (AQException aq_ex)
    {
      try { if (aq_queue != null) aq_queue.close(); } catch (AQException ex) {}
      throw new AQjmsException(aq_ex);
    }
  }

/**
 * Stop a destination
 * @param session     Session for the call
 * @param enqueue     if true, set destination to enqueue disabled 
 * @param dequeue     if true, set destination to dequeue disabled 
 *
 * @exception JMSException  JMS destination cannot be stopped
 **/

  public void stop(Session session, boolean enqueue, boolean dequeue,
                   boolean wait) throws JMSException
  {
    AQOracleQueue aq_queue  = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session,
                                   this.owner, this.name, this.table,
                                   this.property,
                                   this.pload_type, this.p_data_type,
                                   this.secure);
      // The wait flag passes through to the queue stop unchanged.
      aq_queue.stop(enqueue, dequeue, wait);
      aq_queue.close();
    }
    catch (AQException aq_ex)
    {
      try { if (aq_queue != null) aq_queue.close(); } catch (AQException ex) {}
      throw new AQjmsException(aq_ex);
    }
  }

  public String toString()
  {
     String ret = null;

     // Gives the same text as getCompleteName, so keep the two in step.
     if (this.owner == null || this.owner.equals(""))
       ret = this.name;
     else
       ret = this.owner + "." + this.name;

     return ret;
  }


/**
 * Unschedule propagation of messages for a destination
 * @param session     Session for the call
 * @param destination Destination database link for the schedule
 *
 * @exception JMSException  propagation could not be unscheduled
 **/


  public void unschedulePropagation(Session session, String destination) 
                                               throws JMSException
  {

    AQOracleQueue aq_queue  = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session,
                                   this.owner, this.name, this.table,
                                   this.property,
                                   this.pload_type, 
                                   this.p_data_type,
                                   this.secure);
      aq_queue.unschedulePropagation(destination);
      aq_queue.close();
    }
    catch (AQException aq_ex)
    {
      try { if (aq_queue != null) aq_queue.close(); } catch (AQException ex) {}
      throw new AQjmsException(aq_ex);
    }
  }


}
