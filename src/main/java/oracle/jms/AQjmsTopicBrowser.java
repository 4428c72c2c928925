/*
 * Browses a topic through an AQjmsConsumer receiver built with the given dequeue mode and
 * selector, and serves as its own Enumeration. hasMoreElements prefetches one message into msg,
 * which nextElement hands out before it receives again. The id of each message nextElement returns
 * is recorded in msgid_seen. With a message-id selector, a flag set after the first message stops
 * further receives. purgeSeen, allowed only in dequeue mode 2, passes the recorded ids to the
 * consumer and then forgets them.
 */
package oracle.jms;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;

public class AQjmsTopicBrowser implements TopicBrowser, 
                                          Enumeration
{ 
 TopicReceiver       receiver = null;
 byte[]              next_msg_id = null;
 int                 dequeue_mode = 0;
 int                 browse_counter = 0;
 /**
  * Set once a message has been received under a message-id selector; after that, no further
  * receive is attempted.
  */
 boolean             sel_msgid_flag = false;
 AQjmsSession        jms_sess = null;
 AQjmsSelector       b_selector = null;
 AQjmsDestination    jms_dest = null;
 /**
  * Message prefetched by hasMoreElements and not yet returned; new_msg is the one nextElement last
  * returned.
  */
 AQjmsMessage        msg = null;
 AQjmsMessage        new_msg = null;
 /**
  * Ids of returned messages, each stored as both key and value.
  */
 Hashtable           msgid_seen = null;

 AQjmsTopicBrowser(Session session, Destination destination, 
                   int dest_type, int deq_mode, String consumer_name, 
                   AQjmsSelector selector, Object payload_factory)
                   throws JMSException
  {
    jms_sess = (AQjmsSession)session;
    dequeue_mode = deq_mode;
    jms_dest = (AQjmsDestination)destination;
    b_selector = selector;
    msgid_seen = new Hashtable();
    receiver = new AQjmsConsumer(jms_sess, destination, dest_type, 
                                 deq_mode, consumer_name, payload_factory, 
                                 selector, null);
  }
  
  /**
   * Both steps run even if the first fails, and all errors are dropped, so close never throws.
   */
  public void close(){
    try 
    {
      AQjmsOracleDebug.trace(5, "AQjmsTopicBrowser.close",
         "closing receiver");
      receiver.close();
    }
    catch (Exception ex)
    {
    }
    // Now deregister the browser from the session
    try 
    {
      AQjmsOracleDebug.trace(5, "AQjmsTopicBrowser.close",
         "closing the browser");
      jms_sess.closeTopicBrowser(this);
    }
    catch (Exception ex)
    {
    }
    
  }
  
  public Enumeration getEnumeration()
  {
    return this;
  }
  
  public String getMessageSelector() throws JMSException
  {
    return receiver.getMessageSelector();
  }
  
  public Topic getTopic() throws JMSException
  {
     if (jms_dest != null)
     {
        return jms_dest;
     }
     else 
     {
        AQjmsError.throwEx(166);
        return null;
     }
  }
  
  public String getTransformation()
  {
    return ((AQjmsConsumer)receiver).getTransformation();
  }
  
  public boolean hasMoreElements()
  {
     // Example with a message-id selector: hasMoreElements receives M and sets the flag,
     // nextElement returns M, and the next hasMoreElements returns false here without receiving.
     if (sel_msgid_flag && msg == null) 
     {
         AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.hasMoreElements",
                                              "null message returned from receive-deq by msgid");
         return false;
     }
     else if (msg != null)
     {
         AQjmsOracleDebug.trace(5, "AQjmsTopicBrowser.hasMoreElements",
                "message already exists");
       return true;
     }
     else 
     {
       try {
         // receiveNoWait does not block; a message found here is kept in msg for nextElement.
         msg = (AQjmsMessage)receiver.receiveNoWait();
         if (msg != null)
         {
           AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.hasMoreElements",
                                "received message");
           // a message-id selector matches at most one message
           if (b_selector != null)
             if (b_selector.getSelectorType() == AQjmsConstants.SEL_MSGID)
               sel_msgid_flag = true;
           return true;
         }
         else {
           AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.hasMoreElements",
                                  "null message returned from receive");
         }
       }
       catch (JMSException ex)
       {
         // A receive error is reported as the end of the browse.
         AQjmsOracleDebug.traceEx(3, "AQjmsTopicBrowser.hasMoreElements - no message", ex);
         return false;
       }
     }
     return false;
  }
  
  public Object nextElement() throws NoSuchElementException {
     AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.nextElement",
              "entry");

     try
     {
        // A prefetched message is handed out first and cleared, so it is returned once.
        if (msg != null)
        {
          new_msg = msg;
          msg = null;
        }
        else 
        {
          if (sel_msgid_flag)
          {
            AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.nextElement",
                                       "no such element exception - deq by msgid");
            throw new NoSuchElementException();
          }
          // Without a prefetch, nextElement receives on its own, so it works without a preceding
          // hasMoreElements call.
          new_msg = (AQjmsMessage)receiver.receiveNoWait();
          if (new_msg == null)
          {
            AQjmsOracleDebug.trace(3, "AQjmsTopicBrowser.nextElement",
                                      "no such element exception");
            throw new NoSuchElementException();
          }
        }
        AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.nextElement",
                 "exit");
        if (b_selector != null)
         if (b_selector.getSelectorType() == AQjmsConstants.SEL_MSGID)
             sel_msgid_flag = true;
     }
     catch (JMSException aq_ex)
     {
       AQjmsOracleDebug.traceEx(3, "AQjmsTopicBrowser.nextElement",
                                    aq_ex);
       throw new NoSuchElementException();
     }
     try 
     {
       // If the id cannot be read, the message is still returned but is not recorded for
       // purgeSeen.
       String id = new_msg.getJMSMessageID();
       msgid_seen.put(id,id);
     }
     catch (JMSException aq_ex)
     {
       AQjmsOracleDebug.traceEx(3, "AQjmsTopicBrowser.nextElement",
                                    aq_ex);
     }
     return new_msg;
  }

  public void purgeSeen() throws JMSException
  {
     String ptype = null;
     int pload_type = 0;

     AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.purgeSeen",
              "entry");
     // Only dequeue mode 2, which the trace calls LOCKED, allows purging; any other mode raises
     // error 124.
     if (dequeue_mode != 2)
     {
       AQjmsOracleDebug.trace(3, "AQjmsTopicBrowser.purgeSeen",
                               "invalid dequeue mode, not LOCKED");
       AQjmsError.throwEx(124);
     }
     ptype = jms_dest.getAdtType();
     // The destination's payload type name, compared without regard to case, picks the payload
     // kind passed to the consumer: one of the six SYS.AQ$_JMS types, SYS.ANYDATA, or any other
     // user type.
     if ((ptype.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE")) ||
         (ptype.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE")) ||
         (ptype.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE")) ||
         (ptype.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE")) ||
         (ptype.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE")) ||
          (ptype.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE")))
        pload_type = AQjmsConstants.DESTPLOAD_JMSTYPE;
     else if (ptype.equalsIgnoreCase("SYS.ANYDATA"))
        pload_type = AQjmsConstants.DESTPLOAD_ANYDATA;
     else 
        pload_type = AQjmsConstants.DESTPLOAD_USERADT;
      
     ((AQjmsConsumer)receiver).purgeSeen(msgid_seen, pload_type);
     // Runs only after the consumer's purge returns, so the same ids are not purged twice; if the
     // purge throws, the ids are kept.
     msgid_seen.clear();
     AQjmsOracleDebug.trace(4, "AQjmsTopicBrowser.purgeSeen",
              "purged");
  }
    
  public void setTransformation(String transformation)
  {
    ((AQjmsConsumer)receiver).setTransformation(transformation);
  }
  
}
