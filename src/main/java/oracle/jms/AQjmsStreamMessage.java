/*
 * Keeps a stream message body as a list of boxed values and converts it to and from a tagged byte
 * form for the database container. Writers append while the body is writable. A received message,
 * or one after reset, is read-only and read forward through read_pos. Each read peeks, converts,
 * and advances only when the conversion succeeds, so a failed read leaves the value to be read
 * again. readBytes may span several calls, tracked by bytes_pos, and no other read is allowed
 * until that value is finished. encode and decode must keep the same tag and length layout.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * JMS stream message: a sequence of typed values, read back in order with the JMS StreamMessage
 * conversions. The values are kept in stream_items; on send they are serialized as one tag byte
 * per value (AQjmsConstants BOOLEAN 20 .. BYTE_ARRAY 29, NULL_TAG for null) followed by the value in
 * DataOutputStream form, strings and byte arrays as an int length and their (UTF-8) bytes, and
 * travel in a SYS.AQ$_JMS_STREAM_MESSAGE container (inline up to 2000 bytes, BLOB above).
 */
public class AQjmsStreamMessage extends AQjmsMessage implements StreamMessage
{
  /**
   * Marks a null value. It must differ from every type tag that encode writes, or decode would
   * misread the value that follows.
   */
  static final int NULL_TAG = 0;

  AQjmsStreamMessage_C stream_msg_cont;
  /**
   * Starts empty for a new message; a received message replaces it with the list produced by
   * decode.
   */
  ArrayList<Object> stream_items = new ArrayList<Object>();
  // index of the next value to read
  int read_pos;
  // offset reached in a byte[] value being read in pieces by readBytes, or -1
  int bytes_pos = -1;

  public AQjmsStreamMessage(AQjmsSession session) throws JMSException
  {
    super(session, true);
    stream_msg_cont = new AQjmsStreamMessage_C();
    // The container is given the same header object as the message, so header changes made on the
    // message reach the container.
    stream_msg_cont.header = header_ext;
  }

  /** A received message: adopts the container and decodes the body from it; the body is read-only. */
  AQjmsStreamMessage(AQjmsSession session, AQjmsStreamMessage_C msg_cont) throws JMSException
  {
    super(session, true);
    stream_msg_cont = msg_cont;
    // A received container without a header keeps the header that the superclass set up.
    if (msg_cont.header != null)
      header_ext = msg_cont.header;
    stream_items = decode(msg_cont.getBody());
    // read_pos is already 0 here, so a received message can be read from its first value without
    // calling reset.
    access_mode = AQjmsConstants.READONLY;
  }

  AQjmsStreamMessage(AQjmsSession session, AQjmsGenMessage_C msg_cont) throws JMSException
  {
    // Builds a fresh stream container filled from the generic one, then takes the path used for a
    // stream container.
    this(session, (AQjmsStreamMessage_C) new AQjmsStreamMessage_C().copyFrom(msg_cont));
  }

  AQjmsStreamMessage_C getStreamMessageCont()
  {
    return stream_msg_cont;
  }

