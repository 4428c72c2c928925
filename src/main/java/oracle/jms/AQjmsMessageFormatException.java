/*
 * Defines the MessageFormatException this package raises for type and conversion errors, with an
 * integer error code and an optional linked SQLException. Its printing mirrors
 * AQjmsMessageEOFException: the trace is built once as a string, including the linked exception's
 * trace when AQjmsConstants.printLinkedException() is true, and every printStackTrace overload
 * prints that string.
 */
package oracle.jms;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import javax.jms.MessageFormatException;

public class AQjmsMessageFormatException extends MessageFormatException
{
   int err_code;

   public AQjmsMessageFormatException(String message, int ora_error_code)
   {
      super(message);
      err_code = ora_error_code;
   }

  /**
   * Wraps a SQLException: its message becomes the reason, and its vendor code is kept as err_code
   * and also passed in decimal as the JMS error code string, so code 12 becomes "12". The
   * SQLException is linked so the combined trace can print it.
   */
  public AQjmsMessageFormatException(SQLException  linked_ex)
  {
    super(linked_ex.getMessage(),
          Integer.toString(linked_ex.getErrorCode()));
    err_code = linked_ex.getErrorCode();
    setLinkedException(linked_ex);
  }

  public String getAllStackTracesString()
  {
        StringWriter    s            = new java.io.StringWriter();
        PrintWriter     pw           = new java.io.PrintWriter(s);
        Exception       linkedEx     = null;

        // The superclass printer is used so that the printStackTrace override below is not
        // re-entered.
        super.printStackTrace(pw);

        if(AQjmsConstants.printLinkedException())
        {
          linkedEx = getLinkedException();
          if(linkedEx != null)
          {
            pw.println();
            pw.println(getLinkString());
            linkedEx.printStackTrace(pw);
          }
        }
        return (s.toString());
  }

  public String getLinkString()
  {
          return "[Linked-exception]";
  }

  /**
   * Print the exception stack trace, all exception stack trace.
   */

  public void printStackTrace()
  {
        System.err.println(getAllStackTracesString());
  }

  /**
   * Print the exception stack trace, all exception stack trace.
   */

  public void printStackTrace(PrintStream s)
  {
        s.println(getAllStackTracesString());
  }

  /**
   * Print the exception stack trace, all exception stack trace.
   */

  public void printStackTrace(PrintWriter s)
  {
        s.println(getAllStackTracesString());
  }
}
