/*
 * Part of the stand-in database server (package standin.db), which replaces the real database
 * here: the queue engine. It serves the queuing statements the JMS code sends (enqueue of JMS and
 * object payloads, dequeue, the LOB select after an enqueue, subscribers, notification
 * registration, transformation lookup) over the in-memory catalogue, with one transaction per
 * connection: enqueues show after commit, removing dequeues are undone by rollback.
 */
package standin.db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

public final class QueueEngine
{
  private static final Pattern PLSQL = Pattern.compile(
    "^\\s*begin\\s+(dbms_aqin\\.aq\\$_(?:jms_enqueue_(text|bytes|stream|map|object)_message"
    + "|enqueue_obj|enqueue_obj_no_recpl|dequeue_in)|dbms_aqjms\\.(?:aq\\$_add_subscriber"
    + "|aq\\$_alter_subscriber|aq\\$_remove_subscriber|subscriber_exists|aq\\$_register"
    + "|aq\\$_unregister|aq\\$_get_trans_type))\\s*\\(", Pattern.CASE_INSENSITIVE);
  private static final Pattern SELECT = Pattern.compile(
    "^\\s*select\\s+(?:user_data|dbms_aqin\\.aq\\$_get(clob|blob)_from_jmsanydata\\s*\\(\\s*user_data\\s*\\))"
    + "\\s+from\\s+(?:([\\w$#]+)\\.)?([\\w$#]+)\\s+where\\s+msgid\\s*=\\s*\\?\\s*$", Pattern.CASE_INSENSITIVE);
  private static final Pattern NAMED = Pattern.compile("(\\w+)\\s*=>\\s*\\?");
  /** JMS body kinds by MESSAGE_TYPE of SYS.AQ$_JMS_MESSAGE. */
  private static final List<String> KINDS = Arrays.asList("text", "bytes", "stream", "map", "object");
  private static final String GENERIC = "SYS.AQ$_JMS_MESSAGE";
  /** Failed attempts after which a message moves to its exception queue (the queue default). */
  private static final int MAX_RETRIES = 5;
  private static final RuleEvaluator.Row EMPTY_ROW = new RuleEvaluator.Row()
  {
    public Object column(String name)
    {
      return null;
    }

    public Object header(String attribute)
    {
      return null;
    }

    public Object property(String name)
    {
      return null;
    }
  };

  private QueueEngine()
  {
  }

  /** True for the statements the queue engine serves. */
  public static boolean handles(String sql)
  {
    return sql != null && (PLSQL.matcher(sql).find() || SELECT.matcher(sql).find());
  }

  public static void execute(Call call) throws SQLException
  {
    String sql = call.sql();
    Database db = call.session().database();
    EngineStore st = EngineStore.of(db);
    synchronized (db.lock)
    {
      Matcher sel = SELECT.matcher(sql);
      if (sel.find())
      {
        lobSelect(call, st, sel);
        return;
      }
      Matcher m = PLSQL.matcher(sql);
      if (!m.find())
        throw err(900, "invalid SQL statement");
      String proc = m.group(1).toLowerCase();
      // Any transformation named on enqueue, dequeue or subscribe raises ORA-24185, and the
      // transformation lookup that reaches the final else always does too, whereas Oracle AQ
      // applies transformations created with DBMS_TRANSFORM.
      if (m.group(2) != null)
        enqueue(call, st, m.group(2).toLowerCase());
      else if (proc.endsWith("enqueue_obj") || proc.endsWith("enqueue_obj_no_recpl"))
        enqueue(call, st, null);
      else if (proc.endsWith("dequeue_in"))
        dequeue(call, st);
      else if (proc.endsWith("add_subscriber"))
        addSubscriber(call, st, false);
      else if (proc.endsWith("alter_subscriber"))
        addSubscriber(call, st, true);
      else if (proc.endsWith("remove_subscriber"))
        removeSubscriber(call, st);
      else if (proc.endsWith("subscriber_exists"))
        subscriberExists(call, st);
      else if (proc.endsWith("aq$_register"))
        register(call, st);
      else if (proc.endsWith("aq$_unregister"))
        unregister(call, st);
      else
        throw noTransformation(str(call.in(1)) + "." + str(call.in(2)));
    }
  }

