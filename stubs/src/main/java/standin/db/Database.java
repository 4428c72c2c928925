/*
 * Part of the stand-in database server (package standin.db), which replaces the real database
 * here: one in-memory database per SID, and the accounts that may log on to it.
 */
package standin.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class Database
{
  /** The settings file with the accounts (user=password; user names are case-insensitive). */
  static final String ACCOUNTS = "/standin/db/accounts.properties";

  private static final Map<String, Database> databases = new HashMap<String, Database>();
  private static Map<String, String> accounts;

  /** The one monitor guarding all data of this database (catalogue and messages). */
  public final Object lock = new Object();
  private final String sid;
  private final Catalog catalog = new Catalog(this);

  private Database(String sid)
  {
    this.sid = sid;
  }

  /** The database of a SID (case-insensitive), created empty on first use. */
  public static Database get(String sid)
  {
    String key = sid.trim().toUpperCase();
    synchronized (databases)
    {
      Database db = databases.get(key);
      // An unknown SID gets a new empty database, where a real server refuses the connection.
      if (db == null)
        databases.put(key, db = new Database(key));
      return db;
    }
  }

  public String sid()
  {
    return sid;
  }

  public Catalog catalog()
  {
    return catalog;
  }

  /** True if an account of that name (case-insensitive) exists. */
  public static boolean userExists(String user) throws SQLException
  {
    return user != null && accounts().containsKey(user.trim().toUpperCase());
  }

  /** Checks the account and opens a server session; a wrong user or password gives error 1017. */
  public ServerSession logon(String user, String password) throws SQLException
  {
    String pw = user == null ? null : accounts().get(user.trim().toUpperCase());
    if (pw == null || !pw.equals(password))
      throw new SQLException("invalid username/password; logon denied", "72000", 1017);
    return new ServerSession(this, user.trim().toUpperCase());
  }

  private static synchronized Map<String, String> accounts() throws SQLException
  {
    if (accounts == null)
    {
      Properties p = new Properties();
      try (InputStream in = Database.class.getResourceAsStream(ACCOUNTS))
      {
        if (in == null)
          throw new SQLException("account settings " + ACCOUNTS + " not found", "08001", 1017);
        p.load(in);
      }
      catch (IOException e)
      {
        throw new SQLException("account settings " + ACCOUNTS + " unreadable: " + e, "08001", 1017);
      }
      Map<String, String> m = new HashMap<String, String>();
      for (String u : p.stringPropertyNames())
        m.put(u.trim().toUpperCase(), p.getProperty(u).trim());
      accounts = m;
    }
    return accounts;
  }
}
