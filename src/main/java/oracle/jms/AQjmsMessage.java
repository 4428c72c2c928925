package oracle.jms;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import oracle.jdbc.util.RepConversion;

/**
 * The base of every message of this provider, and itself the message with no body (a header-only
 * message, Session.createMessage()).
 *
 * The header fields the queue keeps as message properties (correlation, priority, delay,
 * expiration, exception queue, sender) travel as arguments of the enqueue and dequeue calls and
 * are held here. The fields of SYS.AQ$_JMS_HEADER (reply-to agent, JMSType, JMSXUserID,
 * JMSXAppID, JMSXGroupID, JMSXGroupSeq) are kept in header_ext itself, which the body containers
 * of the subclasses share. User properties are held in a Hashtable of name to Boolean, Byte,
 * Short, Integer, Long, Float, Double or String; the producer turns the table into the header's
 * property list just before the enqueue, the consumer turns the list back after a dequeue.
 *
 * A JMS reply-to destination is carried as the header's reply-to agent with no name and the
 * destination's complete name "OWNER.NAME" as its address; on a received message it is looked up
 * again, through the session that received it, on the first getJMSReplyTo.
 */
public class AQjmsMessage implements Message
{
  /** The JMSX property names this provider supports, each with the AQjmsConstants type code. */
  static Hashtable m_systemProperties = new Hashtable();

  /**
   * The type codes are fixed here. getPropertyNames lists only these JMSX names when they have a
   * value.
   */
  static
  {
    m_systemProperties.put("JMSXUserID", Integer.valueOf(AQjmsConstants.STRING));
    m_systemProperties.put("JMSXAppID", Integer.valueOf(AQjmsConstants.STRING));
    m_systemProperties.put("JMSXDeliveryCount", Integer.valueOf(AQjmsConstants.INT));
    m_systemProperties.put("JMSXGroupID", Integer.valueOf(AQjmsConstants.STRING));
    m_systemProperties.put("JMSXGroupSeq", Integer.valueOf(AQjmsConstants.INT));
    m_systemProperties.put("JMSXRcvTimestamp", Integer.valueOf(AQjmsConstants.LONG));
    m_systemProperties.put("JMSXState", Integer.valueOf(AQjmsConstants.INT));
  }


  /**
   * May be null after a payload without a header. Readers test for null; writers go through hdr().
   */
  AQjmsMessageHeaderExt header_ext;
  int access_mode;

  /** The session the message was created in or received through (null for ADT messages). */
  AQjmsSession jms_session;
  boolean jms_body;
  boolean header_only;
  boolean prop_read_only;
  Hashtable properties;

  byte[] msg_id;
  String msg_id_str;
  String corr_id;
  /**
   * JMS defaults: priority 4 and persistent delivery, until the producer or consumer sets them.
   */
  int priority = Message.DEFAULT_PRIORITY;
  int delivery_mode = DeliveryMode.PERSISTENT;
  long expiration;
  long timestamp;
  boolean redelivered;
  Destination destination;
  Destination reply_to;

  int delay;
  String exception_queue;
  AQjmsAgent sender_id;
  AQjmsSignature signature;
  int attempts;
  int message_state;
  byte[] orig_msg_id;
  long receive_time;

  AQjmsMessage(boolean jmsBody) throws JMSException
  {
    header_ext = new AQjmsMessageHeaderExt();
    properties = new Hashtable();
    access_mode = AQjmsConstants.READWRITE;
    jms_body = jmsBody;
  }

  AQjmsMessage(AQjmsSession session, boolean jmsBody) throws JMSException
  {
    this(jmsBody);
    jms_session = session;
  }

  /**
   * A message with the same header, properties and queue fields as other and no body; the
   * consumer turns a received header-only message into one of these. The header object is shared,
   * the property table copied.
   */
  AQjmsMessage(AQjmsMessage other) throws JMSException
  {
    // The header object is shared, so a change made through one message shows in the other until
    // clearProperties gives one of them a new header.
    header_ext = other.header_ext;
    access_mode = other.access_mode;
    jms_session = other.jms_session;
    jms_body = other.jms_body;
    header_only = other.header_only;
    prop_read_only = other.prop_read_only;
    properties = (Hashtable) other.properties.clone();
    msg_id = other.msg_id;
    msg_id_str = other.msg_id_str;
    corr_id = other.corr_id;
    priority = other.priority;
    delivery_mode = other.delivery_mode;
    expiration = other.expiration;
    timestamp = other.timestamp;
    redelivered = other.redelivered;
    destination = other.destination;
    reply_to = other.reply_to;
    delay = other.delay;
    exception_queue = other.exception_queue;
    sender_id = other.sender_id;
    signature = other.signature;
    attempts = other.attempts;
    message_state = other.message_state;
    orig_msg_id = other.orig_msg_id;
    receive_time = other.receive_time;
  }