  /** Forgets the messages, subscribers, cursors and registrations of a dropped queue. */
  public static void dropQueue(QueueInfo q)
  {
    EngineStore st = EngineStore.forget(q);
    if (st == null)
      return;
    synchronized (st.db.lock)
    {
      st.drop(q);
      st.db.lock.notifyAll();
    }
  }

  // ---------------------------------------------------------------------------------- enqueue

  /**
   * Enqueue of a JMS body (kind = text, bytes, ...) or of an object payload (kind = null). The
   * procedures use named notation; the values are found by their names.
   */
  private static void enqueue(Call call, EngineStore st, String kind) throws SQLException
  {
    final ServerSession s = call.session();
    Map<String, Integer> at = named(call.sql());
    QueueInfo q = queue(call, str(in(call, at, "queue_name")));
    if (!q.enqueueEnabled)
      throw err(25207, "enqueue failed, queue " + q.fullName() + " is disabled from enqueueing");
    privilege(call, q, "ENQUEUE");
    String trans = str(in(call, at, "transformation"));
    if (trans != null)
      throw noTransformation(trans);
    STRUCT p = EngineMessage.copy(EngineMessage.struct(in(call, at, kind == null ? "object_user_data"
                                                                                 : kind + "_message")));
    if (p == null || p.getSQLTypeName() == null)
      throw err(25215, "user_data type and queue type do not match");
    String qtype = q.table.payloadType == null ? "" : q.table.payloadType.toUpperCase();
    if (kind != null)
    {
      if (EngineMessage.intOf(in(call, at, "gen_payload"), 0) == 1 || GENERIC.equalsIgnoreCase(qtype))
        p = toGeneric(p, KINDS.indexOf(kind));
    }
    String ptype = p.getSQLTypeName().toUpperCase();
    if (!ptype.equals(qtype) && !qtype.endsWith("." + ptype) && !"SYS.ANYDATA".equals(qtype))
      throw err(25215, "user_data type and queue type do not match");

    long now = System.currentTimeMillis();
    EngineMessage m = new EngineMessage();
    m.queue = q;
    m.msgid = st.newMsgid();
    m.seq = st.seq;
    m.corrid = str(in(call, at, "correlation"));
    m.priority = EngineMessage.intOf(in(call, at, "priority"), 1);
    m.delay = Math.max(0, EngineMessage.intOf(in(call, at, "delay"), 0));
    m.expiration = EngineMessage.longOf(in(call, at, "expiration"), -1L);
    m.enq_time = new Timestamp(now);
    m.ready_time = now + m.delay * 1000L;
    m.exception_queue = str(in(call, at, "exception_queue"));
    m.sender_name = str(in(call, at, "sender_name"));
    m.sender_addr = str(in(call, at, "sender_addr"));
    m.sender_protocol = EngineMessage.intOf(in(call, at, "sender_protocol"), 0);
    m.payload = p;
    m.signature = EngineMessage.struct(in(call, at, "signature"));
    m.owner = s;

    final List<EngineMessage> copies = new ArrayList<EngineMessage>();
    if (multi(q))
    {
      Object list = in(call, at, "recipients");
      if (list != null)
      {
        Object[] agents = list instanceof ARRAY ? ((ARRAY) list).getArray()
                          : list instanceof Object[] ? (Object[]) list : new Object[0];
        for (Object o : agents)
        {
          String name = upper(str(EngineMessage.attr(EngineMessage.struct(o), "NAME")));
          boolean dup = false;
          for (EngineMessage c : copies)
            dup |= EngineStore.same(c.consumer, name);
          if (!dup)
            copies.add(m.copyFor(q, name == null ? "" : name));
        }
      }
      else
        for (EngineStore.Subscriber sub : st.subscribers(q))
          if (sub.rule == null || RuleEvaluator.matches(sub.rule, m))
            copies.add(m.copyFor(q, sub.name == null ? "" : sub.name));
      if (copies.isEmpty())
        throw err(24033, "no recipients for message");
    }
    else
      copies.add(m);

    final EngineStore store = st;
    st.messages(q).addAll(copies);
    if (EngineMessage.intOf(in(call, at, "visibility"), 2) == 1)
      publish(st, copies);
    else
    {
      s.onCommit(new Runnable()
      {
        public void run()
        {
          publish(store, copies);
        }
      });
      s.onRollback(new Runnable()
      {
        public void run()
        {
          for (EngineMessage c : copies)
            store.remove(c);
        }
      });
    }
    if (at.containsKey("msgid"))
      call.out(at.get("msgid").intValue(), m.msgid.clone());
  }

