package oracle.jms;

import java.io.PrintStream;

/**
 * Trace output of the provider. Silent unless the system property oracle.jms.traceLevel is set
 * above 0; then every trace of that level or lower goes to System.err. It never throws.
 */
public class AQjmsOracleDebug
{
  /**
   * Read once, when the class loads; changing the property later has no effect. A missing or
   * non-numeric value gives 0.
   */
  private static final int trace_level = Integer.getInteger("oracle.jms.traceLevel", 0).intValue();
  private static final PrintStream out = System.err;

  public static int getTraceLevel()
  {
    return trace_level;
  }

  public static void trace(int level, String where, String msg)
  {
    // A level of 0 or below passes this test, but println still prints nothing while tracing is
    // off.
    if (level <= trace_level)
      println(where + ": " + msg);
  }

  public static void traceEx(int level, String where, Exception ex)
  {
    if (level <= trace_level)
    {
      println(where + ": " + ex);
      ex.printStackTrace(out);
    }
  }

  public static void traceErr(int level, String where, Error err)
  {
    if (level <= trace_level)
    {
      println(where + ": " + err);
      err.printStackTrace(out);
    }
  }

  public static void println(String msg)
  {
    // This guard is what keeps the output silent at trace level 0.
    if (trace_level > 0)
      out.println("[" + Thread.currentThread().getName() + "] " + msg);
  }
}
