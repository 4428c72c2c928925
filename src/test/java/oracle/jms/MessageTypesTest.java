/*
 * Integration tests that send each of the five JMS message types through AQ queues and check body,
 * header fields and properties on the received copy. TYPES and CLASSES are parallel arrays indexed
 * by a kind number from 0 to 4. make builds a message of a kind whose body holds n units, and
 * checkBody reads it back to its end. roundTrip sets headers and properties, sends with
 * alternating delivery modes and compares each received message with the one sent. Every test uses
 * the connection and session that open creates before it and close ends after it.
 */
package oracle.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Every JMS message type through a queue and back: body, properties and header. */
public class MessageTypesTest
{
  /**
   * The names form the payload type of each per-type queue; for example, BYTES gives
   * SYS.AQ$_JMS_BYTES_MESSAGE. CLASSES[k] is the interface a received message of kind k must
   * implement.
   */
  static final String[] TYPES = { "TEXT", "BYTES", "STREAM", "MAP", "OBJECT" };
  static final Class<?>[] CLASSES = { TextMessage.class, BytesMessage.class, StreamMessage.class,
                                      MapMessage.class, ObjectMessage.class };

  /**
   * Set anew for each test, because JUnit runs open before and close after every test method.
   */
  QueueConnection connection;
  QueueSession session;

  @Before
  public void open() throws Exception
  {
    connection = TestDb.queueConnection("MSGTYPES");
    session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    // Started once, so every receive in the tests can get messages.
    connection.start();
  }

  @After
  public void close() throws Exception
  {
    connection.close();
  }

