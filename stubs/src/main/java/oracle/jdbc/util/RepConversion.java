/*
 * Stand-in for the database driver's representation conversions (oracle.jdbc.util), which can't
 * be had here: bytes to hexadecimal text.
 */
package oracle.jdbc.util;

public final class RepConversion
{
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private RepConversion()
  {
  }

  /** The bytes as upper-case hexadecimal text, two digits a byte; null gives null. */
  public static String bArray2String(byte[] bytes)
  {
    if (bytes == null)
      return null;
    char[] c = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++)
    {
      c[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
      c[2 * i + 1] = HEX[bytes[i] & 0xF];
    }
    return new String(c);
  }
}
