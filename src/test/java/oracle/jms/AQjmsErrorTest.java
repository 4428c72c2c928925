/*
 * Checks that the AQjmsError throw helpers raise the matching exception class for an error number.
 * It also checks that they put that number as text in the JMS error code, fill the message
 * template's placeholders and link the given cause.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import org.junit.Test;

public class AQjmsErrorTest
{
  @Test
  public void errorNumberReachesCallerWithFilledText()
  {
    SQLException cause = new SQLException("boom");
    try
    {
      // The two arguments fill the template's two slots, giving the text checked below.
      AQjmsError.throwEx(108, "text", "SYS.ANYDATA");
      // fail throws AssertionError, which the JMSException catch does not take, so a helper that
      // returns normally fails the test.
      fail();
    }
    catch (JMSException e)
    {
      assertEquals(AQjmsException.class, e.getClass());
      assertEquals(108, ((AQjmsException) e).getErrorNumber());
      assertEquals("108", e.getErrorCode());
      assertEquals("Messages of type text not allowed with Destinations containing payload of type SYS.ANYDATA",
                   e.getMessage());
    }
    try
    {
      AQjmsError.throwEx(120, cause);
      fail();
    }
    catch (JMSException e)
    {
      assertEquals("Dequeue failed", e.getMessage());
      assertSame(cause, e.getLinkedException());
    }
    try
    {
      AQjmsError.throwMsgFormatEx(117, null);
      fail();
    }
    catch (JMSException e)
    {
      assertEquals(AQjmsMessageFormatException.class, e.getClass());
      assertEquals("Conversion failed - invalid property type", e.getMessage());
    }
  }

  @Test
  public void invalidSelectorErrorIsInvalidSelectorException()
  {
    try
    {
      AQjmsError.throwInvalidSelectorEx(159, "a =");
      fail();
    }
    catch (JMSException e)
    {
      assertEquals(AQjmsInvalidSelectorException.class, e.getClass());
      // The expected text is built from the template itself with {0} replaced, so only the
      // substitution is tested, not the wording.
      assertEquals(AQjmsError.getMessage(159).replace("{0}", "a ="), e.getMessage());
      assertEquals("159", e.getErrorCode());
      assertEquals(true, e instanceof InvalidSelectorException);
    }
  }
}
