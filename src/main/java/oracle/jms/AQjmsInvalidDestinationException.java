package oracle.jms;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.jms.InvalidDestinationException;

/**
 * <p>
 * This is AQ implementation of JMS InvalidDestinationException.
 *
 * <p>
 * This exception must be thrown when the topics or queues must throw 
 * this exception when an invalid topic or queue is specified. 
 *
 * <p>
 * Note that JMS specification doesn't define any public or protected or any other
 * fields/properties in JMSException and we follow the same.
 *
 * <p>
 * The applications using JMS should be able to handle InvalidDestinationException,
 * but are not expected to recover from the exception.
 */
public class AQjmsInvalidDestinationException extends InvalidDestinationException
{
    /**
     * Oracle error code; it is also passed to the superclass as the JMS error code string.
     */
    int err_code;

    /**
     * Constructs an AQjmsInvalidDestinationException with the specified reason and
     * oracle error code. 
     *
     * @param ora_error_code  
     *        Oracle error code
     */
    public AQjmsInvalidDestinationException
    (
        String      reason,
	int         ora_error_code
    )
    {
         super(reason, Integer.toString(ora_error_code));
         this.err_code = ora_error_code;
    }


    /**
     * Returns a String containing the complete description of the error, after
     * following the linked exception.
     * 
     * @return String
     *         Complete error description, linked exceptions
     */
    public String getAllStackTracesString ()
    {
       // Builds this trace and, when enabled and present, the linked exception's trace after a
       // marker line.
       StringWriter s  = new StringWriter();
       PrintWriter  pw = new PrintWriter(s);
       Exception    linkedEx;
       // Uses the superclass printer to avoid recursing through the overridden printStackTrace.
       super.printStackTrace(pw);
  
       if (AQjmsConstants.printLinkedException()) 
        if ((linkedEx = this.getLinkedException()) != null)
        { 
          pw.println();
          pw.println(getLinkString());
          linkedEx.printStackTrace(pw);
        }

      return s.toString();
    }


    /**
     * Returns a prefix for linked exception strings.
     * 
     * @return String
     */
    public String getLinkString()
    {
      return new String("[Linked-exception]");
    }

    /**
     * Prints this AQjmsInvalidDestinationException and any nested Exceptions to the
     * standard error stream.
     */
    public void printStackTrace()
    {
       // All overloads print the combined text so the linked exception is never left out.
       System.err.println(getAllStackTracesString());
    }

    /**
     * Prints this AQjmsInvalidDestinationException and any nested Exceptions to the
     * PrintStream specified.
     *
     * @param s  PrintStream
     *
     */
    public void printStackTrace(PrintStream s)
    {
       s.println(getAllStackTracesString());
    }

    /**
     * Prints this AQjmsInvalidDestinationException and any nested Exceptions to the
     * PrintWriter specified.
     *
     * @param s  PrintWriter
     *
     */
    public void printStackTrace(PrintWriter s)
    {
      s.println(getAllStackTracesString());
    }
}