  /** The header, made on first use if the payload came without one. */
  AQjmsMessageHeaderExt hdr()
  {
    if (header_ext == null)
      header_ext = new AQjmsMessageHeaderExt();
    return header_ext;
  }

  /* ---------------------------------------------------------------- static helpers */

  /** The bytes as upper-case hex, two digits a byte; null for null. */
  public static String ByteArraytoString(byte[] bytes)
  {
    return RepConversion.bArray2String(bytes);
  }

  /** The bytes of a hex text, or null when it is not an even run of hex digits. */
  static byte[] StringtoByteArray(String hex)
  {
    // An odd length is rejected. An empty text gives an empty array.
    if (hex == null || hex.length() % 2 != 0)
      return null;
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++)
    {
      int hi = Character.digit(hex.charAt(2 * i), 16);
      int lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0)
        return null;
      // Example: "0A1f" gives {0x0A, 0x1F}; lower-case digits are accepted.
      b[i] = (byte) ((hi << 4) | lo);
    }
    return b;
  }

  /**
   * Maps between the queue's priorities (smaller is served first) and JMS priorities (0 lowest,
   * 9 highest): p becomes 9 - p, so the mapping is its own inverse on 0..9. Values below 0 map to
   * 9 and values above 9 to 0.
   */
  public static int toJMSPriority(int priority)
  {
    // Examples: 0 gives 9, 4 gives 5, -3 gives 9, 12 gives 0.
    if (priority < AQjmsConstants.MIN_JMS_PRIORITY)
      return AQjmsConstants.MAX_JMS_PRIORITY;
    if (priority > AQjmsConstants.MAX_JMS_PRIORITY)
      return AQjmsConstants.MIN_JMS_PRIORITY;
    return AQjmsConstants.MAX_JMS_PRIORITY - priority;
  }

  /**
   * The property list of a header for a table of properties: strings are kind 100, numbers and
   * booleans (1/0) kind 200, each with the code of its Java type. A float or double that is not a
   * number or infinite travels as its text.
   */
  static AQjmsPropertyList convertHashtableToPropertyList(Hashtable props) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.convertHashtableToPropertyList", "entry");
    // A null table gives an empty list, not null.
    if (props == null)
      return new AQjmsPropertyList();
    Vector list = new Vector();
    // Hashtable order is unspecified, so the list's order can differ between runs.
    for (Object o : props.entrySet())
    {
      Map.Entry e = (Map.Entry) o;
      String name = (String) e.getKey();
      Object v = e.getValue();
      // An unsupported value fails the whole conversion with error 119; no partial list is
      // returned.
      int jt = javaType(v);
      if (jt == 0)
        AQjmsError.throwMsgFormatEx(119, null);
      // Order matters. Boolean is not a Number and would fail the cast in the last branch. NaN and
      // infinity must come before the general float branch, because new BigDecimal("NaN") throws
      // NumberFormatException.
      if (v instanceof String)
        list.add(new AQjmsPropertyList.Property(name, AQjmsConstants.STRING_PROPERTY, (String) v,
                                                null, Integer.valueOf(jt)));
      else if (v instanceof Boolean)
        list.add(new AQjmsPropertyList.Property(name, AQjmsConstants.NUMBER_PROPERTY, null,
                                                ((Boolean) v).booleanValue() ? BigDecimal.ONE
                                                                             : BigDecimal.ZERO,
                                                Integer.valueOf(jt)));
      else if ((v instanceof Float && (((Float) v).isNaN() || ((Float) v).isInfinite()))
               || (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())))
        list.add(new AQjmsPropertyList.Property(name, AQjmsConstants.STRING_PROPERTY,
                                                v.toString(), null, Integer.valueOf(jt)));
      else if (v instanceof Float || v instanceof Double)
        list.add(new AQjmsPropertyList.Property(name, AQjmsConstants.NUMBER_PROPERTY, null,
                                                new BigDecimal(v.toString()), Integer.valueOf(jt)));
      else
        list.add(new AQjmsPropertyList.Property(name, AQjmsConstants.NUMBER_PROPERTY, null,
                                                BigDecimal.valueOf(((Number) v).longValue()),
                                                Integer.valueOf(jt)));
    }
    AQjmsPropertyList.Property[] arr = new AQjmsPropertyList.Property[list.size()];
    list.copyInto(arr);
    AQjmsOracleDebug.trace(4, "AQjmsMessage.convertHashtableToPropertyList", "exit");
    return new AQjmsPropertyList(arr);
  }

  /**
   * The table of properties for a header's property list, each value of the Java type it was set
   * with. A property without a Java type (written by another client) is a String for kind 100 and
   * an Integer, Long or Double for kind 200; properties without a name or value are skipped.
   */
  static Hashtable convertPropertyListToHashtable(AQjmsPropertyList props) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.convertPropertyListToHashtable", "entry");
    Hashtable h = new Hashtable();
    if (props == null)
      return h;
    for (int i = 0; i < props.length(); i++)
    {
      AQjmsPropertyList.Property p = props.getElement(i);
      if (p == null || p.name == null)
        continue;
      // A string property reads only str_value; every other kind reads only num_value.
      String s = p.type == AQjmsConstants.STRING_PROPERTY ? p.str_value : null;
      BigDecimal n = p.type == AQjmsConstants.STRING_PROPERTY ? null : p.num_value;
      if (s == null && n == null)
        continue;
      // A null java_type gives 0, which takes the default branch.
      int jt = p.java_type == null ? 0 : p.java_type.intValue();
      Object v = null;
      try
      {
        switch (jt)
        {
          case AQjmsConstants.BOOLEAN:
            // A nonzero number is true. Text is true only for "true", in any case.
            v = Boolean.valueOf(n != null ? n.signum() != 0 : Boolean.valueOf(s).booleanValue());
            break;
          case AQjmsConstants.BYTE:
            // The exact conversions throw ArithmeticException for a fraction or an out-of-range
            // value, e.g. 300 as BYTE. Bad text throws NumberFormatException. Both are caught
            // below.
            v = n != null ? Byte.valueOf(n.byteValueExact()) : Byte.valueOf(s);
            break;
          case AQjmsConstants.SHORT:
            v = n != null ? Short.valueOf(n.shortValueExact()) : Short.valueOf(s);
            break;
          case AQjmsConstants.INT:
            v = n != null ? Integer.valueOf(n.intValueExact()) : Integer.valueOf(s);
            break;
          case AQjmsConstants.LONG:
            v = n != null ? Long.valueOf(n.longValueExact()) : Long.valueOf(s);
            break;
          case AQjmsConstants.FLOAT:
            // Not exact: a number with more digits than a float holds is rounded.
            v = n != null ? Float.valueOf(n.floatValue()) : Float.valueOf(s);
            break;
          case AQjmsConstants.DOUBLE:
            v = n != null ? Double.valueOf(n.doubleValue()) : Double.valueOf(s);
            break;
          case AQjmsConstants.STRING:
            // n cannot be null here, because entries with neither value were skipped. Example:
            // 1E+3 gives "1000".
            v = s != null ? s : n.toPlainString();
            break;
          default:
            v = s != null ? s : naturalNumber(n);
        }
      }
      catch (RuntimeException ex)
      {
        AQjmsOracleDebug.traceEx(3, "AQjmsMessage.convertPropertyListToHashtable", ex);
        AQjmsError.throwEx(119);
      }
      h.put(p.name, v);
    }
    AQjmsOracleDebug.trace(4, "AQjmsMessage.convertPropertyListToHashtable", "exit");
    return h;
  }

  private static Object naturalNumber(BigDecimal n)
  {
    try
    {
      // Examples: 5 gives Integer 5, 3000000000 gives Long, and 2.5 gives Double 2.5, because
      // longValueExact throws on a fraction.
      long l = n.longValueExact();
      if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
        return Integer.valueOf((int) l);
      return Long.valueOf(l);
    }
    catch (ArithmeticException ex)
    {
      return Double.valueOf(n.doubleValue());
    }
  }

  /** The AQjmsConstants code of a property value's type, 0 for a type properties cannot hold. */
  private static int javaType(Object v)
  {
    // The classes are disjoint, so the order of the tests does not matter. A null value gives 0.
    if (v instanceof String) return AQjmsConstants.STRING;
    if (v instanceof Integer) return AQjmsConstants.INT;
    if (v instanceof Long) return AQjmsConstants.LONG;
    if (v instanceof Boolean) return AQjmsConstants.BOOLEAN;
    if (v instanceof Double) return AQjmsConstants.DOUBLE;
    if (v instanceof Float) return AQjmsConstants.FLOAT;
    if (v instanceof Short) return AQjmsConstants.SHORT;
    if (v instanceof Byte) return AQjmsConstants.BYTE;
    return 0;
  }

  /* ---------------------------------------------------------------- provider state */

  boolean isHeaderOnly()
  {
    return header_only;
  }

  void setHeaderOnly()
  {
    header_only = true;
  }

  /**
   * True for the JMS payload types (text, bytes, stream, map, object) and for header-only messages,
   * which travel as text messages; false for ADT messages. The producer and the consumer map the
   * priority of exactly these messages, so both sides must see the same answer.
   */
  boolean isJMSBody()
  {
    return jms_body;
  }

  boolean isBodyReadOnly()
  {
    // WRITEONLY and READWRITE both count as not read-only.
    return access_mode == AQjmsConstants.READONLY;
  }

  void setAccessMode(int mode) throws JMSException
  {
    if (mode != AQjmsConstants.READONLY && mode != AQjmsConstants.WRITEONLY
        && mode != AQjmsConstants.READWRITE)
      AQjmsError.throwEx(152);
    access_mode = mode;
  }

  void setPropReadOnly(boolean readOnly)
  {
    prop_read_only = readOnly;
  }

  /** The header with its reply-to agent and JMSX fields; the producer adds the properties. */
  AQjmsMessageHeaderExt getMessageHeaderExt() throws JMSException
  {
    return hdr();
  }

  Hashtable getPropertiesHashtable()
  {
    return properties;
  }

  void setPropertiesHashtable(Hashtable props)
  {
    // A null table is replaced by an empty one, so later get and put calls never meet null.
    properties = props == null ? new Hashtable() : props;
  }

  public int getDelay() throws JMSException
  {
    return delay;
  }

  /** The delay in seconds before the message becomes available; 0 is no delay. */
  public void setDelay(int delay) throws JMSException
  {
    // Negative delays fail with error 118 and leave the old delay in place.
    if (delay < 0)
      AQjmsError.throwEx(118);
    this.delay = delay;
  }

  public String getExceptionQueue() throws JMSException
  {
    return exception_queue;
  }

  public void setExceptionQueue(String queue) throws JMSException
  {
    exception_queue = queue;
  }

  public AQjmsSignature getSignature() throws JMSException
  {
    return signature;
  }

  public void setSignature(AQjmsSignature sig) throws JMSException
  {
    signature = sig;
  }

  public AQjmsAgent getSenderID() throws JMSException
  {
    return sender_id;
  }

  public void setSenderID(AQjmsAgent sender) throws JMSException
  {
    sender_id = sender;
  }

  public byte[] getJMSMessageIDAsBytes() throws JMSException
  {
    return msg_id;
  }

  /** Sets the id from the queue's 16-byte message id; its text form is "ID:" and the hex. */
  public void setJMSMessageID(byte[] id) throws JMSException
  {
    msg_id = id;
    // Example: a 16-byte id gives "ID:" followed by 32 hex digits.
    msg_id_str = id == null ? null : "ID:" + ByteArraytoString(id);
  }

  public int getMessageState() throws JMSException
  {
    return message_state;
  }

  void setMessageState(int state)
  {
    message_state = state;
  }

  public int getAttempts() throws JMSException
  {
    return attempts;
  }

  void setAttempts(int attempts)
  {
    this.attempts = attempts;
  }

  public byte[] getOriginalMessageId() throws JMSException
  {
    return orig_msg_id;
  }

  void setOriginalMessageId(byte[] id)
  {
    orig_msg_id = id;
  }

  /** The time the message was received (milliseconds), 0 for a message not received. */
  public long getReceiveTime() throws JMSException
  {
    return receive_time;
  }

  void setReceiveTime(long time)
  {
    receive_time = time;
  }

  /* ---------------------------------------------------------------- JMS header */

  public String getJMSMessageID() throws JMSException
  {
    return msg_id_str;
  }

  /** "ID:" and hex digits set the bytes as well; any other id is kept as text only. */
  public void setJMSMessageID(String id) throws JMSException
  {
    msg_id_str = id;
    // Example: "ID:0A1B" sets {0x0A, 0x1B}. "ID:xyz" keeps the text and sets the bytes to null.
    msg_id = (id != null && id.startsWith("ID:")) ? StringtoByteArray(id.substring(3)) : null;
  }

  public long getJMSTimestamp() throws JMSException
  {
    return timestamp;
  }

  public void setJMSTimestamp(long timestamp) throws JMSException
  {
    this.timestamp = timestamp;
  }

  /** The correlation id as bytes, one byte a character (ISO-8859-1). */
  public byte[] getJMSCorrelationIDAsBytes() throws JMSException
  {
    // ISO-8859-1 round-trips every byte 0..255. A character above 255, set through the String
    // setter, becomes '?' here.
    return corr_id == null ? null : corr_id.getBytes(StandardCharsets.ISO_8859_1);
  }

  /** The queue keeps correlation ids as text: each byte becomes one character (ISO-8859-1). */
  public void setJMSCorrelationIDAsBytes(byte[] id) throws JMSException
  {
    corr_id = id == null ? null : new String(id, StandardCharsets.ISO_8859_1);
  }

  public String getJMSCorrelationID() throws JMSException
  {
    return corr_id;
  }

  public void setJMSCorrelationID(String id) throws JMSException
  {
    corr_id = id;
  }

  /**
   * The reply-to destination. On a received message the header's reply-to agent is looked up
   * through the receiving session by its address, as a queue and then as a topic; an agent
   * without an address (the blank agent the producer writes when none is set) or one that names no
   * JMS destination gives null.
   */
  public Destination getJMSReplyTo() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.getJMSReplyTo", "entry");
    // The result is kept after the first lookup that finds a destination. A null result is looked
    // up again on every call.
    if (reply_to == null && header_ext != null && jms_session != null)
    {
      String address = null;
      try
      {
        if (header_ext.getReplyto() != null)
          address = header_ext.getReplyto().getAddress();
      }
      catch (SQLException sql_ex)
      {
        throw new AQjmsException(sql_ex);
      }
      if (address != null && address.trim().length() > 0)
      {
        reply_to = jms_session.createQueue(address);
        if (reply_to == null)
          reply_to = jms_session.createTopic(address);
      }
    }
    AQjmsOracleDebug.trace(4, "AQjmsMessage.getJMSReplyTo", "exit");
    return reply_to;
  }

  /**
   * Only destinations of this provider can be a reply-to (error 147 otherwise); the header gets
   * an agent with no name whose address is the destination's complete name.
   */
  public void setJMSReplyTo(Destination replyTo) throws JMSException
  {
    AQjmsAgent agent = null;

    // The type is checked before the header is touched, so error 147 leaves the header unchanged.
    if (replyTo != null && !(replyTo instanceof AQjmsDestination))
      AQjmsError.throwEx(147);
    try
    {
      // A null destination clears the header's reply-to agent.
      if (replyTo != null)
        agent = new AQjmsAgent(null, ((AQjmsDestination) replyTo).getCompleteName(), 0);
      hdr().setReplyto(agent);
    }
    catch (SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
    // The field is set only after the header succeeded, so a SQLException leaves the earlier
    // reply-to in place.
    reply_to = replyTo;
  }

  public Destination getJMSDestination() throws JMSException
  {
    return destination;
  }

  public void setJMSDestination(Destination destination) throws JMSException
  {
    this.destination = destination;
  }

  public int getJMSDeliveryMode() throws JMSException
  {
    return delivery_mode;
  }

  public void setJMSDeliveryMode(int mode) throws JMSException
  {
    if (mode != DeliveryMode.PERSISTENT && mode != DeliveryMode.NON_PERSISTENT)
      AQjmsError.throwEx(101, String.valueOf(mode));
    delivery_mode = mode;
  }

  public boolean getJMSRedelivered() throws JMSException
  {
    return redelivered;
  }

  public void setJMSRedelivered(boolean redelivered) throws JMSException
  {
    this.redelivered = redelivered;
  }

  public String getJMSType() throws JMSException
  {
    try
    {
      // With no header, JMSType is null and no header is created.
      return header_ext == null ? null : header_ext.getType();
    }
    catch (SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
  }

  public void setJMSType(String type) throws JMSException
  {
    try
    {
      hdr().setType(type);
    }
    catch (SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
  }

  public long getJMSExpiration() throws JMSException
  {
    return expiration;
  }

  public void setJMSExpiration(long expiration) throws JMSException
  {
    this.expiration = expiration;
  }

  public int getJMSPriority() throws JMSException
  {
    return priority;
  }

  /** Not range-checked: received messages carry the queue's priority, which may lie outside 0..9. */
  public void setJMSPriority(int priority) throws JMSException
  {
    this.priority = priority;
  }

  /* ---------------------------------------------------------------- body, acknowledge */

  /**
   * A header-only message has no body; otherwise the message goes back to write mode with
   * writable properties, as the subclasses do.
   */
  public void clearBody() throws JMSException
  {
    // The access mode of a header-only message is left as it is.
    if (isHeaderOnly())
      return;
    setAccessMode(AQjmsConstants.READWRITE);
    setPropReadOnly(false);
  }

  /**
   * In a CLIENT_ACKNOWLEDGE session, commits the session's database transaction, which removes
   * every message the session has received so far. Ignored for messages not received, for
   * messages without a session (ADT messages), in other acknowledge modes and in transactions.
   * On a closed session it fails with IllegalStateException.
   */
  public void acknowledge() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.acknowledge", "entry");
    // receive_time != 0 marks a received message. The commit happens only when all four conditions
    // hold.
    if (jms_session != null && receive_time != 0
        && jms_session.getAckMode() == Session.CLIENT_ACKNOWLEDGE
        && !jms_session.isInTransaction(false))
    {
      try
      {
        jms_session.getDBConnection().commit();
      }
      catch (SQLException sql_ex)
      {
        AQjmsOracleDebug.traceEx(3, "AQjmsMessage.acknowledge", sql_ex);
        throw new AQjmsException(sql_ex);
      }
    }
    AQjmsOracleDebug.trace(4, "AQjmsMessage.acknowledge", "exit");
  }

  /* ---------------------------------------------------------------- properties */

  /**
   * Drops every property, JMS_Oracle ones and the client-set JMSX ones included, and makes the
   * properties writable. The header is replaced by a new one keeping the reply-to agent, JMSType
   * and user id; subclasses hand the new header to their containers.
   */
  public void clearProperties() throws JMSException
  {
    AQjmsMessageHeaderExt old = header_ext;

    // A new header, not a cleared old one: the old one may be shared with a copied message, which
    // must keep its properties.
    header_ext = new AQjmsMessageHeaderExt();
    if (old != null)
    {
      header_ext.replyto = old.replyto;
      header_ext.type = old.type;
      header_ext.userid = old.userid;
    }
    properties = new Hashtable();
    prop_read_only = false;
  }

  private static void checkPropName(String name) throws JMSException
  {
    if (name == null || name.length() == 0)
      AQjmsError.throwEx(139);
  }

  /** The value of a JMSX property, null when it has none. */
  private Object getSystemProperty(String name) throws JMSException
  {
    // The delivery count, receive time and state exist only on received messages. They are null
    // before receipt.
    boolean received = receive_time != 0;
    try
    {
      if (name.equals("JMSXUserID"))
        return header_ext == null ? null : header_ext.getUserid();
      if (name.equals("JMSXAppID"))
        return header_ext == null ? null : header_ext.getAppid();
      if (name.equals("JMSXGroupID"))
        return header_ext == null ? null : header_ext.getGroupid();
      if (name.equals("JMSXGroupSeq"))
        return header_ext == null ? null : header_ext.getGroupseq();
    }
    catch (SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
    if (name.equals("JMSXDeliveryCount"))
      return received ? Integer.valueOf(attempts + 1) : null;
    if (name.equals("JMSXRcvTimestamp"))
      return received ? Long.valueOf(receive_time) : null;
    if (name.equals("JMSXState"))
      return received ? Integer.valueOf(message_state) : null;
    // Other JMSX names live in the property table.
    return properties.get(name);
  }

  /**
   * Writes a JMSX property without checks: the header ones (user id, application id, group id,
   * group sequence) go into the header, others into the table. A null value removes it.
   */
  private void putSystemProperty(String name, Object value) throws JMSException
  {
    try
    {
      if (name.equals("JMSXUserID"))
        hdr().setUserid(value == null ? null : value.toString());
      else if (name.equals("JMSXAppID"))
        hdr().setAppid(value == null ? null : value.toString());
      else if (name.equals("JMSXGroupID"))
        hdr().setGroupid(value == null ? null : value.toString());
      else if (name.equals("JMSXGroupSeq"))
        hdr().setGroupseq(value == null ? null
                          : value instanceof Number ? Integer.valueOf(((Number) value).intValue())
                                                    : Integer.valueOf(value.toString()));
      else if (value == null)
        properties.remove(name);
      else
        properties.put(name, value);
    }
    catch (SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
    catch (NumberFormatException nf_ex)
    {
      AQjmsError.throwMsgFormatEx(153, null);
    }
  }

  private void checkWritable(String name) throws JMSException
  {
    checkPropName(name);
    if (prop_read_only)
      throw new AQjmsMessageNotWriteableException(AQjmsError.getMessage(110, name, null), 110);
  }

  /**
   * The checks of every property setter: a name, writable properties, the name size, JMSX names
   * only for the two a client sets (JMSXGroupID a String, JMSXGroupSeq an int), no JMS_ names,
   * the value size and the number of properties. A null value removes the property.
   */
  private void setProperty(String name, Object value) throws JMSException
  {
    checkWritable(name);
    if (name.length() > AQjmsConstants.MAX_PROP_NAME_SIZE)
      AQjmsError.throwEx(148);
    // A null JMSXGroupSeq fails the instanceof test, so unlike JMSXGroupID it cannot be removed by
    // setting null.
    if (name.startsWith("JMSX"))
    {
      if (name.equals("JMSXGroupID"))
      {
        if (value != null && !(value instanceof String))
          AQjmsError.throwMsgFormatEx(153, null);
      }
      else if (name.equals("JMSXGroupSeq"))
      {
        if (!(value instanceof Integer))
          AQjmsError.throwMsgFormatEx(153, null);
      }
      else
        AQjmsError.throwEx(140);
      putSystemProperty(name, value);
      return;
    }
    if (name.startsWith("JMS_"))
      AQjmsError.throwEx(140);
    // Only String values have a size limit, and it is checked before the null removal.
    if (value instanceof String
        && ((String) value).length() > AQjmsConstants.MAX_PROP_STR_VAL)
      AQjmsError.throwEx(165);
    if (value == null)
    {
      properties.remove(name);
      return;
    }
    // Replacing an existing name is allowed at the limit; only a new name counts toward
    // MAX_PROPERTIES.
    if (!properties.containsKey(name) && properties.size() >= AQjmsConstants.MAX_PROPERTIES)
      AQjmsError.throwEx(132, String.valueOf(AQjmsConstants.MAX_PROPERTIES));
    properties.put(name, value);
  }

  /**
   * Sets a string property for the provider itself (JMS_Oracle... and JMSX names), bypassing the
   * reserved-name and read-only checks.
   */
  void setStringProperty2(String name, String value) throws JMSException
  {
    // No size, count or read-only checks. Header JMSX names still go into the header.
    checkPropName(name);
    if (name.startsWith("JMSX"))
      putSystemProperty(name, value);
    else if (value == null)
      properties.remove(name);
    else
      properties.put(name, value);
  }

  public boolean propertyExists(String name) throws JMSException
  {
    return getObjectProperty(name) != null;
  }

  /** The user and provider property names, and the JMSX names that have a value. */
  public Enumeration getPropertyNames() throws JMSException
  {
    // A copy, so callers never see the live table. A JMSX name already in the table is not listed
    // twice.
    Vector names = new Vector(properties.keySet());
    for (Enumeration e = m_systemProperties.keys(); e.hasMoreElements(); )
    {
      String name = (String) e.nextElement();
      if (!names.contains(name) && getSystemProperty(name) != null)
        names.add(name);
    }
    return names.elements();
  }

  public Object getObjectProperty(String name) throws JMSException
  {
    checkPropName(name);
    // JMSX names come from the header or the receipt state; all other names come from the table.
    return name.startsWith("JMSX") ? getSystemProperty(name) : properties.get(name);
  }

  private static void conversionFailed() throws JMSException
  {
    AQjmsError.throwMsgFormatEx(117, null);
  }

  /* Reading follows the JMS conversion table; a missing value reads as a null String. */

  public boolean getBooleanProperty(String name) throws JMSException
  {
    Object v = getObjectProperty(name);
    if (v instanceof Boolean)
      return ((Boolean) v).booleanValue();
    if (v != null && !(v instanceof String))
      conversionFailed();
    // Boolean.valueOf(null) is false, so a missing property reads false.
    return Boolean.valueOf((String) v).booleanValue();
  }

  public byte getByteProperty(String name) throws JMSException
  {
    Object v = getObjectProperty(name);
    if (v instanceof Byte)
      return ((Byte) v).byteValue();
    if (v != null && !(v instanceof String))
      conversionFailed();
    // A missing property makes the parse throw NumberFormatException, as a null String does; the
    // numeric getters below behave the same.
    return Byte.parseByte((String) v);
  }

  public short getShortProperty(String name) throws JMSException
  {
    Object v = getObjectProperty(name);
    if (v instanceof Byte || v instanceof Short)
      return ((Number) v).shortValue();
    if (v != null && !(v instanceof String))
      conversionFailed();
    return Short.parseShort((String) v);
  }

  public int getIntProperty(String name) throws JMSException
  {
    Object v = getObjectProperty(name);
    if (v instanceof Byte || v instanceof Short || v instanceof Integer)
      return ((Number) v).intValue();
    if (v != null && !(v instanceof String))
      conversionFailed();
    return Integer.parseInt((String) v);
  }

  public long getLongProperty(String name) throws JMSException
  {
    Object v = getObjectProperty(name);
    if (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long)
      return ((Number) v).longValue();
    if (v != null && !(v instanceof String))
      conversionFailed();
    return Long.parseLong((String) v);
  }

  public float getFloatProperty(String name) throws JMSException
  {
    Object v = getObjectProperty(name);
    if (v instanceof Float)
      return ((Float) v).floatValue();
    if (v != null && !(v instanceof String))
      conversionFailed();
    return Float.parseFloat((String) v);
  }

  public double getDoubleProperty(String name) throws JMSException
  {
    Object v = getObjectProperty(name);
    if (v instanceof Float || v instanceof Double)
      return ((Number) v).doubleValue();
    if (v != null && !(v instanceof String))
      conversionFailed();
    return Double.parseDouble((String) v);
  }

  public String getStringProperty(String name) throws JMSException
  {
    Object v = getObjectProperty(name);
    // Any stored type reads through toString, e.g. Integer 7 gives "7".
    return v == null ? null : v.toString();
  }

  public void setBooleanProperty(String name, boolean value) throws JMSException
  {
    setProperty(name, Boolean.valueOf(value));
  }

  public void setByteProperty(String name, byte value) throws JMSException
  {
    setProperty(name, Byte.valueOf(value));
  }

  public void setShortProperty(String name, short value) throws JMSException
  {
    setProperty(name, Short.valueOf(value));
  }

  public void setIntProperty(String name, int value) throws JMSException
  {
    setProperty(name, Integer.valueOf(value));
  }

  public void setLongProperty(String name, long value) throws JMSException
  {
    setProperty(name, Long.valueOf(value));
  }

  public void setFloatProperty(String name, float value) throws JMSException
  {
    setProperty(name, Float.valueOf(value));
  }

  public void setDoubleProperty(String name, double value) throws JMSException
  {
    setProperty(name, Double.valueOf(value));
  }

  /** A null value removes the property. */
  public void setStringProperty(String name, String value) throws JMSException
  {
    setProperty(name, value);
  }

  /** Only the objectified primitive types and String (error 119 otherwise, null included). */
  public void setObjectProperty(String name, Object value) throws JMSException
  {
    // Null fails here, unlike setStringProperty. The writability check comes first, so read-only
    // properties report error 110 rather than 119.
    if (javaType(value) == 0)
    {
      checkWritable(name);
      AQjmsError.throwMsgFormatEx(119, null);
    }
    setProperty(name, value);
  }
}
