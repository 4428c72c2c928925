package oracle.jms;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.jms.MessageNotWriteableException;

/**
 * An AQjmsMessageNotWriteableException is thrown when a JMS client attempts to write
 * to a message and the underlying AQ provider encounters an error 
 * writing to the message object.
 */

public class AQjmsMessageNotWriteableException extends MessageNotWriteableException
{
  /**
   * Keeps the numeric code that is also passed to the superclass as the JMS error code string.
   */
  int err_code;

  /**
   * Constructs an AQjmsMessageNotWriteableException with the specified descriptive reason 
   */
  public AQjmsMessageNotWriteableException(String reason, int ora_error_code)
  {
    // The code becomes the JMS errorCode text, so 163 gives "163".
    super(reason, Integer.toString(ora_error_code));
    this.err_code = ora_error_code;
  }

  /**
   * Builds the full trace text that all three printStackTrace overloads print.
   */
  public String getAllStackTracesString()
  {
    StringWriter s = new StringWriter();
    PrintWriter pw = new PrintWriter(s);

    // print standard stack trace
    super.printStackTrace(pw);

    // if enabled, print linked-exception stack traces
    if (AQjmsConstants.printLinkedException())
    {
      // The linked exception is added only when the flag is on and a link exists. Otherwise the
      // text is the plain trace.
      Exception linkedEx = getLinkedException();

    if (linkedEx != null)
    {
      pw.println();
      pw.println(getLinkString());
      linkedEx.printStackTrace(pw);
    }
    }
    return s.toString();
  }
  public String getLinkString()
  { return "[Linked-exception]";  }
  /**
   * Each overload prints through println, so the output gets one line break after the trace text.
   */
  public void printStackTrace()
  { System.err.println(getAllStackTracesString());  }
  public void printStackTrace(PrintStream s)
  { s.println(getAllStackTracesString());  }
  public void printStackTrace(PrintWriter s)
  { s.println(getAllStackTracesString()); }

}
