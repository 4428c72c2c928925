/*
 * Implements a JMS map message whose body is a Hashtable that maps names to boxed primitives,
 * Strings and byte arrays. Setters put values into mapItemHash while the body is writable. Typed
 * getters read the values back with widening and String-parsing conversions, and raise format
 * errors for any other combination. For sending, populateMapMessageContainer serializes the table
 * into map_msg_cont, either as inline RAW bytes or as an empty BLOB that write_blob later fills by
 * looking up the stored row by message id. Received messages are rebuilt by
 * readMapMessageContainer or from raw bytes, deserializing through a class-name allowlist, and
 * they start read-only.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.ORADataFactory;

public class AQjmsMapMessage extends AQjmsMessage
			     implements MapMessage
{
  /**
   * Holds the message body: every getter and setter works on it directly, and it is the object
   * serialized into the container or BLOB. Hashtable rejects null keys and null values with a
   * NullPointerException.
   */
  public Hashtable    mapItemHash;
  /**
   * Database payload container carrying the header and the serialized body; it stays null when the
   * message is built from a byte array, which is why clearProperties checks it.
   */
  AQjmsMapMessage_C   map_msg_cont;

  // classes that may appear in a serialized map message body
  private static final String[] MAP_CLASS_NAMES =
  {
    "java.util.Hashtable", "java.lang.Number",  "java.lang.Integer",
    "java.lang.Character", "java.lang.Long",    "java.lang.Float",
    "java.lang.Short",     "java.lang.Byte",    "java.lang.Double",
    "java.lang.String",    "java.lang.Boolean", "[B"
  };

  /**
   * Creates an empty, writable body and a new container whose header is set from header_ext; a
   * SQLException from building the container is rethrown wrapped in AQjmsException.
   */
  public AQjmsMapMessage() throws JMSException
  {
    super(true);
    try
    {
      map_msg_cont = new AQjmsMapMessage_C();
      map_msg_cont.setHeader(super.header_ext);
      mapItemHash  = new Hashtable();
      // body is writable
      access_mode  = AQjmsConstants.READWRITE;
    }
    catch(SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
  }

  /**
   * Same as the no-argument constructor, except that the session is passed to the superclass.
   */
  public AQjmsMapMessage(AQjmsSession session) throws JMSException
  {
    super(session, true);
    try
    {
      map_msg_cont = new AQjmsMapMessage_C();
      map_msg_cont.setHeader(super.header_ext);
      mapItemHash  = new Hashtable();
      // body is writable
      access_mode  = AQjmsConstants.READWRITE;
    }
    catch(SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
  }

  /**
   * Builds a received message from a generic container by copying its header, length, RAW bytes
   * and BLOB into a new map container, then deserializing the body from that copy.
   */
  AQjmsMapMessage(AQjmsSession session, AQjmsGenMessage_C msg_cont)
        throws JMSException
  {
    super(session, true);
    try
    {
      map_msg_cont = new AQjmsMapMessage_C();
      map_msg_cont.setHeader(msg_cont.getHeader());
      // The length has to come across with the data, because it alone decides whether
      // readMapMessageContainer reads the RAW bytes or the BLOB.
      map_msg_cont.setBytesLen(msg_cont.getBytesLen());
      map_msg_cont.setBytesRaw(msg_cont.getBytesRaw());
      map_msg_cont.setBytesLob(msg_cont.getBytesLob());
      header_ext   = msg_cont.getHeader();
      // Deserialization runs last, once every field it reads has been copied into map_msg_cont.
      mapItemHash  = readMapMessageContainer();
      // body is read-only
      access_mode  = AQjmsConstants.READONLY;
    }
    catch(SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
  }

  AQjmsMapMessage(AQjmsSession session, AQjmsMapMessage_C msg_cont)
        throws JMSException
  {
    super(session, true);
    try
    {
      // Uses the received container as it is rather than copying it, then deserializes the body
      // from it.
      map_msg_cont = msg_cont;
      header_ext   = msg_cont.getHeader();
      mapItemHash  = readMapMessageContainer();
      // body is read-only
      access_mode  = AQjmsConstants.READONLY;
    }
    catch(SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
  }

  /**
   * Builds a read-only message straight from serialized bytes; no container is created, so
   * map_msg_cont remains null.
   */
  AQjmsMapMessage(AQjmsSession session, byte[] bdata) throws JMSException
  {
    super(session, true);
    mapItemHash  = convertByteArrayToHashtable(bdata);
    // body is read-only
    access_mode  = AQjmsConstants.READONLY;
  }

  /**
   * Clear out message body.
   */

  public void clearBody()  throws JMSException
  {
    // Empties the map in place and makes the body writable again; it also clears the property
    // read-only flag, so both body and properties can be set afterwards.
    mapItemHash.clear();
    setAccessMode(AQjmsConstants.READWRITE);
    setPropReadOnly(false);
  }

  /**
   * Clear out message properties.
   */

  public void clearProperties()  throws JMSException
  {
    super.clearProperties();
    try
    {
      // map_msg_cont is null for messages built from a byte array, so the refreshed header is
      // pushed only when a container exists.
      if (map_msg_cont != null)
      map_msg_cont.setHeader(header_ext);
    }
    catch(SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
  }

  /**
   * Reverses convertHashtableToByteArray: reads one object from the bytes and casts it to
   * Hashtable, mapping each stream failure to its own error code.
   */
  static Hashtable convertByteArrayToHashtable(byte[] in_byte_array)
          throws JMSException
  {
    Hashtable  h_table          = new Hashtable();

    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.convertByteArrayToHashtable",
                           "entry");
    try
    {
      ByteArrayInputStream  baistream = new ByteArrayInputStream(in_byte_array);
      ObjectInputStream     oistream  = new ObjectInputStream(baistream)
      {
        // Resolves only classes whose names are in MAP_CLASS_NAMES. Number is listed because
        // resolving Integer and the other numeric wrappers also resolves their serializable
        // superclass, and "[B" is the JVM name of byte[]. Any other descriptor, such as a nested
        // user class, stops reading with InvalidClassException.
        protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
        {
          String name = desc.getName();
          for (int i = 0; i < MAP_CLASS_NAMES.length; i++)
          {
            if (MAP_CLASS_NAMES[i].equals(name))
              return super.resolveClass(desc);
          }
          throw new InvalidClassException(name,
                                          "not a map message item type");
        }
      };

      // The cast relies on the top-level object being a Hashtable, which is what
      // convertHashtableToByteArray writes.
      h_table = (Hashtable)oistream.readObject();
    }
    catch(ClassNotFoundException cnf_exp)
    {
      // Reached when an allowed name cannot be loaded by super.resolveClass; it is reported under
      // code 109.
      AQjmsOracleDebug.traceEx(3,"AQjmsMapMessage.convertByteArrayToHashtable "
                               +"CNF",
                               cnf_exp);
      AQjmsError.throwEx(109,
                         cnf_exp.getMessage());
      return null;
    }
    catch(InvalidClassException ic_exp)
    {
      // InvalidClassException is a subclass of IOException, so this handler has to come before the
      // IOException one for rejected classes to be reported under 156 rather than 157.
      AQjmsOracleDebug.traceEx(3,"AQjmsMapMessage.convertByteArrayToHashtable "
                               +"ICE",
                               ic_exp);
      AQjmsError.throwEx(156,
                         ic_exp.getMessage());
      return null;
    }
    catch(IOException io_exp)
    {
      AQjmsOracleDebug.traceEx(3,"AQjmsMapMessage.convertByteArrayToHashtable "
                               +"IO",
                               io_exp);
      AQjmsError.throwEx(157,
                         io_exp.getMessage());
      return null;
    }

    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.convertByteArrayToHashtable",
                           "exit");
    return h_table;
  }

  /**
   * Serializes the whole table, with every value, through standard Java serialization into a new
   * byte array; the length of this array is what decides RAW or BLOB storage elsewhere. A value
   * that is not Serializable makes writeObject throw an IOException, which is reported under code
   * 157.
   */
  static byte[] convertHashtableToByteArray(Hashtable mapItemHash)
          throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.convertHashtableToByteArray",
                           "entry");
    try
    {
      ByteArrayOutputStream  baostream = new ByteArrayOutputStream();
      ObjectOutputStream     oostream  = new ObjectOutputStream(baostream);

      oostream.writeObject(mapItemHash);
      AQjmsOracleDebug.trace(4, "AQjmsMapMessage.convertHashtableToByteArray",
                             "exit");
      return baostream.toByteArray();
    }
    catch(IOException io_exp)
    {
      AQjmsOracleDebug.traceEx(3,
                               "AQjmsMapMessage.convertHashtableToByteArray "
                               +"IO",
                               io_exp);
      AQjmsError.throwEx(157,
                         io_exp.getMessage());
    }

    return null;
  }

  /**
   * Returns a stored Boolean as it is, or parses a String with the Boolean String constructor,
   * which yields true only for "true" in any letter case, so "yes" gives false. Other types raise
   * code 117 as a format error, and a missing name raises code 164.
   */
  public  boolean getBoolean(String name) throws JMSException
  {
    Object  obj =  mapItemHash.get(name);

    if (obj != null)
    {
      try
      {
        if (obj instanceof Boolean)
        {
          return (Boolean)obj;
        }
        else if (obj instanceof String)
        {
          return new Boolean((String)obj).booleanValue();
        }
      }
      catch(Exception e)
      {
        AQjmsError.throwMsgFormatEx(117,
                                    e.getMessage());
      }
      // Reached when the value is of neither accepted type, for example a stored Integer read as a
      // boolean.
      AQjmsError.throwMsgFormatEx(117, null);
    }
    else
    {
      AQjmsError.throwEx(164);
    }

    return false;
  }

  /**
   * Accepts only a Byte, or a String parsed with Byte.parseByte. "300" is out of range and throws
   * NumberFormatException, which is rethrown unchanged rather than turned into code 117.
   */
  public  byte getByte(String name) throws JMSException
  {
    Object  obj = mapItemHash.get(name);
    if (obj != null)
    {
      try
      {
        if (obj instanceof Byte)
        {
         return (Byte)obj;
        }
        else if (obj instanceof String)
        {
          return Byte.parseByte((String)obj);
        }
      }
      catch(NumberFormatException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        AQjmsError.throwMsgFormatEx(117,
                                    e.getMessage());
      }
      AQjmsError.throwMsgFormatEx(117, null);
    }
    else
    {
      AQjmsError.throwEx(164);
    }

    return 0;
  }

  /**
   * Unlike the other getters, a missing name returns null without an error. The stored array
   * itself is returned, not a copy, and a non-array value fails the cast and is reported as code
   * 117.
   */
  public  byte[] getBytes(String name) throws JMSException
  {
    Object  obj = mapItemHash.get(name);

    if (obj != null)
    {
      try
      {
        return (byte[])obj;
      }
      catch(Exception e)
      {
        AQjmsError.throwMsgFormatEx(117,
                                    e.getMessage());
      }
      AQjmsError.throwMsgFormatEx(117, null);
    }

    return null;
  }

  /**
   * Only a stored Character converts: a String such as "a" is rejected with code 117, and a
   * missing name throws NullPointerException carrying the text of error 164 rather than a JMS
   * exception.
   */
  public  char getChar(String name) throws JMSException
  {
    Object  obj = mapItemHash.get(name);

    if (obj != null)
    {
      try
      {
        if (obj instanceof Character)
         return (Character)obj;
      }
      catch(Exception e)
      {
        AQjmsError.throwMsgFormatEx(117,
                                    e.getMessage());
      }
      AQjmsError.throwMsgFormatEx(117, null);
    }
    else
    {
      throw new java.lang.NullPointerException(
                AQjmsError.getMessage(164));
    }
    return 0;
  }

  /**
   * Widens a stored Float (so 1.5f returns 1.5), returns a Double as it is, or parses a String;
   * integral types are not accepted and give code 117.
   */
  public  double getDouble(String name) throws JMSException
  {
    Object  obj = mapItemHash.get(name);

    if (obj != null)
    {
      try
      {
        if (obj instanceof Float)
        {
          return ((Float)obj).doubleValue();
        }
        else if (obj instanceof Double)
        {
          return (Double)obj;
        }
        else if (obj instanceof String)
        {
          return new Double((String)obj).doubleValue();
        }
      }
      catch(NumberFormatException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        AQjmsError.throwMsgFormatEx(117,
                                    e.getMessage());
      }
      AQjmsError.throwMsgFormatEx(117, null);
    }
    else
    {
      AQjmsError.throwEx(164);
    }
    return 0;
  }

  /**
   * Accepts a Float or a parsed String only; a stored Double is not narrowed and gives code 117.
   */
  public  float getFloat(String name) throws JMSException
  {
    Object  obj = mapItemHash.get(name);

    if (obj != null)
    {
      try
      {
        if (obj instanceof Float)
        {
          return (Float)obj;
        }
        else if (obj instanceof String)
        {
         return new Float((String)obj).floatValue();
        }
      }
      catch(NumberFormatException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        AQjmsError.throwMsgFormatEx(117,
                                    e.getMessage());
      }
      AQjmsError.throwMsgFormatEx(117, null);
    }
    else
    {
      AQjmsError.throwEx(164);
    }
    return 0;
  }

  /**
   * Re-serializes the current map on every call, so the bytes reflect any changes made since the
   * last call.
   */
  public  byte[] getHashTable() throws JMSException
  {
    return convertHashtableToByteArray(mapItemHash);
  }

  /**
   * Widens Byte and Short, returns an Integer as it is, or parses a String: a Short 7 returns 7
   * and "42" returns 42, while a Long is refused with code 117 even when its value would fit.
   */
  public  int getInt(String name) throws JMSException
  {
    Object  obj = mapItemHash.get(name);

    if (obj != null)
    {
      try
      {
        if (obj instanceof Byte)
        {
          return ((Byte)obj).byteValue();
        }
        else if (obj instanceof Short)
        {
          return ((Short)obj).shortValue();
        }
        else if (obj instanceof Integer)
        {
          return (Integer)obj;
        }
        else if (obj instanceof String)
        {
          return new Integer((String)obj).intValue();
        }
      }
      catch(NumberFormatException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        AQjmsError.throwMsgFormatEx(117,
                                    e.getMessage());
      }
      AQjmsError.throwMsgFormatEx(117, null);
    }
    else
    {
      AQjmsError.throwEx(164);
    }

    return 0;
  }

  /**
   * Accepts every integral wrapper from Byte through Long, plus parsed Strings; Float and Double
   * are refused with code 117.
   */
  public  long getLong(String name) throws JMSException
  {
    Object  obj = mapItemHash.get(name);
    if (obj != null)
    {
      try
      {
        if (obj instanceof Byte)
        {
          return ((Byte)obj).byteValue();
        }
        else if (obj instanceof Short)
        {
          return ((Short)obj).shortValue();
        }
        else if (obj instanceof Integer)
        {
          return ((Integer)obj).intValue();
        }
        else if (obj instanceof Long)
        {
          return ((Long)obj).longValue();
        }
        else if (obj instanceof String)
        {
          return new Long((String)obj).longValue();
        }
      }
      catch(NumberFormatException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        AQjmsError.throwMsgFormatEx(117,
                                    e.getMessage());
      }
      AQjmsError.throwMsgFormatEx(117, null);
    }
    else
    {
      AQjmsError.throwEx(164);
    }
    return 0;
  }

  /**
   * Enumerates the current keys of mapItemHash in Hashtable order, which is not insertion order.
   */
  public  Enumeration getMapNames() throws JMSException
  {
    return mapItemHash.keys();
  }

  AQjmsMapMessage_C  getMessageCont()
  {
    return map_msg_cont;
  }

  /**
   * Returns the stored object without conversion, or null when the name is absent; a byte[] comes
   * back as the array held in the map.
   */
  public  Object getObject(String name) throws JMSException
  {
    return mapItemHash.get(name);
  }

  /**
   * Widens a Byte, returns a Short, or parses a String; "70000" overflows short and throws
   * NumberFormatException unchanged.
   */
  public  short getShort(String name) throws JMSException
  {
    Object  obj = mapItemHash.get(name);
    if (obj != null)
    {
      try
      {
        if (obj instanceof Byte)
        {
          return  (short)((Byte)obj).byteValue();
        }
        else if (obj instanceof Short)
        {
          return (Short)obj;
        }
        else if (obj instanceof String)
        {
          return new Short((String)obj).shortValue();
        }
      }
      catch(NumberFormatException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        AQjmsError.throwMsgFormatEx(117,
                                    e.getMessage());
      }
      AQjmsError.throwMsgFormatEx(117, null);
    }
    else
    {
      AQjmsError.throwEx(164);
    }

    return 0;
  }

  /**
   * Converts any stored wrapper or String through toString, so Integer 5 gives "5" and Boolean
   * true gives "true". A byte[] is the one setter-allowed type that is refused, with code 117, and
   * a missing name yields null.
   */
  public  String getString(String name) throws JMSException
  {
    Object  obj = mapItemHash.get(name);

    if (obj != null)
    {
      try
      {
        if (obj instanceof Integer  || obj instanceof Character  ||
            obj instanceof Long     || obj instanceof Float      ||
            obj instanceof Short    || obj instanceof Byte       ||
            obj instanceof Double   || obj instanceof String     ||
            obj instanceof Boolean)
        {
          return obj.toString();
        }
      }
      catch (Exception e)
      {
        AQjmsError.throwMsgFormatEx(117,
                                    e.getMessage());
      }
      AQjmsError.throwMsgFormatEx(117, null);
    }
    else
    {
      return null;
    }
    return null;
  }

  public  boolean itemExists(String name) throws JMSException
  {
    return mapItemHash.containsKey(name);
  }

  /**
   * Prepares the container for enqueue: copies the current header, serializes the map and records
   * its length, then stores the bytes inline or leaves an empty BLOB. When the BLOB path is taken,
   * write_blob must run after the enqueue with the new message id. The map must not change in
   * between, because write_blob re-serializes it and uses the new length to choose the same
   * branch.
   */
  void populateMapMessageContainer() throws JMSException
  {
    int        bytes_len  = 0;
    byte[]     b_data     = null;

    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.populateMapMessageContainer",
                           "entry");
    try
    {
      map_msg_cont.setHeader(header_ext);

      b_data     = convertHashtableToByteArray(mapItemHash);
      bytes_len  = b_data.length;

      AQjmsOracleDebug.trace(5, "AQjmsMapMessage.populateMapMessageContainer",
                         " bytes_len " + bytes_len);
      // The length is stored because readMapMessageContainer uses it both to choose RAW or BLOB
      // and to know how many BLOB bytes to read.
      map_msg_cont.setBytesLen(new Integer(bytes_len));

      // payloads above 2000 bytes go to the BLOB, placed empty here and written after the
      // enqueue; smaller ones to the RAW
      if (bytes_len > AQjmsConstants.MAX_RAW_SIZE)
      {
        map_msg_cont.setBytesRaw(null);
        // An empty locator is needed so that the stored row holds a BLOB that write_blob can later
        // select and write into.
        map_msg_cont.setBytesLob(BLOB.empty_lob());
      }
      else
      {
        map_msg_cont.setBytesRaw(b_data);
        map_msg_cont.setBytesLob(null);
      }
    }
    catch(SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx(3,
                              "AQjmsMapMessage.populateMapMessageContainer",
                              sql_ex);
      throw new AQjmsException(sql_ex);
    }
    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.populateMapMessageContainer",
                           "exit");
  }

  /**
   * Reverses populateMapMessageContainer: the stored length picks the source, either bytes_len
   * bytes from the BLOB or the RAW array, and the result is deserialized through the class
   * allowlist.
   */
  Hashtable readMapMessageContainer() throws JMSException
  {
    BLOB      bytes_lob  = null;
    int       bytes_len  = 0;
    byte[]    b_data     = null;

    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.readMapMessageContainer",
                           "entry");
    try
    {
      bytes_len = map_msg_cont.getBytesLen();
      AQjmsOracleDebug.trace(5, "AQjmsMapMessage.readMapMessageContainer",
                         "bytes_len: " + bytes_len);

      if (bytes_len > AQjmsConstants.MAX_RAW_SIZE)
      {
        bytes_lob = map_msg_cont.getBytesLob();
        // LOB positions start at 1, so the read begins at position 1 and covers the whole
        // serialized body.
        if (bytes_lob != null)
          b_data = bytes_lob.getBytes(1L, bytes_len);
      }
      else
      {
        b_data = map_msg_cont.getBytesRaw();
      }
      AQjmsOracleDebug.trace(4, "AQjmsMapMessage.readMapMessageContainer",
                             "exit");
      return  convertByteArrayToHashtable(b_data);
    }
    catch(SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx(3,
                             "AQjmsMapMessage.readMapMessageContainer",
                             sql_ex);
      throw new AQjmsException(sql_ex);
    }
  }

  /**
   * Every setter first rejects writes while the body is read-only, as it is for received messages
   * until clearBody, then replaces any earlier value for the name with the boxed value.
   */
  public  void setBoolean(String name, boolean value) throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    mapItemHash.put(name, new Boolean(value));
  }

  public  void setByte(String name, byte value) throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    mapItemHash.put(name, new Byte(value));
  }

  /**
   * Stores the caller's array itself, so later changes to that array show up in the body until it
   * is serialized.
   */
  public  void setBytes(String name, byte[] value) throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    mapItemHash.put(name, value);
  }

  /**
   * Copies length bytes starting at offset into a new array, so the message is independent of the
   * caller's array; offset 2 and length 3 on a 10-byte array store elements 2 to 4. Out-of-range
   * bounds make System.arraycopy throw.
   */
  public  void setBytes(String name, byte[] value, int offset, int length)
         throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    byte[] newValue = new byte[length];

    System.arraycopy(value,offset, newValue, 0, length);
    mapItemHash.put(name, newValue);
  }

  public  void setChar(String name, char value) throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    mapItemHash.put(name, new Character(value));
  }

  public  void setDouble(String name, double value) throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    mapItemHash.put(name, new Double(value));
  }

  public  void setFloat(String name, float value) throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    mapItemHash.put(name, new Float(value));
  }

  public  void setInt(String name, int value) throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    mapItemHash.put(name, new Integer(value));
  }

  public  void setLong(String name, long value) throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    mapItemHash.put(name, new Long(value));
  }

  /**
   * Accepts only the boxed primitive types, String and byte[]; anything else, including null,
   * fails every instanceof check and raises code 161.
   */
  public  void setObject(String name, Object value) throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    if ((value instanceof Integer) ||  (value instanceof Character) ||
        (value instanceof Long)    ||  (value instanceof Float)     ||
        (value instanceof Short)   ||  (value instanceof Byte)      ||
        (value instanceof Double)  ||  (value instanceof String)    ||
        (value instanceof byte[])  ||  (value instanceof Boolean))
    {
      mapItemHash.put(name, value);
    }
    else
    {
      AQjmsError.throwMsgFormatEx(161,
                                  null);
    }
  }

  public  void setShort(String name, short value) throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    mapItemHash.put(name, new Short(value));
  }

  /**
   * A null value is ignored and leaves any earlier value for the name in place, since Hashtable
   * cannot hold null.
   */
  public  void setString(String name, String value) throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    if (value != null)
      mapItemHash.put(name, value);
  }

  /**
   * Writes the serialized body into the BLOB left empty by populateMapMessageContainer, once the
   * message row exists in q_table. It re-serializes the map, and only when the length exceeds
   * MAX_RAW_SIZE does it query the row by msg_id for a writable BLOB locator. For SYS.ANYDATA
   * queues the locator comes from a database function applied to user_data; otherwise user_data is
   * mapped to the generic or map container chosen by gen_pload and its BLOB is taken.
   */
  void write_blob(Connection  db_conn, String q_table, byte[] msg_id,
                  boolean gen_pload, boolean is_anydata_dest)
          throws JMSException
  {
    BLOB      bytes_lob  = null;
    int       bytes_len  = 0;
    byte[]    b_data     = null;
    int       b_len      = 0;
    OracleCallableStatement blob_stmt = null;
    ResultSet               rset      = null;

    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.write_blob", "entry");

    try
    {
      b_data    = convertHashtableToByteArray(mapItemHash);
      bytes_len = b_data.length;

      if (q_table == null)
      {
        AQjmsOracleDebug.trace(1, "AQjmsMapMessage.write_blob",
                           "Internal error - qtable is null");
        AQjmsError.throwEx(122,
                           "qtable is null");
      }

      AQjmsOracleDebug.trace(5, "AQjmsMapMessage.write_blob",
                             "bytes_len: " + bytes_len);

      // only payloads kept in the BLOB need to be written here
      if (bytes_len > AQjmsConstants.MAX_RAW_SIZE)
      {
        // The factory has to match the type stored in user_data so that getORAData builds the
        // right container class.
        ORADataFactory payload_fact;

        if (gen_pload)
        {
          payload_fact = AQjmsGenMessage_C.getFactory();
        }
        else
        {
          payload_fact = AQjmsMapMessage_C.getFactory();
        }

        AQjmsOracleDebug.trace(5, "AQjmsMapMessage.write_blob",
                               "is_anydata_dest: " + is_anydata_dest);

        if (is_anydata_dest)
        {
          blob_stmt =
            (OracleCallableStatement)db_conn.prepareCall(
                        "SELECT dbms_aqin.aq$_getblob_from_jmsanydata("+
                        "user_data) FROM " +  q_table + " where msgid = ?");
        }
        else
        {
          blob_stmt =
            (OracleCallableStatement)db_conn.prepareCall(
                        "SELECT user_data FROM " +  q_table +
                        " where msgid = ?");
        }
        blob_stmt.setBytes(1, msg_id);
        rset = blob_stmt.executeQuery();

        // With no matching row, bytes_lob stays null and the method fails with code 122.
        if (rset.next())
        {
          if (is_anydata_dest)
          {
            // Used in the case when Queue is of type SYS.ANYDATA
            bytes_lob = ((OracleResultSet)rset).getBLOB(1);
          }
          else if (gen_pload)
          {
            AQjmsGenMessage_C gen_msg_c =
               (AQjmsGenMessage_C)((OracleResultSet)rset).getORAData(1,
                                                              payload_fact);
            bytes_lob = gen_msg_c.getBytesLob();
          }
          else
          {
            AQjmsMapMessage_C map_msg_c =
              (AQjmsMapMessage_C)((OracleResultSet)rset).getORAData(1,
                                                             payload_fact);
            bytes_lob = map_msg_c.getBytesLob();
          }
        }
        if (bytes_lob == null)
        {
          AQjmsOracleDebug.trace(1, "AQjmsMapMessage.write_blob",
                             "Internal error - bytes_blob is null");
          try
          {
            blob_stmt.close();
          }
          catch(Exception e)
          {};
          AQjmsError.throwEx(122,
                             "bytes_blob is null");
        }
        // Writes the whole body from position 1 into the locator fetched in this call, filling the
        // empty LOB.
        b_len = bytes_lob.putBytes(1L,
                                   b_data);
        try
        {
          blob_stmt.close();
        }
        catch(Exception e)
        {};
      }
    }
    catch(SQLException sql_ex)
    {
      // The statement is closed on the failure path too, and close errors are ignored, so the
      // original SQLException is the one wrapped and thrown.
      try
      {
        blob_stmt.close();
      }
      catch(Exception e)
      {};
      AQjmsOracleDebug.traceEx(3, "AQjmsMapMessage.write_blob", sql_ex);
      throw new AQjmsException(sql_ex);
    }
    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.write_blob", "exit");
  }
}
