/*
 * Part of the stand-in database server (package standin.db), which replaces the real database
 * here: the catalogue of one database - queue tables, queues, propagation schedules, queue and
 * system privileges, and the agents of the agent/access administration. Catalogue changes take
 * effect at once and are not part of any session's transaction. Every method takes the
 * database lock itself.
 */
package standin.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the catalogue in insertion-ordered maps keyed by upper-case "OWNER.NAME". Schedules and
 * queue grants are keyed by "OWNER.NAME|...", which lets removing a queue sweep them by prefix.
 * Every look-up or change runs under the database's single lock, and stopping or dropping a queue
 * calls notifyAll on that lock so threads waiting on it wake and see the change. Unlike the
 * database server, nothing here is stored: the catalogue lives only as long as the in-memory
 * Database of its SID.
 */
public final class Catalog
{
  // Error numbers of the catalogue.
  public static final int TABLE_EXISTS = 24001;
  public static final int NO_SUCH_TABLE = 24002;
  public static final int TABLE_HAS_QUEUES = 24005;
  public static final int QUEUE_EXISTS = 24006;
  public static final int NO_SUCH_QUEUE = 24010;
  public static final int QUEUE_NOT_STOPPED = 24011;
  public static final int BAD_ARGUMENT = 24019;
  public static final int SCHEDULE_EXISTS = 24041;
  public static final int NO_SUCH_SCHEDULE = 24042;
  public static final int SCHEDULE_ENABLED = 24064;
  public static final int SCHEDULE_DISABLED = 24065;
  public static final int NO_SUCH_AGENT = 24088;
  public static final int AGENT_EXISTS = 24089;
  public static final int AGENT_NOT_MAPPED = 24090;
  public static final int NO_SUCH_USER = 1917;
  public static final int NOT_GRANTED = 1927;
  public static final int SYSTEM_NOT_GRANTED = 1952;

  /** A propagation schedule of a queue to a destination (null destination = this database). */
  public static final class Schedule
  {
    public String queue, destination;
    public Date start;
    public Double duration, latency;
    public String nextTime;
    public boolean enabled = true;
  }

  /** An agent of the agent/access administration and the database users it may act for. */
  public static final class Agent
  {
    public String name, certificate;
    public boolean http, smtp;
    public final Set<String> dbUsers = new LinkedHashSet<String>();
  }

  private final Database db;
  private final Map<String, TableInfo> tables = new LinkedHashMap<String, TableInfo>();
  private final Map<String, QueueInfo> queues = new LinkedHashMap<String, QueueInfo>();
  private final Map<String, Schedule> schedules = new LinkedHashMap<String, Schedule>();
  // "OWNER.QUEUE|GRANTEE" -> privilege (ENQUEUE, DEQUEUE) -> grant option
  private final Map<String, Map<String, Boolean>> queue_grants = new HashMap<String, Map<String, Boolean>>();
  // grantee -> privilege (ENQUEUE_ANY, DEQUEUE_ANY, MANAGE_ANY) -> admin option
  private final Map<String, Map<String, Boolean>> system_grants = new HashMap<String, Map<String, Boolean>>();
  private final Map<String, Agent> agents = new LinkedHashMap<String, Agent>();
  // "(NAME, ADDRESS, PROTOCOL)" -> certificate location
  private final Map<String, String> bound_agents = new LinkedHashMap<String, String>();

  Catalog(Database db)
  {
    this.db = db;
  }

  static SQLException error(int code, String message)
  {
    return new SQLException(message, "99999", code);
  }

