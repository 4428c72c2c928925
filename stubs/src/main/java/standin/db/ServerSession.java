/*
 * Part of the stand-in database server (package standin.db), which replaces the real database
 * here: the server side of one JDBC connection, holding its one transaction.
 */
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class ServerSession
{
  private final Database database;
  private final String user;
  private final List<Runnable> commit_hooks = new ArrayList<Runnable>();
  private final List<Runnable> rollback_hooks = new ArrayList<Runnable>();
  private volatile boolean closed;

  ServerSession(Database database, String user)
  {
    this.database = database;
    this.user = user;
  }

  /** The server session behind a connection of the stand-in driver. */
  public static ServerSession of(Connection conn) throws SQLException
  {
    if (conn == null || !conn.isWrapperFor(ServerSession.class))
      throw new SQLException("not a connection of the stand-in database", "08003", 17008);
    return conn.unwrap(ServerSession.class);
  }

  /** The connected user, upper case. */
  public String user()
  {
    return user;
  }

  public Database database()
  {
    return database;
  }

  /** Runs r (under database().lock) when the current transaction commits. */
  public void onCommit(Runnable r)
  {
    synchronized (database.lock)
    {
      commit_hooks.add(r);
    }
  }

  /** Runs r (under database().lock) when the current transaction rolls back. */
  public void onRollback(Runnable r)
  {
    synchronized (database.lock)
    {
      rollback_hooks.add(r);
    }
  }

  public boolean closed()
  {
    return closed;
  }

  void commit()
  {
    end(true);
  }

  void rollback()
  {
    end(false);
  }

  /** Rolls back, then marks the session closed. */
  void close()
  {
    try
    {
      end(false);
    }
    finally
    {
      synchronized (database.lock)
      {
        closed = true;
        database.lock.notifyAll();
      }
    }
  }

  /** Runs the hooks of the ending transaction and clears both lists; waiters are woken. */
  private void end(boolean commit)
  {
    synchronized (database.lock)
    {
      List<Runnable> hooks = new ArrayList<Runnable>(commit ? commit_hooks : rollback_hooks);
      commit_hooks.clear();
      rollback_hooks.clear();
      RuntimeException first = null;
      for (Runnable r : hooks)
      {
        try
        {
          r.run();
        }
        catch (RuntimeException e)
        {
          if (first == null)
            first = e;
        }
      }
      database.lock.notifyAll();
      if (first != null)
        throw first;
    }
  }
}
