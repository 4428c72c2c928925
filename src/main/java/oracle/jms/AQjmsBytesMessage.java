package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.sql.Connection;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * JMS bytes message: a stream of uninterpreted bytes, written and read in the DataOutputStream /
 * DataInputStream encoding. A new or cleared body is write-only (bytes_out); a received body, or one
 * after reset(), is read-only (bytes_data, read through data_in). On send the bytes travel in a
 * SYS.AQ$_JMS_BYTES_MESSAGE container, inline up to 2000 bytes and in a BLOB above that.
 */
public class AQjmsBytesMessage extends AQjmsMessage implements BytesMessage
{
  /**
   * These private codes share the switch in read() with the AQjmsConstants codes; the compiler
   * refuses duplicate case labels, so a clash would show at build time.
   */
  private static final int UNSIGNED_BYTE = -1;
  private static final int UNSIGNED_SHORT = -2;

  AQjmsBytesMessage_C bytes_msg_cont;
  // body being written
  ByteArrayOutputStream bytes_out = new ByteArrayOutputStream();
  DataOutputStream data_out = new DataOutputStream(bytes_out);
  // body being read; null until the message turns read-only
  byte[] bytes_data;
  ByteArrayInputStream bytes_in;
  DataInputStream data_in;

  public AQjmsBytesMessage(AQjmsSession session) throws JMSException
  {
    super(session, true);
    bytes_msg_cont = new AQjmsBytesMessage_C();
    // The container shares the message's header object, so header changes made before send reach
    // the container.
    bytes_msg_cont.header = header_ext;
  }

  /** A received message: adopts the container and reads the body from it; the body is read-only. */
  AQjmsBytesMessage(AQjmsSession session, AQjmsBytesMessage_C msg_cont) throws JMSException
  {
    super(session, true);
    bytes_msg_cont = msg_cont;
    // A container without a header keeps the header the superclass created.
    if (msg_cont.header != null)
      header_ext = msg_cont.header;
    startReading(msg_cont.getBody());
    // A received body is readable at once, without reset().
    access_mode = AQjmsConstants.READONLY;
  }

  AQjmsBytesMessage(AQjmsSession session, AQjmsGenMessage_C msg_cont) throws JMSException
  {
    // copyFrom returns the container itself, hence the cast.
    this(session, (AQjmsBytesMessage_C) new AQjmsBytesMessage_C().copyFrom(msg_cont));
  }

  AQjmsBytesMessage_C getBytesMessageCont()
  {
    return bytes_msg_cont;
  }

  /** The whole body, whichever mode the message is in. */
  byte[] getBodyBytes()
  {
    // In read mode the fixed bytes; in write mode a snapshot of what has been written so far.
    return (bytes_data != null) ? bytes_data : bytes_out.toByteArray();
  }

