package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A message whose payload is a user-defined database object type, given as an oracle.sql.ORAData
 * or oracle.sql.CustomDatum object (Session createAdtMessage / createORAMessage).
 */
public interface AdtMessage extends Message
{
  /** The payload: an ORAData or CustomDatum object, or null when none is set. */
  Object getAdtPayload() throws JMSException;

  /** Sets the payload, an ORAData or CustomDatum object (MessageFormatException otherwise). */
  void setAdtPayload(Object payload) throws JMSException;
}