  /** Makes enqueued copies visible, wakes waiting dequeues and notifies listeners. */
  private static void publish(EngineStore st, List<EngineMessage> copies)
  {
    for (EngineMessage c : copies)
      if (!c.gone)
      {
        c.owner = null;
        announce(st, c);
      }
    st.db.lock.notifyAll();
  }

  /** The generic SYS.AQ$_JMS_MESSAGE form of a JMS body STRUCT, with its message type. */
  private static STRUCT toGeneric(STRUCT p, int type)
  {
    if (GENERIC.equalsIgnoreCase(p.getSQLTypeName()))
      return p;
    List<String> names = Types.attributes(GENERIC);
    Object[] a = new Object[names.size()];
    for (int i = 0; i < a.length; i++)
      a[i] = EngineMessage.attr(p, names.get(i));
    STRUCT g = new STRUCT(GENERIC, a);
    EngineMessage.set(g, "MESSAGE_TYPE", BigDecimal.valueOf(type));
    return g;
  }

  /** SELECT user_data (or its CLOB / BLOB) FROM owner.table where msgid = ? */
  private static void lobSelect(Call call, EngineStore st, Matcher sel) throws SQLException
  {
    String owner = sel.group(2) == null ? call.session().user() : sel.group(2);
    String table = sel.group(3);
    if (st.db.catalog().table(owner, table) == null)
      throw err(942, "table or view does not exist");
    Object id = call.in(1);
    List<Object[]> rows = new ArrayList<Object[]>();
    for (Map.Entry<QueueInfo, List<EngineMessage>> e : st.messages.entrySet())
    {
      TableInfo t = e.getKey().table;
      if (rows.isEmpty() && t.owner.equalsIgnoreCase(owner) && t.name.equalsIgnoreCase(table))
        for (EngineMessage c : e.getValue())
          if (id instanceof byte[] && Arrays.equals(c.msgid, (byte[]) id)
              && (c.owner == null || c.owner == call.session()))
          {
            if (sel.group(1) == null)
              rows.add(new Object[] { EngineMessage.copy(c.payload) });
            else
              rows.add(new Object[] { EngineMessage.attr(c.payload,
                                        sel.group(1).equalsIgnoreCase("clob") ? "TEXT_LOB" : "BYTES_LOB") });
            break;
          }
    }
    call.rows(rows);
  }

  // ---------------------------------------------------------------------------------- dequeue

