/*
 * Stand-in for the queuing admin API's exception (oracle.AQ), which can't be had here.
 */
package oracle.AQ;

public class AQException extends Exception
{
  private final int error_code;
  private final Exception next_ex;

  public AQException(String message, int error_code, Exception next_ex)
  {
    super(message);
    this.error_code = error_code;
    this.next_ex = next_ex;
  }

  public int getErrorCode()
  {
    return error_code;
  }

  public Exception getNextException()
  {
    return next_ex;
  }
}