  /** An identifier: trimmed, upper case; null or blank is refused. */
  static String ident(String s, String what) throws SQLException
  {
    if (s == null || s.trim().length() == 0)
      throw error(BAD_ARGUMENT, "invalid value for " + what + ": empty");
    s = s.trim();
    // Unlike the database, where a double-quoted identifier keeps its exact case, a quoted name
    // here loses its quotes and is then upper-cased like any other, so "abc" and ABC name the same
    // object.
    if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\""))
      s = s.substring(1, s.length() - 1);
    return s.toUpperCase();
  }

  private static String key(String owner, String name)
  {
    return owner == null || name == null ? null : owner.trim().toUpperCase() + "." + name.trim().toUpperCase();
  }

  // ---- look-ups (the seam) -----------------------------------------------------------------

  /** The queue OWNER.NAME (case-insensitive), or null. */
  public QueueInfo queue(String owner, String name)
  {
    synchronized (db.lock)
    {
      return queues.get(key(owner, name));
    }
  }

  /** The queue table OWNER.NAME (case-insensitive), or null. */
  public TableInfo table(String owner, String name)
  {
    synchronized (db.lock)
    {
      return tables.get(key(owner, name));
    }
  }

  /** The queue named "OWNER.NAME" or "NAME" (then owned by defaultOwner), or null. */
  public QueueInfo queueNamed(String name, String defaultOwner)
  {
    if (name == null)
      return null;
    int dot = name.indexOf('.');
    return dot < 0 ? queue(defaultOwner, name) : queue(name.substring(0, dot), name.substring(dot + 1));
  }

  /** The queue table named "OWNER.NAME" or "NAME" (then owned by defaultOwner), or null. */
  public TableInfo tableNamed(String name, String defaultOwner)
  {
    if (name == null)
      return null;
    int dot = name.indexOf('.');
    return dot < 0 ? table(defaultOwner, name) : table(name.substring(0, dot), name.substring(dot + 1));
  }

  /** The queues of a queue table. */
  public List<QueueInfo> queues(TableInfo t)
  {
    synchronized (db.lock)
    {
      List<QueueInfo> l = new ArrayList<QueueInfo>();
      for (QueueInfo q : queues.values())
        if (q.table == t)
          l.add(q);
      return l;
    }
  }

  // ---- queue tables and queues -------------------------------------------------------------

  /**
   * Creates a queue table. An unqualified object payload type is taken from the owner's schema;
   * the sort order is "ENQ_TIME" (also for null) or "PRIORITY[,ENQ_TIME]".
   */
  public TableInfo createTable(String owner, String name, String payloadType, boolean multiConsumer,
                               String sortOrder, boolean secure) throws SQLException
  {
    TableInfo t = new TableInfo();
    t.owner = ident(owner, "queue table owner");
    t.name = ident(name, "queue table name");
    String type = ident(payloadType, "payload type");
    t.payloadType = type.equals("RAW") || type.indexOf('.') >= 0 ? type : t.owner + "." + type;
    t.multiConsumer = multiConsumer;
    t.secure = secure;
    String order = sortOrder == null ? "" : sortOrder.replaceAll("\\s", "").toUpperCase();
    if (order.length() == 0 || order.equals("ENQ_TIME"))
      t.sortOrder = "ENQ_TIME";
    else if (order.equals("PRIORITY") || order.equals("PRIORITY,ENQ_TIME"))
      t.sortOrder = "PRIORITY,ENQ_TIME";
    else
      throw error(BAD_ARGUMENT, "invalid sort order " + sortOrder);
    synchronized (db.lock)
    {
      if (tables.containsKey(t.fullName()))
        throw error(TABLE_EXISTS, "cannot create queue table " + t.fullName() + ": it already exists");
      tables.put(t.fullName(), t);
    }
    return t;
  }

  /** Creates a queue (stopped) in a queue table, in the table's schema. */
  public QueueInfo createQueue(TableInfo t, String name, int queueType, Object property) throws SQLException
  {
    QueueInfo q = new QueueInfo();
    q.owner = t.owner;
    q.name = ident(name, "queue name");
    q.table = t;
    q.queueType = queueType;
    q.property = property;
    synchronized (db.lock)
    {
      if (tables.get(t.fullName()) != t)
        throw error(NO_SUCH_TABLE, "queue table " + t.fullName() + " does not exist");
      if (queues.containsKey(q.fullName()))
        throw error(QUEUE_EXISTS, "cannot create queue " + q.fullName() + ": it already exists");
      queues.put(q.fullName(), q);
    }
    return q;
  }

  /** Replaces the property kept with a queue; its queue type cannot change. */
  public void alterQueue(QueueInfo q, int queueType, Object property) throws SQLException
  {
    synchronized (db.lock)
    {
      check(q);
      if (queueType != q.queueType)
        throw error(BAD_ARGUMENT, "the queue type of " + q.fullName() + " cannot be altered");
      q.property = property;
    }
  }

  /** Enables enqueue and/or dequeue (false leaves that side as it is). */
  public void startQueue(QueueInfo q, boolean enqueue, boolean dequeue) throws SQLException
  {
    synchronized (db.lock)
    {
      check(q);
      if (enqueue && q.queueType == 1)
        throw error(BAD_ARGUMENT, "cannot enable enqueue on exception queue " + q.fullName());
      q.enqueueEnabled |= enqueue;
      q.dequeueEnabled |= dequeue;
    }
  }

  /** Disables enqueue and/or dequeue (false leaves that side as it is). */
  public void stopQueue(QueueInfo q, boolean enqueue, boolean dequeue) throws SQLException
  {
    synchronized (db.lock)
    {
      check(q);
      q.enqueueEnabled &= !enqueue;
      q.dequeueEnabled &= !dequeue;
      db.lock.notifyAll();
    }
  }

  /** Drops a stopped queue with its messages, schedules and privileges. */
  public void dropQueue(QueueInfo q) throws SQLException
  {
    synchronized (db.lock)
    {
      check(q);
      if (q.enqueueEnabled || q.dequeueEnabled)
        throw error(QUEUE_NOT_STOPPED, "cannot drop queue " + q.fullName() + ": it must be stopped first");
      remove(q);
    }
  }

  /** Drops a queue table; with force its queues are stopped and dropped first. */
  public void dropTable(TableInfo t, boolean force) throws SQLException
  {
    synchronized (db.lock)
    {
      if (tables.get(t.fullName()) != t)
        throw error(NO_SUCH_TABLE, "queue table " + t.fullName() + " does not exist");
      List<QueueInfo> l = queues(t);
      if (!l.isEmpty() && !force)
        throw error(TABLE_HAS_QUEUES, "cannot drop queue table " + t.fullName() + ": it has queues");
      for (QueueInfo q : l)
        remove(q);
      tables.remove(t.fullName());
    }
  }

  private void check(QueueInfo q) throws SQLException
  {
    if (queues.get(q.fullName()) != q)
      throw error(NO_SUCH_QUEUE, "queue " + q.fullName() + " does not exist");
  }

  private void remove(QueueInfo q)
  {
    q.enqueueEnabled = false;
    q.dequeueEnabled = false;
    queues.remove(q.fullName());
    String prefix = q.fullName() + "|";
    for (Iterator<String> i = schedules.keySet().iterator(); i.hasNext(); )
      if (i.next().startsWith(prefix))
        i.remove();
    for (Iterator<String> i = queue_grants.keySet().iterator(); i.hasNext(); )
      if (i.next().startsWith(prefix))
        i.remove();
    QueueEngine.dropQueue(q);
    db.lock.notifyAll();
  }

  // ---- propagation schedules ---------------------------------------------------------------

  private static String where(String destination)
  {
    return destination == null ? "this database" : destination;
  }

  private static String scheduleKey(QueueInfo q, String destination)
  {
    return q.fullName() + "|" + (destination == null ? "" : destination.trim().toUpperCase());
  }

  public void schedule(QueueInfo q, String destination, Date start, Double duration, String nextTime,
                       Double latency) throws SQLException
  {
    synchronized (db.lock)
    {
      check(q);
      String k = scheduleKey(q, destination);
      if (schedules.containsKey(k))
        throw error(SCHEDULE_EXISTS, "propagation schedule exists for " + q.fullName() + " to " + where(destination));
      Schedule s = new Schedule();
      s.queue = q.fullName();
      s.destination = destination;
      s.start = start == null ? new Date() : start;
      s.duration = duration;
      s.nextTime = nextTime;
      s.latency = latency;
      schedules.put(k, s);
    }
  }

  /** The schedule of a queue for a destination. */
  public Schedule schedule(QueueInfo q, String destination) throws SQLException
  {
    synchronized (db.lock)
    {
      check(q);
      Schedule s = schedules.get(scheduleKey(q, destination));
      if (s == null)
        throw error(NO_SUCH_SCHEDULE, "no propagation schedule exists for " + q.fullName() + " to "
                    + where(destination));
      return s;
    }
  }

  public void alterSchedule(QueueInfo q, String destination, Double duration, String nextTime, Double latency)
    throws SQLException
  {
    synchronized (db.lock)
    {
      Schedule s = schedule(q, destination);
      s.duration = duration;
      s.nextTime = nextTime;
      s.latency = latency;
    }
  }

  public void enableSchedule(QueueInfo q, String destination, boolean enable) throws SQLException
  {
    synchronized (db.lock)
    {
      Schedule s = schedule(q, destination);
      if (s.enabled == enable)
        throw error(enable ? SCHEDULE_ENABLED : SCHEDULE_DISABLED, "propagation from " + q.fullName() + " to "
                    + where(destination) + " is already " + (enable ? "enabled" : "disabled"));
      s.enabled = enable;
    }
  }

  public void unschedule(QueueInfo q, String destination) throws SQLException
  {
    synchronized (db.lock)
    {
      schedule(q, destination);
      schedules.remove(scheduleKey(q, destination));
    }
  }

  // ---- privileges --------------------------------------------------------------------------

  private static String grantee(String grantee) throws SQLException
  {
    String g = ident(grantee, "grantee");
    // Only PUBLIC and the accounts of the settings file pass this check. Roles, which the database
    // also accepts as grantees, are not represented here, so a grant to a role fails with 1917.
    if (!g.equals("PUBLIC") && !Database.userExists(g))
      throw error(NO_SUCH_USER, "user or role " + g + " does not exist");
    return g;
  }

  private static String[] queuePrivileges(String privilege) throws SQLException
  {
    String p = ident(privilege, "privilege");
    if (p.equals("ALL"))
      return new String[] { "ENQUEUE", "DEQUEUE" };
    if (p.equals("ENQUEUE") || p.equals("DEQUEUE"))
      return new String[] { p };
    throw error(BAD_ARGUMENT, "invalid queue privilege " + privilege);
  }

  private static String systemPrivilege(String privilege) throws SQLException
  {
    String p = ident(privilege, "privilege");
    if (p.equals("ENQUEUE_ANY") || p.equals("DEQUEUE_ANY") || p.equals("MANAGE_ANY"))
      return p;
    throw error(BAD_ARGUMENT, "invalid system privilege " + privilege);
  }

  /** Grants ENQUEUE, DEQUEUE or ALL on a queue. */
  public void grantQueue(QueueInfo q, String privilege, String grantee, boolean grantOption) throws SQLException
  {
    String[] privs = queuePrivileges(privilege);
    String g = grantee(grantee);
    synchronized (db.lock)
    {
      check(q);
      Map<String, Boolean> m = queue_grants.get(q.fullName() + "|" + g);
      if (m == null)
        queue_grants.put(q.fullName() + "|" + g, m = new HashMap<String, Boolean>());
      for (String p : privs)
        m.put(p, grantOption || Boolean.TRUE.equals(m.get(p)));
    }
  }

  public void revokeQueue(QueueInfo q, String privilege, String grantee) throws SQLException
  {
    String[] privs = queuePrivileges(privilege);
    String g = grantee(grantee);
    synchronized (db.lock)
    {
      check(q);
      Map<String, Boolean> m = queue_grants.get(q.fullName() + "|" + g);
      for (String p : privs)
        if (m == null || !m.containsKey(p))
          throw error(NOT_GRANTED, "cannot revoke " + p + " on " + q.fullName() + " from " + g + ": not granted");
      for (String p : privs)
        m.remove(p);
    }
  }

  /** Grants ENQUEUE_ANY, DEQUEUE_ANY or MANAGE_ANY. */
  public void grantSystem(String privilege, String grantee, boolean adminOption) throws SQLException
  {
    String p = systemPrivilege(privilege);
    String g = grantee(grantee);
    synchronized (db.lock)
    {
      Map<String, Boolean> m = system_grants.get(g);
      if (m == null)
        system_grants.put(g, m = new HashMap<String, Boolean>());
      m.put(p, adminOption || Boolean.TRUE.equals(m.get(p)));
    }
  }

  public void revokeSystem(String privilege, String grantee) throws SQLException
  {
    String p = systemPrivilege(privilege);
    String g = grantee(grantee);
    synchronized (db.lock)
    {
      Map<String, Boolean> m = system_grants.get(g);
      if (m == null || m.remove(p) == null)
        throw error(SYSTEM_NOT_GRANTED, "system privilege " + p + " not granted to " + g);
    }
  }

  /**
   * Whether user may "ENQUEUE" or "DEQUEUE" on q: the owner may; others need the queue
   * privilege or the matching *_ANY system privilege (granted to them or to PUBLIC).
   */
  public boolean allowed(String user, QueueInfo q, String operation)
  {
    String u = user == null ? "" : user.toUpperCase();
    String op = operation.toUpperCase();
    synchronized (db.lock)
    {
      if (q.owner.equals(u))
        return true;
      for (String g : new String[] { u, "PUBLIC" })
      {
        Map<String, Boolean> sys = system_grants.get(g);
        Map<String, Boolean> obj = queue_grants.get(q.fullName() + "|" + g);
        if ((sys != null && sys.containsKey(op + "_ANY")) || (obj != null && obj.containsKey(op)))
          return true;
      }
      return false;
    }
  }

  // ---- agents ------------------------------------------------------------------------------

  private Agent existingAgent(String name) throws SQLException
  {
    Agent a = agents.get(ident(name, "agent name"));
    if (a == null)
      throw error(NO_SUCH_AGENT, "agent " + name.trim().toUpperCase() + " does not exist");
    return a;
  }

  public void createAgent(String name, String certificate, boolean http, boolean smtp) throws SQLException
  {
    Agent a = new Agent();
    a.name = ident(name, "agent name");
    synchronized (db.lock)
    {
      if (agents.containsKey(a.name))
        throw error(AGENT_EXISTS, "agent " + a.name + " already exists");
      a.certificate = certificate;
      a.http = http;
      a.smtp = smtp;
      agents.put(a.name, a);
    }
  }

  public void alterAgent(String name, String certificate, boolean http, boolean smtp) throws SQLException
  {
    synchronized (db.lock)
    {
      Agent a = existingAgent(name);
      a.certificate = certificate;
      a.http = http;
      a.smtp = smtp;
    }
  }

  public void dropAgent(String name) throws SQLException
  {
    synchronized (db.lock)
    {
      agents.remove(existingAgent(name).name);
    }
  }

  /** Lets an agent act for a database user. */
  public void enableDbAccess(String agent, String user) throws SQLException
  {
    String u = ident(user, "database user");
    if (!Database.userExists(u))
      throw error(NO_SUCH_USER, "user " + u + " does not exist");
    synchronized (db.lock)
    {
      existingAgent(agent).dbUsers.add(u);
    }
  }

  public void disableDbAccess(String agent, String user) throws SQLException
  {
    String u = ident(user, "database user");
    synchronized (db.lock)
    {
      Agent a = existingAgent(agent);
      if (!a.dbUsers.remove(u))
        throw error(AGENT_NOT_MAPPED, "agent " + a.name + " has no access as database user " + u);
    }
  }

  private static String agentKey(String name, String address, int protocol)
  {
    return "(" + (name == null ? "" : name.trim().toUpperCase()) + ", " + (address == null ? "" : address.trim())
      + ", " + protocol + ")";
  }

  /** Registers an agent (name, address, protocol) with its certificate location. */
  public void bindAgent(String name, String address, int protocol, String certificate) throws SQLException
  {
    if ((name == null || name.trim().length() == 0) && (address == null || address.trim().length() == 0))
      throw error(BAD_ARGUMENT, "invalid agent: no name and no address");
    String k = agentKey(name, address, protocol);
    synchronized (db.lock)
    {
      if (bound_agents.containsKey(k))
        throw error(AGENT_EXISTS, "agent " + k + " is already bound");
      bound_agents.put(k, certificate);
    }
  }

  public void unbindAgent(String name, String address, int protocol) throws SQLException
  {
    String k = agentKey(name, address, protocol);
    synchronized (db.lock)
    {
      if (!bound_agents.containsKey(k))
        throw error(AGENT_NOT_MAPPED, "agent " + k + " is not bound");
      bound_agents.remove(k);
    }
  }
}
