/*
 * Stand-in for the database driver's BLOB (oracle.sql), which can't be had here: only the members
 * the code calls, over in-memory values of the stand-in database (package standin.db).
 */
package oracle.sql;

import java.sql.SQLException;
import java.util.Arrays;

/** A binary large object held in memory; writes change the value every holder sees. */
public class BLOB extends Datum
{
  private byte[] value = new byte[0];

  /** An empty LOB, bound where the server is to store an empty one for a later write. */
  public static BLOB empty_lob() throws SQLException
  {
    // Usable at once, unlike the driver's empty LOB, which refuses reads and writes until stored.
    return new BLOB();
  }

  public synchronized long length() throws SQLException
  {
    return value.length;
  }

  /** Bytes from position pos (1-based), at most length of them. */
  public synchronized byte[] getBytes(long pos, int length) throws SQLException
  {
    if (pos < 1 || length < 0)
      throw new SQLException("invalid LOB offset or amount", "22000", 22925);
    int start = (int) Math.min(pos - 1, value.length);
    return Arrays.copyOfRange(value, start, Math.min(value.length, start + length));
  }

  /** Writes bytes at position pos (1-based) and returns the number of bytes written. */
  public synchronized int putBytes(long pos, byte[] bytes) throws SQLException
  {
    if (pos < 1)
      throw new SQLException("invalid LOB offset", "22000", 22925);
    int start = (int) pos - 1;
    if (value.length < start + bytes.length)
      value = Arrays.copyOf(value, start + bytes.length);
    System.arraycopy(bytes, 0, value, start, bytes.length);
    return bytes.length;
  }
}
