package oracle.jms;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.jms.InvalidSelectorException;

/**
 * <p>
 * This is AQ implementation of JMS InvalidSelectorException.
 *
 * <p>
 * InvalidSelectorException is thrown when a provider is given an invalid
 * message selector (typically because of an internal syntax error in
 * expressing the selector which it cannot parse) 
 *
 * <p>
 * Note that JMS specification doesn't define any public or protected or any other
 * fields/properties in JMSException and we follow the same.
 *
 * <p>
 * The applications using JMS should be able to handle InvalidSelectorException,
 * but are not expected to recover from the exception.
 */
public class AQjmsInvalidSelectorException extends InvalidSelectorException
{
    /**
     * Oracle error code kept alongside the JMS error code string.
     */
    int err_code;

    /**
     * Constructs an AQjmsInvalidSelectorException with the specified reason and
     * oracle error code. 
     *
     * @param ora_error_code  
     *        Oracle error code
     */
    public AQjmsInvalidSelectorException
    (
        String      reason,
	int         ora_error_code
    )
    {
         super(reason, Integer.toString(ora_error_code));
         this.err_code = ora_error_code;
    }


    /**
     * Constructs a AQjmsInvalidSelectorExcpetion with the specified reason, oracle
     * error code and a linked exception detailing the lower-level exception.
     *
     * @param   reason
     *          String describing the exception
     *
     * @param  ora_error_code
     *         Oracle Error code
     *
     * @param  exception
     *         The lower-level Exception cause for this exception
     */
    public AQjmsInvalidSelectorException
    (
      String   reason,
      int      ora_error_code,
      Exception exception
    )
    {
        // This constructor passes no JMS error code string to the superclass, unlike the
        // two-argument one.
        super(reason);
        this.err_code = ora_error_code;
        // The linked exception is printed by getAllStackTracesString only when
        // AQjmsConstants.printLinkedException() is true.
        this.setLinkedException(exception);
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
       // Combines this trace with the linked exception's trace, separated by the string from
       // getLinkString.
       StringWriter s  = new StringWriter();
       PrintWriter  pw = new PrintWriter(s);
       Exception    linkedEx;
       // The superclass printer is called because the overrides here call back into this method.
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
     * Prints this AQjmsInvalidSelectorException and any nested Exceptions to the
     * standard error stream.
     */
    public void printStackTrace()
    {
       // Each overload writes the same combined text to its target.
       System.err.println(getAllStackTracesString());
    }

    /**
     * Prints this AQjmsInvalidSelectorException and any nested Exceptions to the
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
     * Prints this AQjmsInvalidSelectorException and any nested Exceptions to the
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
