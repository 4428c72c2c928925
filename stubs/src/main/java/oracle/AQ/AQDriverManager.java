/*
 * Stand-in for the queuing admin API's driver manager (oracle.AQ), which can't be had here.
 * The stand-in has no native (OCI) layer, so the native queuing path is never enabled.
 */
package oracle.AQ;

public class AQDriverManager
{
  /** Whether the native queuing path is available: never with the stand-in driver. */
  public static boolean isOciAQEnabled()
  {
    return false;
  }
}
