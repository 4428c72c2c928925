package oracle.jms;

import javax.jms.JMSException;

/**
 * Comparisons of subscriptions, used when a durable subscriber is created again under the same
 * name.
 */
class AQjmsUtil
{
  /** Two topics are the same when their complete names (OWNER.NAME) are, ignoring case. */
  static boolean topicEquals(AQjmsDestination t1, AQjmsDestination t2) throws JMSException
  {
    // Both arguments must be non-null, or getCompleteName() throws NullPointerException.
    return t1.getCompleteName().equalsIgnoreCase(t2.getCompleteName());
  }

  /** Two selectors are the same when both are empty (null or blank) or their texts are equal. */
  static boolean selectorEquals(String s1, String s2)
  {
    String a = (s1 == null) ? "" : s1.trim();
    String b = (s2 == null) ? "" : s2.trim();
    // Surrounding blanks are ignored but case is not: " a = 1 " equals "a = 1", while "A = 1" does
    // not.
    return a.equals(b);
  }
}
