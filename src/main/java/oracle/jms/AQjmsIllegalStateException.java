package oracle.jms;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

/**
 * <p>
 * This is AQ implementation of JMS IllegalStateException.
 *
 * <p>
 * IllegalStateException would throw when a JMS method is called at
 * an illegal or inappropriate time (like when a JMS connection is closed and a
 * client makes some operation on that connection), or when all the
 * message producers (senders) are busy and are not available.
 *
 * <p>
 * Note that JMS specification doesn't define any public or protected or any other
 * fields/properties in JMSException and we follow the same.
 *
 * <p>
 * The applications using JMS should be able to handle IllegalStateException,
 * but are not expected to recover from the exception.
 */
public class AQjmsIllegalStateException  extends javax.jms.IllegalStateException
{
    /**
     * Oracle error code stored apart from the JMS error code string.
     */
    int err_code;

    /**
     * Constructs an AQjmsIllegalStateException with the specified reason and
     * Oracle error code.
     *
     * @param reason             String
     *               Describes the exception
     * @param ora_error_code     int
     *               Oracle error code
     */
    public AQjmsIllegalStateException
    (
      String   reason,
      int      ora_error_code
    )
    {
        // Unlike the SQLException constructor, no JMS error code string is passed to the
        // superclass here.
        super(reason);
        this.err_code = ora_error_code;
    }

    /**
     * Constructs a AQjmsIllegalStateException with the specified SQLException.
     * The SQLException is linked to the JMS exception.
     *
     * @param  linked_ex    SQLException
     *         AQ Error with linked exception
     */
    public AQjmsIllegalStateException
    (
        SQLException linked_ex
    )
    {
        // The SQL error code becomes both the JMS error code string and err_code.
        super(linked_ex.getMessage(),
              Integer.toString(linked_ex.getErrorCode()));
        this.err_code = linked_ex.getErrorCode();
        this.setLinkedException(linked_ex);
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
       // Collects this stack trace and then, when linked exceptions are to be printed and one
       // exists, the linked trace after a marker line.
       StringWriter s  = new StringWriter();
       PrintWriter  pw = new PrintWriter(s);
       Exception    linkedEx;
       // Calls the superclass printer directly because this class overrides printStackTrace to
       // call this method, which would otherwise recurse.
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
     * Prints this AQjmsIllegalStateException and any nested Exceptions to the
     * standard error stream.
     */
    public void printStackTrace()
    {
       // Every printStackTrace overload routes through getAllStackTracesString so all outputs
       // carry the linked exception.
       System.err.println(getAllStackTracesString());
    }

    /**
     * Prints this AQjmsIllegalStateException and any nested Exceptions to the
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
     * Prints this AQjmsIllegalStateException and any nested Exceptions to the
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
