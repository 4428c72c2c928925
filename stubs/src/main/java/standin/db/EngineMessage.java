/*
 * Part of the stand-in database server (package standin.db), which replaces the real database
 * here: one stored copy of a queued message (a topic message has one copy per recipient, all
 * sharing the id and the payload), with its dequeue state, seen by the rule evaluator as a row.
 */
package standin.db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

final class EngineMessage implements RuleEvaluator.Row
{
  QueueInfo queue;
  String consumer;            // recipient name (upper case), null for a single-consumer queue
  byte[] msgid;
  String corrid;
  int priority;
  int delay;                  // seconds
  long expiration;            // seconds after the message became ready, -1 none
  Timestamp enq_time;
  long ready_time;            // millis
  long seq;                   // enqueue order
  int attempts;
  int state;                  // 0 ready, 3 expired (moved to an exception queue)
  String exception_queue;
  String sender_name, sender_addr;
  int sender_protocol;
  STRUCT payload;
  STRUCT signature;           // SYS.AQ$_SIG_PROP bound at enqueue, null without one

  ServerSession owner;        // enqueuing transaction until commit
  ServerSession removed_by;   // removing dequeue, until commit / rollback
  ServerSession locked_by;    // locked browse, until commit / rollback
  boolean gone;               // no longer in its queue

  /** A copy of this message for another recipient (or queue), with fresh dequeue state. */
  EngineMessage copyFor(QueueInfo q, String cons)
  {
    EngineMessage m = new EngineMessage();
    m.queue = q;
    m.consumer = cons;
    m.msgid = msgid;
    m.corrid = corrid;
    m.priority = priority;
    m.delay = delay;
    m.expiration = expiration;
    m.enq_time = enq_time;
    m.ready_time = ready_time;
    m.seq = seq;
    m.attempts = attempts;
    m.state = state;
    m.exception_queue = exception_queue;
    m.sender_name = sender_name;
    m.sender_addr = sender_addr;
    m.sender_protocol = sender_protocol;
    m.payload = payload;
    m.signature = signature;
    m.owner = owner;
    return m;
  }

  boolean expired(long now)
  {
    return expiration >= 0 && now >= ready_time + expiration * 1000L;
  }

  // RuleEvaluator.Row

  public Object column(String name)
  {
    String n = name.toLowerCase();
    if (n.equals("msgid")) return msgid;
    if (n.equals("corrid")) return corrid;
    if (n.equals("priority")) return Integer.valueOf(priority);
    if (n.equals("enq_time")) return enq_time;
    if (n.equals("delay")) return Integer.valueOf(delay);
    if (n.equals("expiration")) return Integer.valueOf(expiration > 0 ? (int) expiration : -1);
    if (n.equals("attempts")) return Integer.valueOf(attempts);
    return null;
  }

  public Object header(String attribute)
  {
    return attr(struct(attr(payload, "HEADER")), attribute);
  }

  public Object property(String name)
  {
    try
    {
      Object props = header("PROPERTIES");
      Object[] list = props instanceof ARRAY ? ((ARRAY) props).getArray()
                      : props instanceof Object[] ? (Object[]) props : null;
      if (list == null)
        return null;
      for (Object o : list)
      {
        STRUCT p = struct(o);
        if (p == null || !name.equals(attr(p, "NAME")))
          continue;
        if (intOf(attr(p, "TYPE"), 0) == 100)
          return attr(p, "STR_VALUE");
        Object v = attr(p, "NUM_VALUE");
        if (v == null)
          return null;
        BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        if (intOf(attr(p, "JAVA_TYPE"), 0) == 20)
          return Boolean.valueOf(d.signum() != 0);
        return d;
      }
    }
    catch (SQLException e)
    {
    }
    return null;
  }

  // helpers over STRUCT values, by the attribute names of standin.db.Types

  /** A STRUCT from a bound value: a STRUCT, or an ORAData / CustomDatum turned into one. */
  static STRUCT struct(Object o)
  {
    try
    {
      if (o instanceof ORAData)
        o = ((ORAData) o).toDatum(null);
      else if (o instanceof CustomDatum)
        o = ((CustomDatum) o).toDatum(null);
    }
    catch (SQLException e)
    {
      return null;
    }
    return o instanceof STRUCT ? (STRUCT) o : null;
  }

  static Object attr(STRUCT s, String name)
  {
    if (s == null)
      return null;
    int i = Types.indexOf(s.getSQLTypeName(), name);
    Object[] a = s.getAttributes();
    return i < 0 || a == null || i >= a.length ? null : a[i];
  }

  static void set(STRUCT s, String name, Object v)
  {
    int i = Types.indexOf(s.getSQLTypeName(), name);
    if (i >= 0 && i < s.getAttributes().length)
      s.getAttributes()[i] = v;
  }

  static int intOf(Object o, int dflt)
  {
    return (int) longOf(o, dflt);
  }

  static long longOf(Object o, long dflt)
  {
    if (o instanceof Number)
      return ((Number) o).longValue();
    if (o instanceof String)
      return new BigDecimal(((String) o).trim()).longValue();
    return dflt;
  }

  /**
   * A copy of a STRUCT value, nested STRUCTs copied too (ORAData attributes turned into their
   * datum); LOBs and ARRAYs are shared by reference.
   */
  static STRUCT copy(STRUCT s)
  {
    if (s == null)
      return null;
    Object[] a = s.getAttributes() == null ? new Object[0] : s.getAttributes().clone();
    List<String> names = Types.attributes(s.getSQLTypeName());
    if (names != null && a.length < names.size())
      a = java.util.Arrays.copyOf(a, names.size());
    for (int i = 0; i < a.length; i++)
    {
      STRUCT nested = struct(a[i]);
      if (nested != null)
        a[i] = copy(nested);
    }
    return new STRUCT(s.getSQLTypeName(), a);
  }
}
