/*
 * Stand-in for the database driver's CLOB (oracle.sql), which can't be had here: only the members
 * the code calls, over in-memory values of the stand-in database (package standin.db).
 */
package oracle.sql;

import java.sql.SQLException;

/** A character large object held in memory; writes change the value every holder sees. */
public class CLOB extends Datum
{
  private final StringBuffer value = new StringBuffer();

  /** An empty LOB, bound where the server is to store an empty one for a later write. */
  public static CLOB empty_lob() throws SQLException
  {
    // Usable at once, unlike the driver's empty LOB, which refuses reads and writes until stored.
    return new CLOB();
  }

  public long length() throws SQLException
  {
    return value.length();
  }

  /** Characters from position pos (1-based), at most length of them. */
  public String getSubString(long pos, int length) throws SQLException
  {
    if (pos < 1 || length < 0)
      throw new SQLException("invalid LOB offset or amount", "22000", 22925);
    synchronized (value)
    {
      int start = (int) Math.min(pos - 1, value.length());
      return value.substring(start, Math.min(value.length(), start + length));
    }
  }

  /** Writes str at position pos (1-based) and returns the number of characters written. */
  public int putString(long pos, String str) throws SQLException
  {
    if (pos < 1)
      throw new SQLException("invalid LOB offset", "22000", 22925);
    synchronized (value)
    {
      int start = (int) pos - 1;
      while (value.length() < start)
        value.append(' ');
      int end = Math.min(value.length(), start + str.length());
      value.replace(start, end, str);
    }
    return str.length();
  }
}
