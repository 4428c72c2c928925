package oracle.jms;

import javax.jms.JMSException;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
 * A message whose body is a user-defined object (ORAData or CustomDatum), sent to and received
 * from queues of that object type. It has no JMS header object: its user properties stay on the
 * client, and only the queue's own fields (correlation, priority, delay, expiration, exception
 * queue, sender) travel with it.
 */
public class AQjmsAdtMessage extends AQjmsMessage implements AdtMessage
{
  /**
   * Holds an ORAData, a CustomDatum or null; the constructors and setAdtPayload admit nothing
   * else.
   */
  Object adt_payload;

  public AQjmsAdtMessage(ORAData payload) throws JMSException
  {
    super(false);
    adt_payload = payload;
  }

  public AQjmsAdtMessage(CustomDatum payload) throws JMSException
  {
    super(false);
    adt_payload = payload;
  }

  public Object getAdtPayload() throws JMSException
  {
    return adt_payload;
  }

  /**
   * The payload must be an ORAData or CustomDatum object, or null (error 195); a received message
   * must first be cleared with clearBody (error 163).
   */
  public void setAdtPayload(Object payload) throws JMSException
  {
    // The mode is checked before the type, so a received message fails with 163 even when the
    // payload type is also wrong.
    if (isBodyReadOnly())
      AQjmsError.throwMsgNotWriteableEx(163);
    if (payload != null && !(payload instanceof ORAData) && !(payload instanceof CustomDatum))
      AQjmsError.throwMsgFormatEx(195, null);
    adt_payload = payload;
  }

  /** Drops the payload and makes the body and properties writable again. */
  public void clearBody() throws JMSException
  {
    // The properties become writable along with the body, as for the other message types.
    adt_payload = null;
    setAccessMode(AQjmsConstants.READWRITE);
    setPropReadOnly(false);
  }
}
