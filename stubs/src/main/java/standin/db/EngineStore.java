/*
 * Part of the stand-in database server (package standin.db), which replaces the real database
 * here: the queue engine's data of one database (messages, subscribers, notification
 * registrations, browse cursors). Everything in it is guarded by the database's lock.
 */
package standin.db;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class EngineStore
{
  /** A subscriber of a topic: agent name (upper case), address, rule (null = all). */
  static final class Subscriber
  {
    String name, address, rule;
  }

  /** An aq$_register entry: subscription name "OWNER.Q[:CONSUMER]", where to send, which queue. */
  static final class Registration
  {
    String name, ip, consumer;
    int port;
    QueueInfo queue;
  }

  private static final Map<Database, EngineStore> stores = new IdentityHashMap<Database, EngineStore>();
  /** Which store holds data of a queue, so that dropQueue needs only that database's lock. */
  private static final Map<QueueInfo, EngineStore> owners = new IdentityHashMap<QueueInfo, EngineStore>();
  private static final SecureRandom random = new SecureRandom();

  final Database db;
  final Map<QueueInfo, List<EngineMessage>> messages = new IdentityHashMap<QueueInfo, List<EngineMessage>>();
  final Map<QueueInfo, List<Subscriber>> subscribers = new IdentityHashMap<QueueInfo, List<Subscriber>>();
  final List<Registration> registrations = new ArrayList<Registration>();
  /** Browse cursors: per connection, (queue, consumer) -> sort key of the last message returned. */
  final Map<ServerSession, Map<List<Object>, long[]>> cursors =
    new WeakHashMap<ServerSession, Map<List<Object>, long[]>>();
  long seq;

  private EngineStore(Database db)
  {
    this.db = db;
  }

  static EngineStore of(Database db)
  {
    synchronized (stores)
    {
      EngineStore st = stores.get(db);
      if (st == null)
        stores.put(db, st = new EngineStore(db));
      return st;
    }
  }

  /** The store that holds data of q, forgotten from now on; null if none. */
  static EngineStore forget(QueueInfo q)
  {
    synchronized (owners)
    {
      return owners.remove(q);
    }
  }

  private void own(QueueInfo q)
  {
    synchronized (owners)
    {
      owners.put(q, this);
    }
  }

  List<EngineMessage> messages(QueueInfo q)
  {
    List<EngineMessage> l = messages.get(q);
    if (l == null)
    {
      messages.put(q, l = new ArrayList<EngineMessage>());
      own(q);
    }
    return l;
  }

  List<Subscriber> subscribers(QueueInfo q)
  {
    List<Subscriber> l = subscribers.get(q);
    if (l == null)
    {
      subscribers.put(q, l = new ArrayList<Subscriber>());
      own(q);
    }
    return l;
  }

  Subscriber subscriber(QueueInfo q, String name, String address)
  {
    List<Subscriber> l = subscribers.get(q);
    if (l != null)
      for (Subscriber s : l)
        if (same(s.name, name) && same(s.address, address))
          return s;
    return null;
  }

  void register(Registration r)
  {
    for (Registration o : registrations)
      if (o.name.equals(r.name) && same(o.ip, r.ip) && o.port == r.port)
        return;
    registrations.add(r);
    own(r.queue);
  }

  Map<List<Object>, long[]> cursors(ServerSession s)
  {
    Map<List<Object>, long[]> m = cursors.get(s);
    if (m == null)
      cursors.put(s, m = new HashMap<List<Object>, long[]>());
    return m;
  }

  /** Takes a message copy out of its queue. */
  void remove(EngineMessage c)
  {
    c.gone = true;
    List<EngineMessage> l = messages.get(c.queue);
    if (l != null)
      l.remove(c);
  }

  /** Forgets everything about a dropped queue. */
  void drop(QueueInfo q)
  {
    List<EngineMessage> l = messages.remove(q);
    if (l != null)
      for (EngineMessage c : l)
        c.gone = true;
    subscribers.remove(q);
    for (Iterator<Registration> it = registrations.iterator(); it.hasNext();)
      if (it.next().queue == q)
        it.remove();
    for (Map<List<Object>, long[]> m : cursors.values())
      for (Iterator<List<Object>> it = m.keySet().iterator(); it.hasNext();)
        if (it.next().get(0) == q)
          it.remove();
  }

  /** A new message id: 16 bytes, 8 random then 8 of a running count, so unique and spread out. */
  byte[] newMsgid()
  {
    byte[] id = new byte[16];
    random.nextBytes(id);
    long n = ++seq;
    for (int i = 15; i >= 8; i--, n >>>= 8)
      id[i] = (byte) n;
    return id;
  }

  /** Case-insensitive equality of names; null and "" are the same. */
  static boolean same(String a, String b)
  {
    return (a == null ? "" : a).equalsIgnoreCase(b == null ? "" : b);
  }
}