  /** dbms_aqin.aq$_dequeue_in with 29 (or, before 8.2, 25) positional placeholders. */
  private static void dequeue(Call call, EngineStore st) throws SQLException
  {
    final ServerSession s = call.session();
    QueueInfo q = queue(call, str(call.in(1)));
    if (!q.dequeueEnabled)
      throw err(25226, "dequeue failed, queue " + q.fullName() + " is not enabled for dequeue");
    privilege(call, q, "DEQUEUE");
    String cons = str(call.in(2));
    boolean multi = multi(q);
    if (!multi)
      cons = null;
    else if (cons == null || cons.length() == 0)
      throw err(25231, "cannot dequeue because CONSUMER_NAME not specified");
    Object id = call.in(3);
    String corr = str(call.in(4));
    int mode = EngineMessage.intOf(call.in(5), 3);
    int nav = EngineMessage.intOf(call.in(6), 3);
    boolean at_once = EngineMessage.intOf(call.in(7), 2) == 1;
    long wait = EngineMessage.longOf(call.in(8), 0L);
    boolean v82 = placeholders(call.sql()) >= 29;
    String cond = v82 ? str(call.in(26)) : null;
    if (cond != null && cond.trim().length() == 0)
      cond = null;
    if (v82 && str(call.in(29)) != null)
      throw noTransformation(str(call.in(29)));

    boolean browse = mode == 1 || mode == 2;
    List<Object> key = Arrays.<Object>asList(q, cons == null ? "" : cons.toUpperCase());
    Map<List<Object>, long[]> cursors = st.cursors(s);
    // Only FIRST_MESSAGE (1) resets the browse cursor. NEXT_TRANSACTION (2) is handled like
    // NEXT_MESSAGE, unlike Oracle AQ, which skips the rest of the current transaction group. A
    // removing dequeue keeps no cursor and always takes the first eligible copy.
    if (nav == 1)
      cursors.remove(key);
    long[] after = browse ? cursors.get(key) : null;
    long deadline = wait < 0 || wait > 100000000L ? Long.MAX_VALUE : System.currentTimeMillis() + wait * 1000L;
    EngineMessage c;
    while (true)
    {
      if (call.cancelled())
        throw err(1013, "user requested cancel of current operation");
      if (s.closed())
        throw err(1012, "not logged on");
      if (st.db.catalog().queue(q.owner, q.name) != q)
        throw err(24010, "QUEUE " + q.fullName() + " does not exist");
      if (!q.dequeueEnabled)
        throw err(25226, "dequeue failed, queue " + q.fullName() + " is not enabled for dequeue");
      c = pick(st, q, cons, id instanceof byte[] ? (byte[]) id : null, corr, cond, s, after);
      if (c != null)
        break;
      long left = deadline - System.currentTimeMillis();
      if (left <= 0)
        throw err(25228, "timeout or end-of-fetch during message dequeue from " + q.fullName());
      try
      {
        st.db.lock.wait(Math.min(left, 100L));
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        throw err(1013, "user requested cancel of current operation");
      }
    }

    if (browse)
      cursors.put(key, sortKey(c));
    final EngineMessage msg = c;
    final EngineStore store = st;
    if (mode == 2 && c.locked_by == null)
    {
      c.locked_by = s;
      Runnable unlock = new Runnable()
      {
        public void run()
        {
          if (msg.locked_by == s)
            msg.locked_by = null;
          store.db.lock.notifyAll();
        }
      };
      s.onCommit(unlock);
      s.onRollback(unlock);
    }
    else if (mode >= 3 && at_once)
      st.remove(c);
    else if (mode >= 3)
    {
      c.removed_by = s;
      s.onCommit(new Runnable()
      {
        public void run()
        {
          store.remove(msg);
        }
      });
      s.onRollback(new Runnable()
      {
        public void run()
        {
          putBack(store, msg);
        }
      });
    }

    call.out(9, c.enq_time);
    call.out(10, Integer.valueOf(c.state));
    call.out(11, c.msgid.clone());
    call.out(12, c.corrid);
    call.out(13, Integer.valueOf(c.priority));
    call.out(14, Integer.valueOf(c.delay));
    call.out(15, Long.valueOf(c.expiration > 0 ? c.expiration : -1L));
    call.out(16, Integer.valueOf(c.attempts));
    call.out(17, c.exception_queue);
    call.out(18, null);
    call.out(19, c.sender_name);
    call.out(20, c.sender_addr);
    call.out(21, Integer.valueOf(c.sender_protocol));
    call.out(22, null);
    call.out(24, null);
    call.out(25, mode == 4 ? null : EngineMessage.copy(c.payload));
    if (v82)
      call.out(28, c.signature);
  }

