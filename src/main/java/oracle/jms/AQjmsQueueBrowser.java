package oracle.jms;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.Session;

/**
 * Serves as both the browser and its own enumeration, so every call to getEnumeration shares one
 * cursor and a message consumed by one enumeration is gone for the others.
 */
public class AQjmsQueueBrowser implements QueueBrowser,
                                          Enumeration
{




  QueueReceiver receiver;
  byte[]        next_msg_id;
  int           dequeue_mode;
  int           browse_counter;
  boolean       sel_msgid_flag = false;  /* By Message Id Selector */
  AQjmsSession  jms_sess;
  AQjmsSelector b_selector;
  AQjmsDestination  jms_dest;
  AQjmsMessage  msg = null;
  AQjmsMessage  new_msg = null;
  /**
   * Keys and values are both the message id string, so browsing the same id twice keeps one entry.
   */
  Hashtable     msgid_seen = null;        /* To hold browsed msgids
                                            * for purging them.*/

  // -----------------------------------------------------
  // constructor
  // -----------------------------------------------------


  AQjmsQueueBrowser(Session session,
                    Destination destination,
                    int dest_type,
		    int     deq_mode,
                    String      consumer_name,
                    AQjmsSelector selector,
                    Object payload_factory)  throws JMSException
  {
    jms_sess = (AQjmsSession) session;
    dequeue_mode = deq_mode;
    jms_dest = (AQjmsDestination) destination;
    b_selector = selector;
    msgid_seen = new Hashtable();

    // create a receiver for dequeueing
    receiver = new AQjmsConsumer(jms_sess,
                                 destination,
                                 dest_type,
                                 deq_mode,
                                 consumer_name,
                                 payload_factory,
                                 selector,
                                 null); /* Queue Browse */
  }


  // -----------------------------------------------------
  // methods from the javax.jms.QueueBrowser interface
  // -----------------------------------------------------

  // --------------------------------------
  // close
  // --------------------------------------
  /**
   * Closes the receiver and notifies the session. Errors are ignored.
   */
  public void close()
  {
    // Each step has its own try so a failure closing the receiver still lets the session drop this
    // browser; both failures are swallowed.
    try
    {
      AQjmsOracleDebug.trace(5, "AQjmsQueueBrowser.close", "closing receiver");
      receiver.close();
    } catch (Exception e) {}

    try
    {
      // notify the session
      AQjmsOracleDebug.trace(5, "AQjmsQueueBrowser.close", "closing the browser");
      jms_sess.closeQueueBrowser(this);
    } catch (Exception e) {}
  }



  // --------------------------------------
  // getEnumeration
  // --------------------------------------
  /**
   * Gets an enumeration for browsing the current queue messages in the
   * order they would be received.
   *
   * @return    An enumeration for browsing the messages.
   *
   * @exception JMSException  Due to an internal error.
   */
  public Enumeration getEnumeration() throws JMSException
  {
    // No new cursor is made: browsing resumes where the last hasMoreElements or nextElement left
    // off.
    return this;
  }


  // --------------------------------------
  // getMessageSelector
  // --------------------------------------
  /**
   * Gets the queue browser's message selector expression.
   *
   * @return  The Queue Browser's message selector.
   *
   * @exception       JMSException  Due to an internal error.
   */
  public String getMessageSelector() throws JMSException
  {
    return receiver.getMessageSelector();
  }


  // --------------------------------------
  // getQueue
  // --------------------------------------
  /**
   * Gets the queue associated with this queue browser.
   *
   * @return  The queue associated with this browser.
   *
   * @exception       JMSException  Due to an internal error.
   */
  public Queue getQueue() throws JMSException
  {
    // check the state of the instance variable
    if (jms_dest != null)
      return jms_dest;
    else
      AQjmsError.throwEx(143);
    return null;
  }

  /**
   * Gets the Transformation associated with this browser.
   *
   * @return the transfomation name
   */
  public String getTransformation()
  {
    return ((AQjmsConsumer) receiver).getTransformation();
  }

  // --------------------------------------
  // hasMoreElements
  // --------------------------------------
  /** Test if there are more elements.
   *
   */
   public boolean hasMoreElements()
   {
     // Once a message-id selector's match has been handed out, the browse is over; no further
     // receive is tried.
     if (sel_msgid_flag && msg == null)
     {
       AQjmsOracleDebug.trace(4,"AQjmsQueueBrowser.hasMoreElements",
                 "null message returned from receive-deq by msgid");
       return false;
     }
     // A message prefetched by an earlier call is still waiting for nextElement, so repeated calls
     // do not receive again.
     if (msg != null)
     {
       AQjmsOracleDebug.trace(5,"AQjmsQueueBrowser.hasMoreElements",
                 "message already exists");
       return true;
     }
     try
     {
       // Never blocks; a null here means no message matches right now, not that the queue is
       // closed.
       msg  = (AQjmsMessage) receiver.receiveNoWait();
       if (msg == null)
       {
         AQjmsOracleDebug.trace(4,"AQjmsQueueBrowser.hasMoreElements",
                 "null message returned from receive");
         return false;
       }
     }
     catch (JMSException ex)
     {
       // Receive failures are reported as the end of the enumeration because the Enumeration
       // contract cannot throw a checked exception.
       AQjmsOracleDebug.traceEx(3,"AQjmsQueueBrowser.hasMoreElements - no message", ex);
       if (ex.getLinkedException() != null)
         AQjmsOracleDebug.traceEx(3,"AQjmsQueueBrowser.hasMoreElements - no message- linked ex", ex.getLinkedException());
       return false;
     }
     AQjmsOracleDebug.trace(4,"AQjmsQueueBrowser.hasMoreElements",
                 "received message");

    if (b_selector != null &&
        b_selector.getSelectorType() == AQjmsConstants.SEL_MSGID)
      sel_msgid_flag = true;

    // The prefetched message stays in msg until nextElement hands it out.
    return true;
  }

  // --------------------------------------
  // nextElement
  // --------------------------------------
  /**
   * returns the next element in the enumeration.
   */

 public Object nextElement() throws NoSuchElementException
  {
    AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.nextElement", "entry");
    try
    {
      // Handing out the prefetched message and clearing msg keeps the next hasMoreElements from
      // returning it twice.
      if (msg != null)
      {
        new_msg = msg;
        msg = null;
      }
      else
      {
        /* do not attempt to receive a new message when a select 
         * by message id already dequeued the message 
         */
        if (sel_msgid_flag)
        {
          AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.nextElement", "no such element exception - deq by msgid");
          throw new NoSuchElementException();
        }
        // Reached when nextElement is called without a prior hasMoreElements; the receive is done
        // here instead.
        new_msg  = (AQjmsMessage) receiver.receiveNoWait();
        if (new_msg == null)
        {
          AQjmsOracleDebug.trace(3, "AQjmsQueueBrowser.nextElement", "No such element exception");
          throw new NoSuchElementException();
        }
      }
      AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.nextElement", "exit");

      /* A selector by message id (30) matches at most one message,
       * so no further message is received
       */
      if (b_selector != null &&
          b_selector.getSelectorType() == AQjmsConstants.SEL_MSGID)
        sel_msgid_flag = true;

      /* save the msg id's in the hash table for purging them
       * when purgeSeen() is called.
       */
      try
      {
        // Only ids of messages actually returned are recorded, so purgeSeen removes only what the
        // caller was given.
        String id = new_msg.getJMSMessageID();
        msgid_seen.put(id, id);
      }
      catch (JMSException aq_ex)
      {
        // A missing id is only traced; the message is still returned but will not be purged.
        AQjmsOracleDebug.traceEx(3,"AQjmsQueueBrowser.nextElement", aq_ex);
      }
      return new_msg;
    }
    catch (JMSException aq_ex)
    {
      AQjmsOracleDebug.traceEx(3,"AQjmsQueueBrowser.nextElement", aq_ex);
      // Checked JMS errors become NoSuchElementException to fit the Enumeration signature.
      throw new NoSuchElementException();
    }
  }

  // --------------------------------------
  // purgeSeen - purges all the saved msgid's
  // when the browse mode is LOCKED
  // --------------------------------------
  /**
   * This method purges all the messages that have been browsed
   * using a queue browser, when the dequeue mode is LOCKED.
   *
   * @exception JMSException  Due to an internal error.
   */

  public void purgeSeen() throws JMSException
  {
    // Purging is allowed only in dequeue mode 2; any other mode raises error 124 before anything
    // is removed.
    String  ptype = null;
    int     pload_type = 0;

    AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.purgeSeen", "entry");
    // 2: LOCKED dequeue mode
    if (dequeue_mode != 2)
    {
      AQjmsOracleDebug.trace(3,"AQjmsQueueBrowser.purgeSeen", "invalid dequeue mode, not LOCKED");
      AQjmsError.throwEx(124);
    }

    // The payload type code passed to the consumer is chosen from the destination's ADT type name,
    // compared without regard to case.
    ptype = jms_dest.getAdtType();    
    // select the payload representation: 1 = JMS, 3 = ANYDATA, 2 = ADT
    if ( ptype.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
       ptype.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
       ptype.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
       ptype.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
       ptype.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
       ptype.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
    {
      pload_type = AQjmsConstants.DESTPLOAD_JMSTYPE;
    }
    else
    {
      if (ptype.equalsIgnoreCase("SYS.ANYDATA"))
      {
        pload_type = AQjmsConstants.DESTPLOAD_ANYDATA;
      }
      else
      {
        pload_type = AQjmsConstants.DESTPLOAD_USERADT;
      }
    }


    ((AQjmsConsumer)receiver).purgeSeen(msgid_seen, pload_type);

    // clear out the table
    msgid_seen.clear();

    AQjmsOracleDebug.trace(4, "AQjmsQueueBrowser.purgeSeen", "purged");
  }

  /**
   * Sets the Transformation for this browser. The specified transformation will
   * converts the payload into type specified by the transformation before
   * delivering the message on dequeue.
   *
   * @param transformation  the Transfomation to be set.
   */
  public void setTransformation(String transformation)
  {
    ((AQjmsConsumer) receiver).setTransformation(transformation);
  }

}
