/*
 * Sends an object payload through a queue of payload type SCOTT.ADDRESS, using Address both as the
 * payload and as the factory that the browser and receiver use to rebuild it. Invalid sends are
 * checked by vendor error number through error. The final receiveNoWait shows that only the valid
 * message reached the queue.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;

import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.Session;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

import org.junit.Test;

public class AdtMessageTest
{
  /** A user object of type SCOTT.ADDRESS (street, city), or of another type name. */
  static class Address implements ORAData, ORADataFactory
  {
    /**
     * type holds the SQL type name, so the same class can also build an object of the wrong type
     * for the refusal check.
     */
    final String type, street, city;

    Address(String type, String street, String city)
    {
      this.type = type;
      this.street = street;
      this.city = city;
    }

    public Datum toDatum(Connection c)
    {
      return new STRUCT(type, new Object[] { street, city });
    }

    public ORAData create(Datum d, int sql_type)
    {
      if (d == null)
        return null;
      Object[] a = ((STRUCT) d).getAttributes();
      // The type name is read back from the STRUCT, so a received object shows which type was
      // stored.
      return new Address(((STRUCT) d).getSQLTypeName(), (String) a[0], (String) a[1]);
    }
  }

  private interface Action
  {
    void run() throws Exception;
  }

  /** The error number of the JMSException that r must throw. */
  private static int error(Action r) throws Exception
  {
    try
    {
      r.run();
    }
    catch (AQjmsException e)
    {
      return e.getErrorNumber();
    }
    fail("no error");
    return 0;
  }

  @Test
  public void adtMessagesCarryTheirObjectPayload() throws Exception
  {
    QueueConnection connection = TestDb.queueConnection("ADT");
    try
    {
      final AQjmsSession session = (AQjmsSession) connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      final Queue queue = TestDb.queue(session, "addr_q", "SCOTT.ADDRESS");
      final QueueSender sender = session.createSender(queue);
      AQjmsAdtMessage sent = session.createORAMessage(new Address("SCOTT.ADDRESS", "1 Main St", "Springfield"));
      sent.setJMSCorrelationID("home");
      sender.send(sent);
      // the producer wraps its own "payload must be specified" (104) in 204
      assertEquals(204, error(() -> sender.send(session.createAdtMessage())));
      // An object of another type name is refused with 25215. A text message is refused with 108,
      // the error for a message type the destination's payload does not allow.
      assertEquals(25215, error(() -> sender.send(session.createORAMessage(new Address("SCOTT.PERSON", "x", "y")))));
      assertEquals(108, error(() -> sender.send(session.createTextMessage("text"))));
      // A receiver created without a factory is refused with 137; the browser and receiver below
      // pass an Address.
      assertEquals(137, error(() -> session.createReceiver(queue)));

      connection.start();
      // The Address passed here only serves as the factory; its null fields are unused, since
      // create builds a new object.
      QueueBrowser browser = session.createBrowser(queue, new Address(null, null, null));
      assertEquals("1 Main St", ((Address) ((AdtMessage) browser.getEnumeration().nextElement()).getAdtPayload()).street);
      browser.close();
      QueueReceiver receiver = session.createReceiver(queue, new Address(null, null, null));
      // The browse above did not remove the message, so the receiver still gets it.
      AdtMessage got = (AdtMessage) receiver.receive(1000);
      Address a = (Address) got.getAdtPayload();
      assertEquals("SCOTT.ADDRESS 1 Main St Springfield", a.type + " " + a.street + " " + a.city);
      assertEquals("home", got.getJMSCorrelationID());
      assertNull(receiver.receiveNoWait());
    }
    finally
    {
      connection.close();
    }
  }
}
