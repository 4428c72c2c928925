/*
 * Turns provider error numbers into exceptions. Each number is looked up as a key in the
 * AQjmsMessages resource bundle, and the {0} and {1} placeholders are filled from the arguments.
 * The text is then thrown, with the number, in the matching JMS exception subtype, optionally with
 * a linked cause. Every throw method ends by throwing, so callers use them as statements and never
 * see them return.
 */
package oracle.jms;

import java.util.ResourceBundle;

import javax.jms.JMSException;

/**
 * Builds the provider's exceptions: the text of each error number comes from the AQjmsMessages
 * bundle, with {0} and {1} filled from the arguments.
 */
public class AQjmsError
{
  /**
   * Loaded once when the class initialises. A missing bundle fails class loading, so every method
   * here depends on it.
   */
  private static final ResourceBundle messages =
    ResourceBundle.getBundle("oracle.jms.AQjmsMessages");

  public static String getMessage(int code)
  {
    // The key is the decimal form of the number, so code 163 looks up "163". An unknown code
    // throws MissingResourceException rather than returning null.
    return messages.getString(Integer.toString(code));
  }

  static String getMessage(int code, String arg1, String arg2)
  {
    String msg = getMessage(code);

    // A null argument leaves its placeholder in the text as written. replace swaps every
    // occurrence, so a text naming {0} twice shows the argument twice.
    if (arg1 != null)
      msg = msg.replace("{0}", arg1);
    if (arg2 != null)
      msg = msg.replace("{1}", arg2);
    return msg;
  }

  public static void throwEx(int code) throws JMSException
  {
    throw new AQjmsException(getMessage(code), code);
  }

  public static void throwEx(int code, String arg) throws JMSException
  {
    throw new AQjmsException(getMessage(code, arg, null), code);
  }

  public static void throwEx(int code, Exception linked) throws JMSException
  {
    throw new AQjmsException(getMessage(code), code, linked);
  }

  public static void throwEx(int code, String arg1, String arg2) throws JMSException
  {
    throw new AQjmsException(getMessage(code, arg1, arg2), code);
  }

  public static void throwEx(int code, String arg, Exception linked) throws JMSException
  {
    throw new AQjmsException(getMessage(code, arg, null), code, linked);
  }

  public static void throwIllegalStateEx(int code, String arg) throws JMSException
  {
    throw new AQjmsIllegalStateException(getMessage(code, arg, null), code);
  }

  public static void throwInvalidDestEx(int code) throws JMSException
  {
    throw new AQjmsInvalidDestinationException(getMessage(code), code);
  }

  public static void throwInvalidSelectorEx(int code, String arg) throws JMSException
  {
    throw new AQjmsInvalidSelectorException(getMessage(code, arg, null), code);
  }

  public static void throwInvalidSelectorEx(int code, String arg, Exception linked)
    throws JMSException
  {
    throw new AQjmsInvalidSelectorException(getMessage(code, arg, null), code, linked);
  }

  public static void throwMsgFormatEx(int code, String arg) throws JMSException
  {
    throw new AQjmsMessageFormatException(getMessage(code, arg, null), code);
  }

  public static void throwMsgNotWriteableEx(int code) throws JMSException
  {
    throw new AQjmsMessageNotWriteableException(getMessage(code), code);
  }
}