  /**
   * The first eligible message copy in the queue's sort order (after the cursor, for browsing):
   * committed, not taken or locked by another transaction, ready, not expired, for the consumer,
   * and matching the msgid, correlation and dequeue condition given. Expired copies found on the
   * way move to the exception queue.
   */
  private static EngineMessage pick(EngineStore st, QueueInfo q, String cons, byte[] id, String corr,
                                    String cond, ServerSession s, long[] after) throws SQLException
  {
    List<EngineMessage> list = st.messages.get(q);
    if (list == null)
      return null;
    long now = System.currentTimeMillis();
    EngineMessage best = null;
    long[] best_key = null;
    List<EngineMessage> expired = new ArrayList<EngineMessage>();
    for (EngineMessage c : list)
    {
      if (c.owner != null || c.removed_by != null || (c.locked_by != null && c.locked_by != s))
        continue;
      // Expired copies move to the exception queue only when a dequeue scans the queue and meets
      // them, not on a timer as with the Oracle queue monitor. A copy locked by this session is
      // skipped but left in place.
      if (c.expired(now))
      {
        if (c.locked_by == null)
          expired.add(c);
        continue;
      }
      // The correlation must match exactly, so the % and _ wildcards Oracle AQ accepts in a
      // dequeue correlation are taken as plain characters here.
      if (c.ready_time > now || (cons != null && !cons.equalsIgnoreCase(c.consumer))
          || (id != null && !Arrays.equals(id, c.msgid)) || (corr != null && !corr.equals(c.corrid)))
        continue;
      long[] k = sortKey(c);
      if ((after != null && compare(k, after) <= 0) || (best != null && compare(k, best_key) >= 0))
        continue;
      if (cond != null && !RuleEvaluator.matches(cond, c))
        continue;
      best = c;
      best_key = k;
    }
    for (EngineMessage c : expired)
      toExceptionQueue(st, c);
    return best;
  }

  /** Sort key: (priority, enqueue order) for PRIORITY,ENQ_TIME tables, else (0, enqueue order). */
  private static long[] sortKey(EngineMessage c)
  {
    String order = c.queue.table.sortOrder;
    // Only a sort list starting with PRIORITY uses the priority. Any other list, COMMIT_TIME
    // included, orders by enqueue sequence, whereas Oracle AQ orders COMMIT_TIME queues by commit.
    boolean prio = order != null && order.trim().toUpperCase().startsWith("PRIORITY");
    return new long[] { prio ? c.priority : 0, c.seq };
  }

  private static int compare(long[] a, long[] b)
  {
    return a[0] != b[0] ? (a[0] < b[0] ? -1 : 1) : (a[1] < b[1] ? -1 : a[1] == b[1] ? 0 : 1);
  }

  /** Rollback of a removing dequeue: the message is back with one more attempt. */
  private static void putBack(EngineStore st, EngineMessage c)
  {
    if (c.gone)
      return;
    c.removed_by = null;
    c.attempts++;
    // The limit is the fixed MAX_RETRIES rather than the queue's own max_retries setting. A
    // put-back copy is announced at once, with no retry_delay as Oracle AQ applies, e.g. the sixth
    // rollback gives attempts 6 > 5, so the copy moves to the exception queue.
    if (c.attempts > MAX_RETRIES)
      toExceptionQueue(st, c);
    else
      announce(st, c);
    st.db.lock.notifyAll();
  }

  /**
   * Moves a message copy to its exception queue: the one named at enqueue, else the table's
   * default AQ$_<table>_E; without such a queue the message is dropped.
   */
  private static void toExceptionQueue(EngineStore st, EngineMessage c)
  {
    st.remove(c);
    String name = c.exception_queue != null ? c.exception_queue
                  : c.queue.owner + ".AQ$_" + c.queue.table.name + "_E";
    QueueInfo eq = st.db.catalog().queueNamed(name, c.queue.owner);
    if (eq == null || eq == c.queue)
      return;
    EngineMessage e = c.copyFor(eq, null);
    e.owner = null;
    e.expiration = -1L;
    e.state = 3;
    st.messages(eq).add(e);
    announce(st, e);
  }

