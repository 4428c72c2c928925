/*
 * Part of the stand-in database server (package standin.db), which replaces the real database
 * here: the dictionary of the SYS.AQ$_* object types, each with its attributes in the order
 * the client's containers write them into an oracle.sql.STRUCT.
 */
package standin.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Types
{
  private static final Map<String, List<String>> attributes = new HashMap<String, List<String>>();

  static
  {
    define("SYS.AQ$_AGENT", "NAME", "ADDRESS", "PROTOCOL");
    // One user property: TYPE 100 = string value in STR_VALUE, 200 = number in NUM_VALUE;
    // JAVA_TYPE is the Java type it was set with (AQjmsConstants BOOLEAN 20 .. STRING 27).
    define("SYS.AQ$_JMS_USERPROPERTY", "NAME", "TYPE", "STR_VALUE", "NUM_VALUE", "JAVA_TYPE");
    // SYS.AQ$_JMS_USERPROPARRAY is an ARRAY of SYS.AQ$_JMS_USERPROPERTY.
    define("SYS.AQ$_JMS_HEADER", "REPLYTO", "TYPE", "USERID", "APPID", "GROUPID", "GROUPSEQ",
           "PROPERTIES");
    define("SYS.AQ$_JMS_TEXT_MESSAGE", "HEADER", "TEXT_LEN", "TEXT_VC", "TEXT_LOB");
    define("SYS.AQ$_JMS_BYTES_MESSAGE", "HEADER", "BYTES_LEN", "BYTES_RAW", "BYTES_LOB");
    define("SYS.AQ$_JMS_STREAM_MESSAGE", "HEADER", "BYTES_LEN", "BYTES_RAW", "BYTES_LOB");
    define("SYS.AQ$_JMS_MAP_MESSAGE", "HEADER", "BYTES_LEN", "BYTES_RAW", "BYTES_LOB");
    define("SYS.AQ$_JMS_OBJECT_MESSAGE", "HEADER", "BYTES_LEN", "BYTES_RAW", "BYTES_LOB");
    // MESSAGE_TYPE: 0 text, 1 bytes, 2 stream, 3 map, 4 object.
    define("SYS.AQ$_JMS_MESSAGE", "HEADER", "MESSAGE_TYPE", "TEXT_LEN", "TEXT_VC", "TEXT_LOB",
           "BYTES_LEN", "BYTES_RAW", "BYTES_LOB");
    define("SYS.AQ$_SIG_PROP", "SIGNATURE", "CAN_ALGO", "DIGEST_ALGO", "SIGN_ALGO",
           "CERTIFICATE", "SIGNER");
  }

  private static void define(String type, String... names)
  {
    attributes.put(type, Arrays.asList(names));
  }

  private Types()
  {
  }

  /** The attribute names of a SYS.AQ$_* type in order, or null for a type not in the dictionary. */
  public static List<String> attributes(String type)
  {
    // Only the SYS.AQ$_* types defined above are known; other object types, user-defined ones
    // included, give null here, though the database would describe them.
    return attributes.get(type == null ? null : type.toUpperCase());
  }

  /** The position (0-based) of an attribute of a type, or -1. */
  public static int indexOf(String type, String attribute)
  {
    List<String> names = attributes(type);
    return names == null ? -1 : names.indexOf(attribute.toUpperCase());
  }
}
