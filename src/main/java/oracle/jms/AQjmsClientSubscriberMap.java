package oracle.jms;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * In J2EE-compliant mode, the durable subscriptions known in this JVM, by client id and
 * subscription name, with whether a subscriber is open on each. A subscription may have only
 * one open subscriber, and may not be unsubscribed while it has one (error 230).
 */
class AQjmsClientSubscriberMap
{
  /**
   * Every method here synchronizes on this lock, so a caller holding it from getMapLock can make
   * several calls as one step.
   */
  private static final Object map_lock = new Object();
  private static final Hashtable map = new Hashtable();

  static Object getMapLock()
  {
    return map_lock;
  }

  private static String key(String clientID, String subsName)
  {
    // For example client "c1" and subscription "sub" give "c1:sub"; a null part appears as "null".
    return clientID + ":" + subsName;
  }

  /**
   * Records a new open subscriber and returns the earlier entry under that name, or null.
   */
  static AQjmsCliSubMapEntry createClientSubscriber(String clientID, String subsName, Topic topic,
                                                    String selector, boolean noLocal,
                                                    String connectionID, String transformation)
    throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsClientSubscriberMap.createClientSubscriber", "entry");
    synchronized (map_lock)
    {
      AQjmsCliSubMapEntry old = (AQjmsCliSubMapEntry) map.get(key(clientID, subsName));

      // Only an inactive entry is replaced, and it is returned so that recoverClientSubscriber can
      // put it back.
      if (old != null && old.m_active)
        AQjmsError.throwEx(230);
      map.put(key(clientID, subsName),
              new AQjmsCliSubMapEntry(topic, selector, noLocal, connectionID, transformation));
      AQjmsOracleDebug.trace(5, "AQjmsClientSubscriberMap.createClientSubscriber", "exit");
      return old;
    }
  }

  /**
   * Opens a subscriber on an existing subscription: returns the entry that remembers its
   * selector, or null when the map did not know it (it is then recorded without a selector).
   */
  static AQjmsCliSubMapEntry addClientSubscriber(String clientID, String subsName, Topic topic)
    throws JMSException
  {
    synchronized (map_lock)
    {
      AQjmsCliSubMapEntry entry = (AQjmsCliSubMapEntry) map.get(key(clientID, subsName));

      if (entry == null)
      {
        // The new entry is active from its constructor, with no selector, noLocal false, and no
        // connection or transformation.
        map.put(key(clientID, subsName), new AQjmsCliSubMapEntry(topic, null, false, null, null));
        return null;
      }
      if (entry.m_active)
        AQjmsError.throwEx(230);
      entry.m_active = true;
      return entry;
    }
  }

  static void removeClientSubscriber(String clientID, String subsName)
  {
    synchronized (map_lock)
    {
      // Removes the entry whether or not a subscriber is open on it.
      map.remove(key(clientID, subsName));
    }
  }

  /** Puts back the entry that createClientSubscriber replaced. */
  static void recoverClientSubscriber(String clientID, String subsName, AQjmsCliSubMapEntry entry)
  {
    synchronized (map_lock)
    {
      // createClientSubscriber replaces only inactive entries, so this restores the state the
      // entry had.
      entry.m_active = false;
      map.put(key(clientID, subsName), entry);
    }
  }

  static void unsubscribeClientSubscriber(String clientID, String subsName) throws JMSException
  {
    synchronized (map_lock)
    {
      AQjmsCliSubMapEntry entry = (AQjmsCliSubMapEntry) map.get(key(clientID, subsName));

      // An unknown name is not an error; nothing is removed.
      if (entry != null && entry.m_active)
        AQjmsError.throwEx(230);
      map.remove(key(clientID, subsName));
    }
  }

  /** Marks the subscriber of a subscription closed; false when the map does not know it. */
  static boolean deactivateClientSubscriber(String clientID, String subsName)
  {
    synchronized (map_lock)
    {
      AQjmsCliSubMapEntry entry = (AQjmsCliSubMapEntry) map.get(key(clientID, subsName));

      if (entry == null)
        return false;
      entry.m_active = false;
      return true;
    }
  }
}
