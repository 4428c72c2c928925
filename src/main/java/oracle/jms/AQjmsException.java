/*
 * JMS exception carrying a numeric error code, stored both as the JMS error-code string and as the
 * int that getErrorNumber returns. Constructors take a message and a code, or copy the message and
 * code from a SQLException or AQException and link the underlying exception. Every printStackTrace
 * variant prints the text built by getAllStackTracesString, which can append the linked
 * exception's trace.
 */
package oracle.jms;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import javax.jms.JMSException;

import oracle.AQ.AQException;

public class AQjmsException extends JMSException
{
  int err_code;

  public AQjmsException (String message, int ora_error_code)
  {
    super (message,Integer.toString(ora_error_code));
    err_code = ora_error_code;

  }

  public AQjmsException (String message, int ora_error_code, Exception linked_ex)
  {
    super (message, Integer.toString(ora_error_code));
    err_code = ora_error_code;
    setLinkedException (linked_ex);
  }

  public AQjmsException (SQLException linked_ex)
  {
    super (linked_ex.getMessage(), Integer.toString(linked_ex.getErrorCode()));
    err_code = linked_ex.getErrorCode();
    setLinkedException (linked_ex);
  }

  public AQjmsException (AQException aq_ex)
  {
    super (aq_ex.getMessage(), Integer.toString(aq_ex.getErrorCode()));
    err_code = aq_ex.getErrorCode();
    // The linked exception is the AQException's next exception, not the AQException itself.
    setLinkedException (aq_ex.getNextException());
  }

  public String getAllStackTracesString ()
  {
    StringWriter s = new StringWriter();
    PrintWriter pw = new PrintWriter (s);
    // super is used here because this class's printStackTrace(PrintWriter) calls back into this
    // method and would recurse.
    super.printStackTrace(pw);

    if (AQjmsConstants.printLinkedException())
    {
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

  public int getErrorNumber()
    { return err_code; }

  public String getLinkString()
  {
      return "[Linked-exception]";
  }

  public void printStackTrace() {
     System.err.println(getAllStackTracesString());
  }

  public void printStackTrace(PrintStream s) {
     s.println(getAllStackTracesString());
  }

  public void printStackTrace(PrintWriter s) {
     s.println(getAllStackTracesString());
  }

}