  // ------------------------------------------------------------------------------ subscribers

  /** aq$_add_subscriber / aq$_alter_subscriber (topic, agent, rule[, transformation[, secure]]). */
  private static void addSubscriber(Call call, EngineStore st, boolean alter) throws SQLException
  {
    QueueInfo q = queue(call, str(call.in(1)));
    if (!multi(q))
      throw err(24039, "queue " + q.fullName() + " not created in queue table for multiple consumers");
    STRUCT agent = agent(call);
    String name = upper(str(EngineMessage.attr(agent, "NAME")));
    String address = str(EngineMessage.attr(agent, "ADDRESS"));
    String rule = str(call.in(3));
    if (rule != null && rule.trim().length() == 0)
      rule = null;
    if (placeholders(call.sql()) >= 4 && str(call.in(4)) != null)
      throw noTransformation(str(call.in(4)));
    if (rule != null)
      RuleEvaluator.matches(rule, EMPTY_ROW);      // refuses a rule it cannot read
    EngineStore.Subscriber sub = st.subscriber(q, name, address);
    if (alter)
    {
      if (sub == null)
        throw notSubscriber(name, q);
      sub.rule = rule;
      return;
    }
    if (sub != null)
      throw err(24034, "application " + name + " is already a subscriber for queue " + q.fullName());
    sub = new EngineStore.Subscriber();
    sub.name = name;
    sub.address = address;
    sub.rule = rule;
    st.subscribers(q).add(sub);
  }

  /** aq$_remove_subscriber(topic, agent[, secure]), positional or named; drops its messages. */
  private static void removeSubscriber(Call call, EngineStore st) throws SQLException
  {
    QueueInfo q = queue(call, str(call.in(1)));
    STRUCT agent = agent(call);
    String name = upper(str(EngineMessage.attr(agent, "NAME")));
    EngineStore.Subscriber sub = st.subscriber(q, name, str(EngineMessage.attr(agent, "ADDRESS")));
    if (sub == null)
      throw notSubscriber(name, q);
    st.subscribers(q).remove(sub);
    List<EngineMessage> list = st.messages.get(q);
    if (list != null)
      for (EngineMessage c : new ArrayList<EngineMessage>(list))
        if (EngineStore.same(c.consumer, name))
          st.remove(c);
  }

  /** subscriber_exists(topic, agent, 1, out n, out, out, out, out exists 1/0). */
  private static void subscriberExists(Call call, EngineStore st) throws SQLException
  {
    QueueInfo q = queue(call, str(call.in(1)));
    STRUCT agent = agent(call);
    boolean exists = st.subscriber(q, upper(str(EngineMessage.attr(agent, "NAME"))),
                                   str(EngineMessage.attr(agent, "ADDRESS"))) != null;
    call.out(4, BigDecimal.valueOf(exists ? 1 : 0));
    call.out(5, null);
    call.out(6, null);
    call.out(7, null);
    call.out(8, Integer.valueOf(exists ? 1 : 0));
  }

  private static STRUCT agent(Call call) throws SQLException
  {
    STRUCT agent = EngineMessage.struct(call.in(2));
    // the database reads an empty name or address as NULL
    if (agent == null || (EngineStore.same(str(EngineMessage.attr(agent, "NAME")), null)
                          && EngineStore.same(str(EngineMessage.attr(agent, "ADDRESS")), null)))
      throw err(24019, "identifier for subscriber cannot be NULL");
    return agent;
  }

  private static SQLException notSubscriber(String name, QueueInfo q)
  {
    return err(24035, "application " + name + " is not a subscriber for queue " + q.fullName());
  }

  // ---------------------------------------------------------------------------- notifications