  void populateStreamMessageContainer() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsStreamMessage.populateStreamMessageContainer", "entry");
    // Encodes the current items on each call, so the container holds the body as it is at send
    // time.
    stream_msg_cont.putBody(header_ext, encode(stream_items));
    AQjmsOracleDebug.trace(4, "AQjmsStreamMessage.populateStreamMessageContainer", "exit");
  }

  void write_blob(Connection db_conn, String q_table, byte[] msg_id, boolean gen_pload,
                  boolean is_anydata_dest) throws JMSException
  {
    AQjmsBytesContainer.write_blob(db_conn, q_table, msg_id, gen_pload, is_anydata_dest,
                                   AQjmsStreamMessage_C.getFactory(), encode(stream_items),
                                   "AQjmsStreamMessage.write_blob");
  }

  /**
   * Example: the items [Integer 5, null, "hi"] encode as the INT tag and 00 00 00 05, then a 0
   * byte, then the STRING tag, the int 2 and the bytes 'h' 'i', for 13 bytes in all.
   */
  static byte[] encode(ArrayList<Object> items) throws JMSException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      for (Object v : items)
      {
        // The null test must come first, otherwise a null would fall through to the last branch
        // and be cast to byte[].
        if (v == null)
          out.writeByte(NULL_TAG);
        else if (v instanceof Boolean)
        {
          out.writeByte(AQjmsConstants.BOOLEAN);
          out.writeBoolean(((Boolean) v).booleanValue());
        }
        else if (v instanceof Byte)
        {
          out.writeByte(AQjmsConstants.BYTE);
          out.writeByte(((Byte) v).byteValue());
        }
        else if (v instanceof Short)
        {
          out.writeByte(AQjmsConstants.SHORT);
          out.writeShort(((Short) v).shortValue());
        }
        else if (v instanceof Character)
        {
          out.writeByte(AQjmsConstants.CHAR);
          out.writeChar(((Character) v).charValue());
        }
        else if (v instanceof Integer)
        {
          out.writeByte(AQjmsConstants.INT);
          out.writeInt(((Integer) v).intValue());
        }
        else if (v instanceof Long)
        {
          out.writeByte(AQjmsConstants.LONG);
          out.writeLong(((Long) v).longValue());
        }
        else if (v instanceof Float)
        {
          out.writeByte(AQjmsConstants.FLOAT);
          out.writeFloat(((Float) v).floatValue());
        }
        else if (v instanceof Double)
        {
          out.writeByte(AQjmsConstants.DOUBLE);
          out.writeDouble(((Double) v).doubleValue());
        }
        else
        {
          // Only String and byte[] reach this branch, because the write methods append nothing
          // else.
          byte[] b = (v instanceof String) ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
          out.writeByte((v instanceof String) ? AQjmsConstants.STRING : AQjmsConstants.BYTE_ARRAY);
          // The length is a UTF-8 byte count, not a character count: "é" is one char but two
          // bytes.
          out.writeInt(b.length);
          out.write(b);
        }
      }
    }
    catch (IOException io_ex)
    {
      AQjmsError.throwEx(157, io_ex.getMessage());
    }
    return bytes.toByteArray();
  }

  static ArrayList<Object> decode(byte[] data) throws JMSException
  {
    ArrayList<Object> items = new ArrayList<Object>();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    try
    {
      // On a ByteArrayInputStream, available() is exactly the number of unread bytes. A value cut
      // short ends in an EOFException from the readX call, which is reported below like any other
      // format error.
      while (in.available() > 0)
      {
        int tag = in.readByte();
        switch (tag)
        {
          case NULL_TAG:                 items.add(null); break;
          case AQjmsConstants.BOOLEAN:   items.add(Boolean.valueOf(in.readBoolean())); break;
          case AQjmsConstants.BYTE:      items.add(Byte.valueOf(in.readByte())); break;
          case AQjmsConstants.SHORT:     items.add(Short.valueOf(in.readShort())); break;
          case AQjmsConstants.CHAR:      items.add(Character.valueOf(in.readChar())); break;
          case AQjmsConstants.INT:       items.add(Integer.valueOf(in.readInt())); break;
          case AQjmsConstants.LONG:      items.add(Long.valueOf(in.readLong())); break;
          case AQjmsConstants.FLOAT:     items.add(Float.valueOf(in.readFloat())); break;
          case AQjmsConstants.DOUBLE:    items.add(Double.valueOf(in.readDouble())); break;
          case AQjmsConstants.STRING:
          case AQjmsConstants.BYTE_ARRAY:
            int len = in.readInt();
            // The length is checked against the remaining bytes before allocating, so a corrupt
            // length gives error 157 instead of a negative-size or oversized array.
            if (len < 0 || len > in.available())
              throw new IOException("bad length " + len);
            byte[] b = new byte[len];
            in.readFully(b);
            // The same tag decides whether the bytes become a String or stay a byte[], mirroring
            // encode.
            items.add((tag == AQjmsConstants.STRING) ? new String(b, StandardCharsets.UTF_8) : b);
            break;
          default:
            throw new IOException("bad stream message value tag " + tag);
        }
      }
    }
    catch (IOException io_ex)
    {
      AQjmsError.throwEx(157, io_ex.getMessage());
    }
    return items;
  }

  /** Empties the body and returns it to write mode with writable properties. */
  public void clearBody() throws JMSException
  {
    // Both positions are reset along with the items, so a body refilled after clearing reads from
    // its start once reset is called.
    stream_items.clear();
    read_pos = 0;
    bytes_pos = -1;
    setAccessMode(AQjmsConstants.READWRITE);
    setPropReadOnly(false);
  }

  /** Puts the body in read-only mode, positioned at its first value. */
  public void reset() throws JMSException
  {
    // The values are kept; only the mode and the read positions change, and any partly read byte
    // array is dropped.
    setAccessMode(AQjmsConstants.READONLY);
    read_pos = 0;
    bytes_pos = -1;
  }

  // ---- reading: peek at the next value, convert it, and only then move past it ----

  private Object peek() throws JMSException
  {
    // The checks run in order: a body in write mode gives 162, an unfinished byte array gives 161,
    // and reading past the last value gives the EOF error 160.
    if (!isBodyReadOnly())
      throw new AQjmsMessageNotReadableException(AQjmsError.getMessage(162), 162);
    if (bytes_pos >= 0)
      AQjmsError.throwMsgFormatEx(161, "the byte array value has not been read to its end");
    if (read_pos >= stream_items.size())
      throw new AQjmsMessageEOFException(AQjmsError.getMessage(160, "end of message body", null), 160);
    return stream_items.get(read_pos);
  }

  private JMSException badType(Object v, String type)
  {
    return new AQjmsMessageFormatException(AQjmsError.getMessage(161,
      v.getClass().getSimpleName() + " cannot be read as " + type, null), 161);
  }

  /** byte (rank 1), short (2), int (3) or long (4), from a narrower integer or a String. */
  private long readIntegral(int rank, String type) throws JMSException
  {
    Object v = peek();
    // Ranks widen only upward. Example: readShort (rank 2) accepts a Byte (1) or a Short (2), but
    // rejects an Integer (3); a Float gets rank 0 and is rejected.
    int r = (v instanceof Byte) ? 1 : (v instanceof Short) ? 2 : (v instanceof Integer) ? 3 : (v instanceof Long) ? 4 : 0;
    long result;
    // A null goes to the parse branch, where parsing null throws NumberFormatException; a String
    // out of range, such as "300" for byte, throws the same way. In both cases read_pos is not
    // advanced.
    if (r > 0 && r <= rank)
      result = ((Number) v).longValue();
    else if (v == null || v instanceof String)
      result = (rank == 1) ? Byte.parseByte((String) v) : (rank == 2) ? Short.parseShort((String) v)
        : (rank == 3) ? Integer.parseInt((String) v) : Long.parseLong((String) v);
    else
      throw badType(v, type);
    // Advanced only after the conversion has succeeded.
    read_pos++;
    return result;
  }

  /** float (rank 1) or double (2), from a Float, a Double for double, or a String. */
  private double readFloating(int rank, String type) throws JMSException
  {
    Object v = peek();
    double result;
    // A Float widens to double, but a Double is never narrowed to float. A null parses with a
    // NullPointerException, leaving read_pos unchanged.
    if (v instanceof Float || (rank == 2 && v instanceof Double))
      result = ((Number) v).doubleValue();
    else if (v == null || v instanceof String)
      result = (rank == 1) ? Float.parseFloat((String) v) : Double.parseDouble((String) v);
    else
      throw badType(v, type);
    read_pos++;
    return result;
  }

  public boolean readBoolean() throws JMSException
  {
    Object v = peek();
    boolean result;
    // Boolean.valueOf turns a null into false, and any string other than "true" (in any case) into
    // false as well.
    if (v instanceof Boolean)
      result = ((Boolean) v).booleanValue();
    else if (v == null || v instanceof String)
      result = Boolean.valueOf((String) v).booleanValue();
    else
      throw badType(v, "boolean");
    read_pos++;
    return result;
  }

  public byte readByte() throws JMSException
  {
    // The cast cannot lose bits, because readIntegral accepts only values that fit a byte, either
    // by type rank or by parsing.
    return (byte) readIntegral(1, "byte");
  }

  public short readShort() throws JMSException
  {
    return (short) readIntegral(2, "short");
  }

  public int readInt() throws JMSException
  {
    return (int) readIntegral(3, "int");
  }

  public long readLong() throws JMSException
  {
    return readIntegral(4, "long");
  }

  public float readFloat() throws JMSException
  {
    return (float) readFloating(1, "float");
  }

  public double readDouble() throws JMSException
  {
    return readFloating(2, "double");
  }

  public char readChar() throws JMSException
  {
    Object v = peek();
    // A null has no char conversion, so this throws before read_pos moves.
    if (v == null)
      throw new NullPointerException("readChar: the value is null");
    if (!(v instanceof Character))
      throw badType(v, "char");
    read_pos++;
    return ((Character) v).charValue();
  }

  public String readString() throws JMSException
  {
    Object v = peek();
    // Every other value converts with toString: Integer 7 gives "7" and Character 'x' gives "x". A
    // null stays null.
    if (v instanceof byte[])
      throw badType(v, "String");
    read_pos++;
    return (v == null) ? null : v.toString();
  }

  /**
   * Reads a byte[] value in pieces of value.length: a piece shorter than the buffer ends the value,
   * one that fills it calls for another call, which answers -1 when nothing was left. A null value
   * answers -1, an empty one 0.
   */
  public int readBytes(byte[] value) throws JMSException
  {
    Object v;
    // Continuing a value reads it directly, since peek refuses while bytes_pos is set.
    if (bytes_pos >= 0)
      v = stream_items.get(read_pos);
    else
    {
      v = peek();
      if (v != null && !(v instanceof byte[]))
        throw badType(v, "byte[]");
      if (v == null || ((byte[]) v).length == 0)
      {
        read_pos++;
        return (v == null) ? -1 : 0;
      }
      bytes_pos = 0;
    }
    byte[] b = (byte[]) v;
    // Example with a 5-byte value and a 4-byte buffer: the first call copies 4 and stays on the
    // value, and the second copies 1, moves on, and returns 1. An 8-byte value needs a third call
    // that returns -1.
    int n = Math.min(value.length, b.length - bytes_pos);
    // An empty buffer never enters this branch: it returns 0 and leaves the position where it was.
    if (n <= 0 && value.length > 0)
    {
      bytes_pos = -1;
      read_pos++;
      return -1;
    }
    System.arraycopy(b, bytes_pos, value, 0, n);
    bytes_pos += n;
    if (n < value.length)
    {
      bytes_pos = -1;
      read_pos++;
    }
    return n;
  }

  public Object readObject() throws JMSException
  {
    Object v = peek();
    read_pos++;
    // A byte[] is cloned so the caller cannot alter the stored value. The other values are
    // immutable boxes and are returned as they are.
    return (v instanceof byte[]) ? ((byte[]) v).clone() : v;
  }

  // ---- writing ----

  private void append(Object v) throws JMSException
  {
    // Every write method goes through this check, so a read-only body refuses writes with 163.
    if (isBodyReadOnly())
      AQjmsError.throwMsgNotWriteableEx(163);
    stream_items.add(v);
  }

  public void writeBoolean(boolean value) throws JMSException
  {
    append(Boolean.valueOf(value));
  }

  public void writeByte(byte value) throws JMSException
  {
    append(Byte.valueOf(value));
  }

  public void writeShort(short value) throws JMSException
  {
    append(Short.valueOf(value));
  }

  public void writeChar(char value) throws JMSException
  {
    append(Character.valueOf(value));
  }

  public void writeInt(int value) throws JMSException
  {
    append(Integer.valueOf(value));
  }

  public void writeLong(long value) throws JMSException
  {
    append(Long.valueOf(value));
  }

  public void writeFloat(float value) throws JMSException
  {
    append(Float.valueOf(value));
  }

  public void writeDouble(double value) throws JMSException
  {
    append(Double.valueOf(value));
  }

  public void writeString(String value) throws JMSException
  {
    append(value);
  }

  /** A null array is written as a null value. */
  public void writeBytes(byte[] value) throws JMSException
  {
    // The array is cloned so that later changes to the caller's array do not alter the message.
    append((value == null) ? null : value.clone());
  }

  public void writeBytes(byte[] value, int offset, int length) throws JMSException
  {
    // Checked before copying, so a read-only body fails with 163 before any bounds error. Example:
    // offset 2 and length 3 on a 10-byte array store bytes 2 to 4.
    if (isBodyReadOnly())
      AQjmsError.throwMsgNotWriteableEx(163);
    byte[] copy = new byte[length];
    System.arraycopy(value, offset, copy, 0, length);
    append(copy);
  }

  /** Takes null, the primitive wrappers, String and byte[]; any other type is refused. */
  public void writeObject(Object value) throws JMSException
  {
    // byte[] is left out of this test so that it can be cloned in the branch below.
    if (value == null || value instanceof Boolean || value instanceof Byte || value instanceof Short
        || value instanceof Character || value instanceof Integer || value instanceof Long
        || value instanceof Float || value instanceof Double || value instanceof String)
      append(value);
    else if (value instanceof byte[])
      append(((byte[]) value).clone());
    else
      AQjmsError.throwMsgFormatEx(161, "invalid object type " + value.getClass().getName());
  }
}
