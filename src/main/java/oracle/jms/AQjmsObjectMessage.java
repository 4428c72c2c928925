package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * JMS object message: the object is kept Java-serialized in obj_data (taken when setObject is
 * called, so later changes to the object do not reach the message) and travels in a
 * SYS.AQ$_JMS_OBJECT_MESSAGE container, inline up to 2000 bytes and in a BLOB above that.
 */
public class AQjmsObjectMessage extends AQjmsMessage implements ObjectMessage
{
  AQjmsObjectMessage_C obj_msg_cont;
  // the serialized object, or null for none
  byte[] obj_data;

  public AQjmsObjectMessage(AQjmsSession session) throws JMSException
  {
    super(session, true);
    obj_msg_cont = new AQjmsObjectMessage_C();
    // The container shares this header object, so header changes made through header_ext are seen
    // by the container without copying.
    obj_msg_cont.header = header_ext;
  }

  /**
   * A received message; the body is read-only. With xml_receive the payload may be the text of an
   * XMLType rather than a serialized object: a body that is not a Java serialization stream is
   * then taken as that text, and the object is the String.
   */
  AQjmsObjectMessage(AQjmsSession session, AQjmsObjectMessage_C msg_cont, boolean xml_receive)
    throws JMSException
  {
    super(session, true);
    obj_msg_cont = msg_cont;
    // A container without a header leaves header_ext as it was.
    if (msg_cont.header != null)
      header_ext = msg_cont.header;
    byte[] data = msg_cont.getBody();
    // A Java serialization stream starts with the bytes 0xAC 0xED; the 0xff masks compare them
    // unsigned, since Java bytes are signed.
    boolean serialized = data.length >= 2 && (data[0] & 0xff) == 0xac && (data[1] & 0xff) == 0xed;
    // An empty body means no object. Without xml_receive, a body that is not a serialization
    // stream is kept as is and fails later in getObject with error 161.
    if (xml_receive && !serialized && data.length > 0)
      obj_data = serialize(new String(data, StandardCharsets.UTF_8));
    else
      obj_data = (data.length == 0) ? null : data;
    access_mode = AQjmsConstants.READONLY;
  }

  AQjmsObjectMessage(AQjmsSession session, AQjmsGenMessage_C msg_cont) throws JMSException
  {
    // The generic container is copied into an object-message container; xml_receive is off for
    // this path.
    this(session, (AQjmsObjectMessage_C) new AQjmsObjectMessage_C().copyFrom(msg_cont), false);
  }

  AQjmsObjectMessage_C getMessageCont()
  {
    return obj_msg_cont;
  }

  private byte[] getBodyBytes()
  {
    // No object travels as an empty body, which the receiving constructor maps back to null.
    return (obj_data == null) ? new byte[0] : obj_data;
  }

  void populateObjectMessageContainer() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsObjectMessage.populateObjectMessageContainer", "entry");
    obj_msg_cont.putBody(header_ext, getBodyBytes());
    AQjmsOracleDebug.trace(4, "AQjmsObjectMessage.populateObjectMessageContainer", "exit");
  }

  void write_blob(Connection db_conn, String q_table, byte[] msg_id, boolean gen_pload,
                  boolean is_anydata_dest) throws JMSException
  {
    AQjmsBytesContainer.write_blob(db_conn, q_table, msg_id, gen_pload, is_anydata_dest,
                                   AQjmsObjectMessage_C.getFactory(), getBodyBytes(),
                                   "AQjmsObjectMessage.write_blob");
  }

  /** Empties the body and returns it to write mode with writable properties. */
  public void clearBody() throws JMSException
  {
    obj_data = null;
    setAccessMode(AQjmsConstants.READWRITE);
    setPropReadOnly(false);
  }

  static JMSException formatEx(Exception ex)
  {
    // The cause is linked, so callers can reach the IOException or ClassNotFoundException.
    JMSException jms_ex = new AQjmsMessageFormatException(AQjmsError.getMessage(161, ex.toString(), null), 161);
    jms_ex.setLinkedException(ex);
    return jms_ex;
  }

  static byte[] serialize(Serializable object) throws JMSException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(object);
      // close flushes the stream's buffered block data; read the bytes before it and they may be
      // incomplete.
      out.close();
      return bytes.toByteArray();
    }
    catch (IOException io_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsObjectMessage.serialize", io_ex);
      throw formatEx(io_ex);
    }
  }

  public void setObject(Serializable object) throws JMSException
  {
    if (isBodyReadOnly())
      AQjmsError.throwMsgNotWriteableEx(163);
    obj_data = (object == null) ? null : serialize(object);
  }

  /**
   * A new copy of the object, deserialized with the thread's context class loader, then this
   * class's loader.
   */
  public Serializable getObject() throws JMSException
  {
    // No object gives null, not an exception.
    if (obj_data == null)
      return null;
    AQjmsOracleDebug.trace(4, "AQjmsObjectMessage.getObject", "entry");
    try
    {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(obj_data))
      {
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
          ClassLoader ctx = Thread.currentThread().getContextClassLoader();
          if (ctx != null)
          {
            try
            {
              // initialize is false, so resolving a class does not run its static initializers.
              return Class.forName(desc.getName(), false, ctx);
            }
            catch (ClassNotFoundException cnf_ex) {}
          }
          try
          {
            return Class.forName(desc.getName(), false, AQjmsObjectMessage.class.getClassLoader());
          }
          catch (ClassNotFoundException cnf_ex)
          {
            // primitive types and the last resort of the stream itself
            return super.resolveClass(desc);
          }
        }
      };
      Serializable object = (Serializable) in.readObject();
      AQjmsOracleDebug.trace(4, "AQjmsObjectMessage.getObject", "exit");
      return object;
    }
    catch (ClassNotFoundException cnf_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsObjectMessage.getObject", cnf_ex);
      throw formatEx(cnf_ex);
    }
    catch (IOException io_ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsObjectMessage.getObject", io_ex);
      throw formatEx(io_ex);
    }
  }
}