  /** aq$_register(owner, "OWNER.Q[:CONSUMER]", protocol, address, port, presentation, version). */
  private static void register(Call call, EngineStore st) throws SQLException
  {
    EngineStore.Registration r = registration(call);
    st.register(r);
  }

  /** aq$_unregister(owner, name, protocol, address, port). */
  private static void unregister(Call call, EngineStore st) throws SQLException
  {
    EngineStore.Registration r = registration(call);
    for (int i = st.registrations.size() - 1; i >= 0; i--)
    {
      EngineStore.Registration o = st.registrations.get(i);
      if (o.name.equals(r.name) && EngineStore.same(o.ip, r.ip) && o.port == r.port)
        st.registrations.remove(i);
    }
  }

  private static EngineStore.Registration registration(Call call) throws SQLException
  {
    String name = upper(str(call.in(2)));
    int port = EngineMessage.intOf(call.in(5), 0);
    if (name == null || port <= 0 || port > 65535)
      throw err(24950, "register failed: invalid subscription " + name + " or port " + port);
    int colon = name.indexOf(':');
    EngineStore.Registration r = new EngineStore.Registration();
    r.name = name;
    r.queue = queue(call, colon < 0 ? name : name.substring(0, colon));
    r.consumer = colon < 0 ? null : name.substring(colon + 1);
    r.ip = str(call.in(4));
    r.port = port;
    return r;
  }

  /** Sends a notification for a message copy that became available, to every matching registration. */
  private static void announce(EngineStore st, EngineMessage c)
  {
    long delay = c.ready_time - System.currentTimeMillis();
    for (EngineStore.Registration r : st.registrations)
      if (r.queue == c.queue && (c.consumer == null ? r.consumer == null : c.consumer.equalsIgnoreCase(r.consumer)))
        EngineNotifier.send(r.ip, r.port, EngineNotifier.record(r.name, c), delay);
  }

  // ---------------------------------------------------------------------------------- helpers

  /** The queue named OWNER.NAME (or NAME in the session user's schema); 24010 if there is none. */
  private static QueueInfo queue(Call call, String full) throws SQLException
  {
    String name = full == null ? "" : full.replace("\"", "").trim();
    QueueInfo q = call.session().database().catalog().queueNamed(name, call.session().user());
    if (q == null)
      throw err(24010, "QUEUE " + name.toUpperCase() + " does not exist");
    return q;
  }

  /** 1031 unless the session user may ENQUEUE / DEQUEUE on the queue (owner, grant, *_ANY). */
  private static void privilege(Call call, QueueInfo q, String operation) throws SQLException
  {
    if (!call.session().database().catalog().allowed(call.session().user(), q, operation))
      throw err(1031, "insufficient privileges");
  }

  private static boolean multi(QueueInfo q)
  {
    return q.table != null && q.table.multiConsumer && q.queueType != 1;
  }

  /** Placeholder positions (1-based) of a named-notation call, by parameter name (lower case). */
  private static Map<String, Integer> named(String sql)
  {
    Map<String, Integer> at = new HashMap<String, Integer>();
    Matcher m = NAMED.matcher(sql);
    for (int i = 1; m.find(); i++)
      at.put(m.group(1).toLowerCase(), Integer.valueOf(i));
    return at;
  }

  private static Object in(Call call, Map<String, Integer> at, String name)
  {
    Integer i = at.get(name);
    return i == null ? null : call.in(i.intValue());
  }

  private static int placeholders(String sql)
  {
    int n = 0;
    for (int i = 0; i < sql.length(); i++)
      if (sql.charAt(i) == '?')
        n++;
    return n;
  }

  private static String str(Object o)
  {
    return o == null ? null : o.toString();
  }

  private static String upper(String s)
  {
    return s == null ? null : s.toUpperCase();
  }

  private static SQLException noTransformation(String name)
  {
    return err(24185, "transformation " + upper(name) + " does not exist");
  }

  static SQLException err(int code, String text)
  {
    return Catalog.error(code, text);
  }
}