  /**
   * n letters cycling from a to z, so text(28) ends in "ab"; an n of 0 gives an empty string.
   */
  static String text(int n)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < n; i++)
      b.append((char) ('a' + i % 26));
    return b.toString();
  }

  /**
   * Byte i is i*7 cut to 8 bits, so values wrap: i=37 gives 259, stored as 3. Any size gives a
   * known pattern to compare against.
   */
  static byte[] data(int n)
  {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
      b[i] = (byte) (i * 7);
    return b;
  }

  /** A message of the kind (index in TYPES) whose body holds n characters or bytes of data. */
  Message make(int kind, int n) throws JMSException
  {
    // Kinds 1 to 3 put fixed fields before the data, so reading order and field types get checked
    // too. Kind 4 and any other number build an ObjectMessage.
    switch (kind)
    {
      case 0:
        return session.createTextMessage(text(n));
      case 1:
        BytesMessage b = session.createBytesMessage();
        b.writeUTF("head");
        b.writeInt(-7);
        b.writeBytes(data(n));
        return b;
      case 2:
        StreamMessage s = session.createStreamMessage();
        s.writeString("head");
        s.writeInt(-7);
        s.writeBoolean(true);
        s.writeDouble(2.5);
        s.writeBytes(data(n));
        return s;
      case 3:
        MapMessage m = session.createMapMessage();
        m.setString("s", "head");
        m.setInt("i", -7);
        m.setDouble("d", 2.5);
        m.setBytes("b", data(n));
        return m;
      default:
        return session.createObjectMessage(object(n));
    }
  }

  /**
   * A HashMap, so equals on the rebuilt received copy compares contents.
   */
  static HashMap<String, Object> object(int n)
  {
    HashMap<String, Object> o = new HashMap<String, Object>();
    o.put("text", text(n));
    o.put("int", Integer.valueOf(-7));
    return o;
  }

  /** The body make(kind, n) wrote, read to its end. */
  static void checkBody(Message m, int kind, int n) throws JMSException
  {
    // The class name is the failure message, so a failure shows which type actually came back.
    assertTrue(m.getClass().getName(), CLASSES[kind].isInstance(m));
    // One byte longer than the data, so a full read returns n instead of filling the buffer, and
    // the next read can show the end.
    byte[] buf = new byte[n + 1];
    switch (kind)
    {
      case 0:
        assertEquals(text(n), ((TextMessage) m).getText());
        break;
      case 1:
        BytesMessage b = (BytesMessage) m;
        assertEquals("head", b.readUTF());
        assertEquals(-7, b.readInt());
        // readBytes returns the count read. A following -1 means the body is used up, and readInt
        // past the end must throw MessageEOFException.
        assertEquals(n, b.readBytes(buf));
        assertArrayEquals(data(n), Arrays.copyOf(buf, n));
        assertEquals(-1, b.readBytes(buf));
        assertThrows(MessageEOFException.class, b::readInt);
        break;
      case 2:
        StreamMessage s = (StreamMessage) m;
        assertEquals("head", s.readString());
        // The next field is the int -7, which cannot be read as a boolean. The failed read must
        // not move past it, so readInt still returns -7.
        assertThrows(MessageFormatException.class, s::readBoolean); // the position stays
        assertEquals(-7, s.readInt());
        assertTrue(s.readBoolean());
        assertEquals(2.5, s.readDouble(), 0);
        assertEquals(n, s.readBytes(buf));
        assertArrayEquals(data(n), Arrays.copyOf(buf, n));
        assertThrows(MessageEOFException.class, s::readObject);
        break;
      case 3:
        MapMessage p = (MapMessage) m;
        assertEquals("head", p.getString("s"));
        assertEquals(-7, p.getInt("i"));
        // A map int read as a string is converted, -7 to "-7"; a name never set gives null.
        assertEquals("-7", p.getString("i"));
        assertEquals(2.5, p.getDouble("d"), 0);
        assertArrayEquals(data(n), p.getBytes("b"));
        assertNull(p.getObject("none"));
        break;
      default:
        // Compares map contents, since the object was serialized and rebuilt.
        assertEquals(object(n), ((ObjectMessage) m).getObject());
    }
  }

  /** Sends each message (header and properties set) to the queue and checks what comes back. */
  void roundTrip(Queue queue, Message[] sent, int[] kinds, int n) throws Exception
  {
    javax.jms.QueueSender sender = session.createSender(queue);
    for (int i = 0; i < sent.length; i++)
    {
      Message m = sent[i];
      // Index i marks the correlation id, type and string property of each message, so messages
      // that come back in the wrong order fail the checks.
      m.setJMSCorrelationID("corr" + i);
      m.setJMSType("type" + i);
      m.setJMSReplyTo(queue);
      m.setStringProperty("s", "str" + i);
      m.setIntProperty("i", 42);
      m.setBooleanProperty("b", true);
      m.setDoubleProperty("d", 1.25);
      // 1L << 40 needs more than 32 bits, so a long property that lost its high bits would fail
      // the check.
      m.setLongProperty("l", 1L << 40);
      m.setShortProperty("h", (short) -3);
      // Even indices are persistent and odd ones non-persistent, at priority 3 with no expiry.
      // send fills in the message id and timestamp on sent[i], which the checks below compare.
      sender.send(m, i % 2 == 0 ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT, 3, 0);
    }
    // The receiver is created after every send, so all messages wait in the queue and the i-th
    // receive must match sent[i].
    javax.jms.QueueReceiver receiver = session.createReceiver(queue);
    for (int i = 0; i < sent.length; i++)
    {
      Message m = receiver.receive(1000);
      checkBody(m, kinds[i], n);
      assertEquals(sent[i].getJMSMessageID(), m.getJMSMessageID());
      // the enqueue time, on or after the client's clock at send
      assertTrue(m.getJMSTimestamp() >= sent[i].getJMSTimestamp());
      assertTrue(m.getJMSTimestamp() <= System.currentTimeMillis());
      assertEquals("corr" + i, m.getJMSCorrelationID());
      assertEquals("type" + i, m.getJMSType());
      assertEquals(3, m.getJMSPriority());
      assertEquals(sent[i].getJMSDeliveryMode(), m.getJMSDeliveryMode());
      assertEquals(queue.getQueueName(), ((Queue) m.getJMSReplyTo()).getQueueName());
      assertFalse(m.getJMSRedelivered());
      assertEquals("str" + i, m.getStringProperty("s"));
      assertEquals(42, m.getIntProperty("i"));
      // getObjectProperty returns the stored wrapper type, so a property coming back as another
      // numeric type fails here; getStringProperty on the int gives "42".
      assertEquals(Boolean.TRUE, m.getObjectProperty("b"));
      assertEquals(1.25, m.getDoubleProperty("d"), 0);
      assertEquals(Long.valueOf(1L << 40), m.getObjectProperty("l"));
      assertEquals(Short.valueOf((short) -3), m.getObjectProperty("h"));
      assertEquals("42", m.getStringProperty("i"));
    }
    // No extra message may be left on the queue.
    assertNull(receiver.receiveNoWait());
  }

  void eachTypeOnItsOwnQueue(String prefix, int n) throws Exception
  {
    for (int k = 0; k < TYPES.length; k++)
    {
      Queue queue = TestDb.queue(session, prefix + TYPES[k], "SYS.AQ$_JMS_" + TYPES[k] + "_MESSAGE");
      // Two messages of the same kind per queue, so each type goes through both delivery modes.
      roundTrip(queue, new Message[] { make(k, n), make(k, n) }, new int[] { k, k }, n);
    }
  }

  @Test
  public void eachTypeComesBackWholeFromItsOwnQueue() throws Exception
  {
    eachTypeOnItsOwnQueue("own_", 20);
  }

  @Test
  public void largeBodiesGoThroughLobs() throws Exception
  {
    // The same checks as the previous test, with bodies of 3000 characters or bytes instead of 20.
    eachTypeOnItsOwnQueue("lob_", 3000);
  }

  @Test
  public void genericQueueCarriesEveryType() throws Exception
  {
    // A queue with the generic payload type accepts every kind; all five go through it, in kind
    // order, at both sizes.
    Queue queue = TestDb.queue(session, "gen_q", "SYS.AQ$_JMS_MESSAGE");
    for (int n : new int[] { 20, 3000 })
    {
      Message[] sent = new Message[TYPES.length];
      int[] kinds = new int[TYPES.length];
      for (int k = 0; k < TYPES.length; k++)
      {
        sent[k] = make(k, n);
        kinds[k] = k;
      }
      roundTrip(queue, sent, kinds, n);
    }
  }

  @Test
  public void headerOnlyMessageComesBackPlain() throws Exception
  {
    Queue queue = TestDb.queue(session, "hdr_q", "SYS.AQ$_JMS_MESSAGE");
    Message m = session.createMessage();
    m.setStringProperty("s", "only");
    m.setJMSCorrelationID("c");
    session.createSender(queue).send(m);
    Message got = session.createReceiver(queue).receive(1000);
    // A message made with createMessage must come back as none of the five body types.
    for (Class<?> c : CLASSES)
      assertFalse(c.getName(), c.isInstance(got));
    assertEquals(m.getJMSMessageID(), got.getJMSMessageID());
    assertEquals("only", got.getStringProperty("s"));
    assertEquals("c", got.getJMSCorrelationID());
  }

  @Test
  public void signatureComesBackWithTheMessage() throws Exception
  {
    Queue queue = TestDb.queue(session, "sig_q", "SYS.AQ$_JMS_TEXT_MESSAGE");
    // Only the signature bytes and the signer are compared on return.
    AQjmsSignature sig = new AQjmsSignature(new byte[] { 1, 2, 3 }, "c14n", "sha1", "rsa", "cert", "SIGNER");
    QueueSender sender = session.createSender(queue);
    AQjmsConsumer receiver = (AQjmsConsumer) session.createReceiver(queue);
    for (int i = 0; i < 3; i++)
    {
      AQjmsMessage m = (AQjmsMessage) session.createTextMessage("signed");
      m.setSignature(sig);
      sender.send(m);
    }
    sender.send(session.createTextMessage("unsigned"));
    // Plain receive, receive with the signature and receiveSignature each take one of the three
    // signed messages. The fourth receive gets the unsigned message, whose signature must be null.
    for (Message got : new Message[] { receiver.receive(1000), receiver.receive(1000, sig), receiver.receiveSignature(1000) })
    {
      AQjmsSignature back = ((AQjmsMessage) got).getSignature();
      assertArrayEquals(sig.getSignature(), back.getSignature());
      assertEquals("SIGNER", back.getSigner());
    }
    assertNull(((AQjmsMessage) receiver.receive(1000)).getSignature());
  }

  @Test
  public void receivedMessagesAreReadOnlyUntilCleared() throws Exception
  {
    Queue queue = TestDb.queue(session, "ro_q", "SYS.AQ$_JMS_MESSAGE");
    javax.jms.QueueSender sender = session.createSender(queue);
    for (int k = 0; k < TYPES.length; k++)
    {
      Message m = make(k, 5);
      m.setStringProperty("s", "x");
      sender.send(m);
    }
    javax.jms.QueueReceiver receiver = session.createReceiver(queue);
    for (int k = 0; k < TYPES.length; k++)
    {
      Message m = receiver.receive(1000);
      // k changes on each pass, so it is copied into an effectively final local for the lambda.
      int kind = k;
      // The body and properties of a received message are read-only; clearBody and clearProperties
      // each make their part writable again.
      assertThrows(MessageNotWriteableException.class, () -> writeBody(m, kind));
      assertThrows(MessageNotWriteableException.class, () -> m.setIntProperty("i", 1));
      m.clearBody();
      writeBody(m, k);
      m.clearProperties();
      assertNull(m.getStringProperty("s"));
      m.setIntProperty("i", 1);
    }
  }

  static void writeBody(Message m, int kind) throws JMSException
  {
    // Writes one value into a body of the given kind, using the same kind numbers as make; the
    // receivedMessagesAreReadOnlyUntilCleared test uses it both to trigger and to pass the write
    // check.
    if (kind == 0)
      ((TextMessage) m).setText("new");
    else if (kind == 1)
      ((BytesMessage) m).writeInt(1);
    else if (kind == 2)
      ((StreamMessage) m).writeInt(1);
    else if (kind == 3)
      ((MapMessage) m).setInt("i", 1);
    else
      ((ObjectMessage) m).setObject("new");
  }

  @Test
  public void invalidConversionsAreRefused() throws Exception
  {
    Message m = session.createTextMessage("t");
    m.setBooleanProperty("b", true);
    m.setDoubleProperty("d", 1.5);
    MapMessage p = session.createMapMessage();
    p.setInt("i", 1);
    StreamMessage s = session.createStreamMessage();
    // Boolean to int, double to boolean, a non-wrapper object as a property, a map int read as
    // boolean and a plain Object written to a stream are all conversions JMS refuses.
    assertThrows(MessageFormatException.class, () -> m.getIntProperty("b"));
    assertThrows(MessageFormatException.class, () -> m.getBooleanProperty("d"));
    assertThrows(MessageFormatException.class, () -> m.setObjectProperty("o", new Object()));
    assertThrows(MessageFormatException.class, () -> p.getBoolean("i"));
    assertThrows(MessageFormatException.class, () -> s.writeObject(new Object()));
  }

  @Test
  public void typeNotAllowedOnTheQueueIsRefused() throws Exception
  {
    Queue queue = TestDb.queue(session, "only_text_q", "SYS.AQ$_JMS_TEXT_MESSAGE");
    try
    {
      // A bytes message sent to a text-only queue must fail with error code 108 and leave the
      // queue empty.
      session.createSender(queue).send(session.createBytesMessage());
      fail();
    }
    catch (JMSException e)
    {
      assertEquals("108", e.getErrorCode());
    }
    assertNull(session.createReceiver(queue).receiveNoWait());
  }
}
