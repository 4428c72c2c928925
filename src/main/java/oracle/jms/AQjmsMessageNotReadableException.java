package oracle.jms;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.jms.MessageNotReadableException;

/**
 * An AQjmsMessageNotReadableException is thrown when a JMS client attempts to read a value
 * from a message and the underlying AQ provider encounters an error while
 * attempting to read the data from the message payload
 */

public class AQjmsMessageNotReadableException extends MessageNotReadableException
{
  /**
   * Keeps the numeric code that is also passed to the superclass as the JMS error code string.
   */
  int err_code;
  
  /**
   * Constructs an AQjmsMessageNotReadableException with the specified descriptive reason 
   */
  public AQjmsMessageNotReadableException(String reason, int ora_error_code)
  { 
    // The code becomes the JMS errorCode text, so 162 gives "162".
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
