/*
 * Defines the MessageEOFException this package throws; it carries an integer error code and prints
 * its own stack trace followed by the linked exception's trace when
 * AQjmsConstants.printLinkedException() allows it. All three printStackTrace overloads route
 * through getAllStackTracesString, so every output path shows the same combined text.
 */
package oracle.jms;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.jms.MessageEOFException;

public class AQjmsMessageEOFException extends MessageEOFException
{
   /**
    * Error code given to the constructor, kept apart from the JMS string error code, which
    * super(reason) leaves unset.
    */
   int err_code;

   public AQjmsMessageEOFException(String reason, int ora_error_code)
   {
      super(reason);
      err_code = ora_error_code;
   }

   public String getAllStackTracesString()
   {
        StringWriter    s            = new java.io.StringWriter();
        PrintWriter     pw           = new java.io.PrintWriter(s);
        Exception       linkedEx     = null;

        // Calls the superclass printer rather than this class's override, which would call back
        // into this method without end.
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