  void populateBytesMessageContainer() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsBytesMessage.populateBytesMessageContainer", "entry");
    // Sends the body as it stands, so a message still in write mode sends everything written so
    // far.
    bytes_msg_cont.putBody(header_ext, getBodyBytes());
    AQjmsOracleDebug.trace(4, "AQjmsBytesMessage.populateBytesMessageContainer", "exit");
  }

  void write_blob(Connection db_conn, String q_table, byte[] msg_id, boolean gen_pload,
                  boolean is_anydata_dest) throws JMSException
  {
    AQjmsBytesContainer.write_blob(db_conn, q_table, msg_id, gen_pload, is_anydata_dest,
                                   AQjmsBytesMessage_C.getFactory(), getBodyBytes(),
                                   "AQjmsBytesMessage.write_blob");
  }

  private void startReading(byte[] data)
  {
    bytes_data = data;
    bytes_in = new ByteArrayInputStream(data);
    data_in = new DataInputStream(bytes_in);
  }

  /** Empties the body and returns it to write mode with writable properties. */
  public void clearBody() throws JMSException
  {
    // data_out stays attached to bytes_out, so writing resumes from an empty buffer.
    bytes_out.reset();
    bytes_data = null;
    bytes_in = null;
    data_in = null;
    setAccessMode(AQjmsConstants.READWRITE);
    setPropReadOnly(false);
  }

  /** Puts the body in read-only mode, positioned at its first byte. */
  public void reset() throws JMSException
  {
    setAccessMode(AQjmsConstants.READONLY);
    // The snapshot holds every earlier write; once the mode is read-only, further writes are
    // refused.
    startReading(getBodyBytes());
  }

  public long getBodyLength() throws JMSException
  {
    reader();
    // reader() raises 162 in write mode, so the length is known only after reset() or on a
    // received message.
    return bytes_data.length;
  }

  /** The input positioned for the next read, marked so that a failed read can go back. */
  private DataInputStream reader() throws JMSException
  {
    if (!isBodyReadOnly())
      throw new AQjmsMessageNotReadableException(AQjmsError.getMessage(162), 162);
    // A message made read-only other than through reset() has no bytes_data yet and reads what has
    // been written.
    if (bytes_data == null)
      startReading(bytes_out.toByteArray());
    // ByteArrayInputStream ignores the read limit, so the reset() in read() always returns to this
    // point.
    bytes_in.mark(0);
    return data_in;
  }

  private Object read(int type) throws JMSException
  {
    DataInputStream in = reader();
    try
    {
      switch (type)
      {
        case AQjmsConstants.BOOLEAN: return Boolean.valueOf(in.readBoolean());
        case AQjmsConstants.BYTE:    return Byte.valueOf(in.readByte());
        case UNSIGNED_BYTE:          return Integer.valueOf(in.readUnsignedByte());
        case AQjmsConstants.SHORT:   return Short.valueOf(in.readShort());
        case UNSIGNED_SHORT:         return Integer.valueOf(in.readUnsignedShort());
        case AQjmsConstants.CHAR:    return Character.valueOf(in.readChar());
        case AQjmsConstants.INT:     return Integer.valueOf(in.readInt());
        case AQjmsConstants.LONG:    return Long.valueOf(in.readLong());
        case AQjmsConstants.FLOAT:   return Float.valueOf(in.readFloat());
        case AQjmsConstants.DOUBLE:  return Double.valueOf(in.readDouble());
        // STRING, and any code not listed, reads a modified UTF-8 string.
        default:                     return in.readUTF();
      }
    }
    catch (IOException io_ex)
    {
      // a read past the end, or a malformed string, leaves the position where it was
      bytes_in.reset();
      // Any other IOException, that is a malformed string, becomes a MessageFormatException.
      if (!(io_ex instanceof EOFException))
        throw AQjmsObjectMessage.formatEx(io_ex);
      // Error 160 surfaces as the MessageEOFException that JMS requires at the end of the body.
      JMSException ex = new AQjmsMessageEOFException(AQjmsError.getMessage(160, "end of message body", null), 160);
      ex.setLinkedException(io_ex);
      throw ex;
    }
  }

  public boolean readBoolean() throws JMSException
  {
    return ((Boolean) read(AQjmsConstants.BOOLEAN)).booleanValue();
  }

  public byte readByte() throws JMSException
  {
    return ((Byte) read(AQjmsConstants.BYTE)).byteValue();
  }

  public int readUnsignedByte() throws JMSException
  {
    return ((Integer) read(UNSIGNED_BYTE)).intValue();
  }

  public short readShort() throws JMSException
  {
    return ((Short) read(AQjmsConstants.SHORT)).shortValue();
  }

  public int readUnsignedShort() throws JMSException
  {
    return ((Integer) read(UNSIGNED_SHORT)).intValue();
  }

  public char readChar() throws JMSException
  {
    return ((Character) read(AQjmsConstants.CHAR)).charValue();
  }

  public int readInt() throws JMSException
  {
    return ((Integer) read(AQjmsConstants.INT)).intValue();
  }

  public long readLong() throws JMSException
  {
    return ((Long) read(AQjmsConstants.LONG)).longValue();
  }

  public float readFloat() throws JMSException
  {
    return ((Float) read(AQjmsConstants.FLOAT)).floatValue();
  }

  public double readDouble() throws JMSException
  {
    return ((Double) read(AQjmsConstants.DOUBLE)).doubleValue();
  }

  public String readUTF() throws JMSException
  {
    return (String) read(AQjmsConstants.STRING);
  }

  public int readBytes(byte[] value) throws JMSException
  {
    return readBytes(value, value.length);
  }

  /**
   * Reads up to length bytes into value and answers how many; fewer than length means the body
   * is used up, and -1 that nothing was left.
   */
  public int readBytes(byte[] value, int length) throws JMSException
  {
    // The bounds are checked before the mode, so a bad length raises IndexOutOfBoundsException
    // even in write mode.
    if (length < 0 || length > value.length)
      throw new IndexOutOfBoundsException("length " + length + " for an array of " + value.length);
    reader();
    // Gives the count read, or -1 at the end: with 3 bytes left and length 8 it gives 3, then -1
    // on the next call.
    return bytes_in.read(value, 0, length);
  }

  private DataOutputStream writer() throws JMSException
  {
    // In read-only mode this raises 163 as a MessageNotWriteableException.
    if (isBodyReadOnly())
      AQjmsError.throwMsgNotWriteableEx(163);
    return data_out;
  }

  public void writeBoolean(boolean value) throws JMSException
  {
    writeObject(Boolean.valueOf(value));
  }

  public void writeByte(byte value) throws JMSException
  {
    writeObject(Byte.valueOf(value));
  }

  public void writeShort(short value) throws JMSException
  {
    writeObject(Short.valueOf(value));
  }

  public void writeChar(char value) throws JMSException
  {
    writeObject(Character.valueOf(value));
  }

  public void writeInt(int value) throws JMSException
  {
    writeObject(Integer.valueOf(value));
  }

  public void writeLong(long value) throws JMSException
  {
    writeObject(Long.valueOf(value));
  }

  public void writeFloat(float value) throws JMSException
  {
    writeObject(Float.valueOf(value));
  }

  public void writeDouble(double value) throws JMSException
  {
    writeObject(Double.valueOf(value));
  }

  public void writeUTF(String value) throws JMSException
  {
    if (value == null)
      throw new NullPointerException("writeUTF: null value");
    writeObject(value);
  }

  public void writeBytes(byte[] value) throws JMSException
  {
    writeBytes(value, 0, value.length);
  }

  public void writeBytes(byte[] value, int offset, int length) throws JMSException
  {
    // The mode is checked before the bounds.
    writer();
    if (offset < 0 || length < 0 || offset + length > value.length)
      throw new IndexOutOfBoundsException("offset " + offset + ", length " + length);
    // Raw bytes with no length prefix, so the reader must know how many to read.
    bytes_out.write(value, offset, length);
  }

  /**
   * Writes a Boolean, Byte, Short, Character, Integer, Long, Float, Double, String or byte[] as the
   * matching write method would; null is refused with NullPointerException, other types with
   * MessageFormatException.
   */
  public void writeObject(Object value) throws JMSException
  {
    // Null is refused before the mode is checked.
    if (value == null)
      throw new NullPointerException("writeObject: null value");
    DataOutputStream out = writer();
    try
    {
      // A byte[] is written whole with no length prefix, as writeBytes(value) would; error 161 for
      // any unlisted type.
      if (value instanceof Boolean)
        out.writeBoolean(((Boolean) value).booleanValue());
      else if (value instanceof Byte)
        out.writeByte(((Byte) value).byteValue());
      else if (value instanceof Short)
        out.writeShort(((Short) value).shortValue());
      else if (value instanceof Character)
        out.writeChar(((Character) value).charValue());
      else if (value instanceof Integer)
        out.writeInt(((Integer) value).intValue());
      else if (value instanceof Long)
        out.writeLong(((Long) value).longValue());
      else if (value instanceof Float)
        out.writeFloat(((Float) value).floatValue());
      else if (value instanceof Double)
        out.writeDouble(((Double) value).doubleValue());
      else if (value instanceof String)
        out.writeUTF((String) value);
      else if (value instanceof byte[])
        out.write((byte[]) value);
      else
        AQjmsError.throwMsgFormatEx(161, "invalid object type " + value.getClass().getName());
    }
    catch (IOException io_ex)
    {
      // only a string over 65535 encoded bytes fails here
      throw AQjmsObjectMessage.formatEx(io_ex);
    }
  }
}
